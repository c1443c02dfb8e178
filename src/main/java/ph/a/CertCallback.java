/*
 * Links a page loader, a URL and a POST body to VersionChecker. Whatever result code arrives, it
 * posts the body to the URL on the UI thread.
 */
package ph.a;

import ph.solvefen.VersionChecker;

class CertCallback implements VersionChecker.VersionCallback {
    final loadPage pageLoader;


    final String url;
    final String appData;

     CertCallback(loadPage pageLoader, String url,  String appData) {
        this.pageLoader = pageLoader;
        this.url = url;
        this.appData = appData;
    }

    @Override
    public void onResult(String code) {
        pageLoader.activity.runOnUiThread(new PostUrlTask(this));
    }

}
