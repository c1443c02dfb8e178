/*
 * Sends a Message to a server as an HTTP POST and returns the response body as a string.
 * sendMessageToServerInfo uses a raw HttpURLConnection, and postJson uses a shared OkHttp client.
 * The URL is built from HttpCode's scheme and path plus the ServerInfo IP and port. The Message is
 * serialized with Gson into a single form field named JsonString. Callers go through the singleton
 * from getInstance, so the client, realUrl and conn fields are shared by every call, and conn is
 * replaced on each sendMessageToServerInfo call.
 */
package com.melvinix.securecore.utils;

import com.melvinix.securecore.bean.HttpCode;
import com.melvinix.securecore.bean.Message;
import com.melvinix.securecore.bean.ServerInfo;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpUtils mInstance;
    /**
     * Used by both postJson overloads, with 60-second connect and read timeouts.
     */
    private OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).build();
    private URL realUrl = null;
    private HttpURLConnection conn = null;


    private OkHttpUtils(){
    }

    public static OkHttpUtils getInstance(){
        if(mInstance == null){
            mInstance=new OkHttpUtils();
        }
        return mInstance;
    }


    /**
     * Posts the form body and concatenates the response lines. Any exception is printed and the
     * text gathered so far, often empty, is returned instead of being thrown. This includes the
     * IOException that getInputStream raises for an HTTP error status.
     */
    public String sendMessageToServerInfo(ServerInfo serverInfo, Message message) {
        String ip = serverInfo.getIP();
        String port = String.valueOf(serverInfo.getPort());
        String url = HttpCode.getHttp() + ip + ":" + port + HttpCode.getHttpURL();
        PHlog.d("ILocalContainerimp", "sendMessageToServerInfo: ："+url);

        String param = "";
        Gson gson = new Gson();
        String message_Str = gson.toJson(message);
        // encodedValue(0) is the form-URL-encoded JSON. The body is therefore pure ASCII, and the
        // platform-default charset of the PrintWriter below cannot change it.
        param = "JsonString" + "=" + new FormBody.Builder().add("JsonString", message_Str).build().encodedValue(0);
        PHlog.d("ILocalContainerimp", "message: ："+param);

        String result = "";
        PrintWriter out = null;
        BufferedReader in = null;
        try {
            realUrl = new URL(url);
            // 每次请求都要新建HttpURLConnection对象
            conn = (HttpURLConnection)realUrl.openConnection();
            conn.setRequestProperty("accept","*/*");
            // 设置通用的请求属性
            conn.setRequestProperty("connection","close");
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 设置连接超时时间，在规范时间内客户端没连接上服务器就提示超时
            conn.setConnectTimeout(60*1000);
            // 设置读取数据超时时间
            conn.setReadTimeout(60*1000);
            // A chunk length of 0 selects the default chunk size, so the body is streamed with
            // chunked transfer encoding rather than buffered to compute a Content-Length.
            conn.setChunkedStreamingMode(0);
            out = new PrintWriter(conn.getOutputStream());
            out.print(param);
            // flush pushes the buffered form text onto the connection before the response stream
            // is opened.
            out.flush();

            // 获取URLConnection对象对应的 输入流
            in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));


            String line;
            while ((line = in.readLine()) != null) {

                // readLine strips line terminators, so a multi-line reply is joined without
                // separators.
                result += line;

            }
            return result;
       } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally{
            // Runs on both success and failure; either stream may still be null if opening the
            // connection failed.
            try{
                if(out!=null){
                    out.close();
                }
                if(in!=null){
                    in.close();
                }
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * 1,创建请求对象
     * 2,创建请求体对象
     * 3,生成请求
     * 4,处理响应
     */
    public String postJson(ServerInfo serverInfo, Message message) throws IOException {
        // Uses the same URL and JsonString form field as sendMessageToServerInfo, but through the
        // shared OkHttp client. I/O failures propagate as IOException, while an HTTP error status
        // still returns its body because execute does not throw for one.
        String ip = serverInfo.getIP();
        String port = String.valueOf(serverInfo.getPort());
        String url = HttpCode.getHttp() + ip + ":" + port + HttpCode.getHttpURL();
        PHlog.d("ILocalContainerimp", "postJson url: ："+url);
        Gson gson = new Gson();
        String message_Str = gson.toJson(message);
        FormBody body = new FormBody.Builder()
                .add("JsonString",message_Str)
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        Charset.forName("UTF-8");
        Response response = client.newCall(request).execute();
        // string() reads the whole response body into memory at once.
        String string = response.body().string();
        PHlog.d("ILocalContainerimp", "postJson strRet: ："+string);
        return string;
    }

    /**
     * Posts a raw JSON string to a URL given by the caller. The media type's utf-8 charset makes
     * the text go out as UTF-8. Failures propagate as IOException, and any status code returns its
     * body.
     */
    public String postJson(String url, String json) throws IOException {

        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Response response = client.newCall(request).execute();
        return response.body().string();

    }



}
