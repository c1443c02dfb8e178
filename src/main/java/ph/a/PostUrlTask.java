/*
 * Runs on the UI thread and POSTs the callback's appData bytes, in the platform default charset,
 * to its URL.
 */
package ph.a;

class PostUrlTask implements Runnable {
    final CertCallback callback;
     PostUrlTask(CertCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.pageLoader.webView.postUrl(callback.url, callback.appData.getBytes());
    }
}
