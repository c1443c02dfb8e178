// Stand-in for the JS bridge library (melvinix.com.github.lzyzsd.jsbridge, not served here):
// a native handler for messages from the page; function sends the reply back to the page.
package melvinix.com.github.lzyzsd.jsbridge;

public interface a_2 {
    void a(String data, CallBackFunction function);
}
