// Stand-in for the JS bridge library (melvinix.com.github.lzyzsd.jsbridge, not served here):
// receives the other side's reply to a message.
package melvinix.com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
