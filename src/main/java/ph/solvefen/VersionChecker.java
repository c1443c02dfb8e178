/*
 * Decides whether a locally saved licence version is out of date by comparing it with a version
 * fetched over HTTP. start2 stores the Activity and callback, then reports "0" at once for type
 * "0", or for type "1" reads licenceVer.txt and starts the request. fetchVersion POSTs JSON on a
 * background thread and, from its finally block, passes the collected body (empty on failure) to
 * onVersionResponse. That method reports "0" when an update is needed or parsing fails and "1"
 * otherwise, and saves the newer version when it finds one. The callback therefore runs on that
 * background thread.
 */
package ph.solvefen;

import app.util.AppConstants;
import app.util.Logger;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VersionChecker {
    private String version;
    /**
     * Starts false and is only ever set to true, so once an instance finds an update it keeps
     * reporting one on later responses.
     */
    private boolean needUpdate = false;


    private VersionCallback callback;
    private Activity activity;
    private static FileStore fileStore=new FileStore();
    public void fetchVersion(final String url, final String dataObj) {
        // Network I/O runs off the caller's thread, so fetchVersion returns before any result
        // exists.
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                BufferedReader reader = null;
                PrintWriter writer = null;
                InputStream in = null;
                InputStreamReader input = null;
                OutputStreamWriter output = null;
                StringBuffer msg = new StringBuffer();
                OutputStream out = null;
                try {
                    Logger.logError("星云打印，开始获取版本号:", url + "," + dataObj);
                    URL obj = new URL(url);
                    conn = (HttpURLConnection) obj.openConnection();
                    conn.setRequestProperty("accept", "*/*");
                    conn.setRequestProperty("connection", "Keep-Alive");
                    conn.setRequestProperty("user-agent",
                            "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    // Both timeouts are 300000 ms, which is five minutes each.
                    conn.setConnectTimeout(300000);
                    conn.setReadTimeout(300000);
                    // setDoOutput(true) turns the default GET into a POST, and opening the output
                    // stream sends the request.
                    out = conn.getOutputStream();
                    output = new OutputStreamWriter(out, "utf-8");
                    writer = new PrintWriter(output);
                    writer.print(dataObj);
                    writer.flush();

                    in = conn.getInputStream();
                    input = new InputStreamReader(in, "utf-8");
                    reader = new BufferedReader(input);
                    msg.setLength(0);
                    String str = "";
                    // readLine drops line breaks, so a multi-line body is joined into one string
                    // before parsing.
                    while ((str = reader.readLine()) != null) {
                        msg.append(str);
                    }


                } catch (Exception e) {
                    // An error HTTP status makes getInputStream throw and lands here, so msg stays
                    // empty.
                    e.printStackTrace();
                    Logger.logError("星云打印，获取版本号异常:",
                            e.getMessage());
                    Logger.logInfo("-------------------------------------------------访问版本异常----------------------------");
                } finally {
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                        if (output != null)
                            output.close();
                        if (out != null)
                            out.close();
                        if (reader != null) {
                            reader.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (conn != null)
                        conn.disconnect();

                    Logger.logError("星云打印，获取版本号结果",
                            msg.toString());

                  // Runs even after a failure. An empty body makes JSONTokener throw in
                  // onVersionResponse, and the callback then gets "0".
                  onVersionResponse(msg.toString());

                }
            }
        }).start();
    }

    public void onVersionResponse(String str) {
        try {
            Logger.logInfo("获取版本号返回数据：" + str);
            // The cast throws if the body is not a JSON object. That case, like any missing key,
            // goes to the catch and reports "0".
            JSONObject jsonAll = (JSONObject) new JSONTokener(str).nextValue();
            JSONObject jsonHead = jsonAll.getJSONObject("message_hearder");
            String code = jsonHead.getString("errorCode");
            String ver = null;
            Logger.logInfo("读取到文件的信息为：" + version);
            Logger.logError("星云打印，对比版本号:", version + "," + str);
            // ver is set only when errorCode is "0"; otherwise it stays null.
            if (code.equals("0")) {  //查询成功
                JSONObject jsonContent = jsonAll.getJSONObject("message_content");
                ver = jsonContent.getString("version");
            }
            // An empty or absent local version counts as needing an update whatever errorCode
            // says. If the server failed, ver is null and writeFile throws on it, so the catch
            // still reports "0".
            if (version == null || version.equals("")) {
                needUpdate = true;
            } else if (code.equals("0")){
                // The versions compare as integers. For example, server "12" against local "9"
                // gives 12 > 9, so an update is needed. A value that is not a number throws
                // NumberFormatException, which is also reported as "0".
                if (Integer.parseInt(ver) > Integer.parseInt(version)) {
                    needUpdate = true;
                }
            }
            if (needUpdate) {
                Logger.logInfo("------版本需要更新-------" + "新版本：" + ver);
                // Saves the server version so the next comparison starts from it.
                fileStore.writeFile(activity,"licenceVer.txt",ver);
                callback.onResult("0");
            } else {
                callback.onResult("1");
            }

        } catch (Exception e) {
            callback.onResult("0");
        }


    }

    public void requestVersion(String lfile) {
        try {
            // readFile returns "" for a missing file, which onVersionResponse treats as needing an
            // update. A swallowed exception leaves version unchanged.
            version = fileStore.readFile(activity,lfile);
        } catch (Exception e) {
        }
        // 从网络获取
        JSONObject paraJson = new JSONObject();
        try {
            paraJson.put("buss_id", "1001");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body sent is {"buss_id":"1001"}, posted to AppConstants.defaultText.
        fetchVersion(AppConstants.defaultText, paraJson.toString());
    }





    /**
     * An lfiletype other than "0" or "1" does nothing and never calls the callback. A null
     * lfiletype throws NullPointerException.
     */
    public  void start2(Activity activity,String lfiletype,VersionCallback callback) {
         this.callback = callback;
         this.activity = activity;
        Logger.logInfo("type:"+lfiletype);
        if (lfiletype.equals("0")) {
             callback.onResult("0");
       }else if(lfiletype.equals("1")){
           // 读取本地保存的版本号
           requestVersion("licenceVer.txt");
       }
    }
    /**
     * onResult receives "0" when an update is needed or anything fails, and "1" when the version
     * is up to date.
     */
    public interface VersionCallback{
       public  void onResult(String code);
    }
}
