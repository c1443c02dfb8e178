package ph.a;

import app.util.JsonHttpClient;

import android.app.Activity;
import android.content.Context;
import com.melvinix.securecore.bean.ServerInfo;
import com.melvinix.securecore.interfaces.ILocalApplication;
import com.melvinix.securecore.interfaces.ILocalContainer;
import com.melvinix.securecore.interfaces.ILocalDevice;
import com.melvinix.securecore.interfaces.SecureCoreDevice;
import com.melvinix.securecore.utils.Base64Code;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CAplug {

    protected static String ip = "";
    private static Integer port = 443;

    private static String appAuthInfo="";
    private static String secrets="";
    private static ILocalApplication mApp;
    private static ILocalDevice mSecureCoreDevice;
    private static ILocalContainer mContainer;


    public Map<String, String> exportCertRSA(Context context, String appname,String strcontainer,
                                          String pin) {
        Map<String, String> map = new HashMap<>();
        String certstr = null;
        try {
            try {
                mSecureCoreDevice = SecureCoreDevice
                        .getInstance();
            } catch (Exception e1) {
                e1.printStackTrace();
                String errorInfo = "安全模块初始化异常" + e1.getMessage();
                map.put("errorCode", "100102");
                map.put("errorInfo", errorInfo);
                return map;
            }
            try {
                List<ServerInfo> listServerInfo = new ArrayList<ServerInfo>();
                ServerInfo serverInfo0 = new ServerInfo();
                serverInfo0.setIP(ip);
                serverInfo0.setPort(port);
                listServerInfo.add(serverInfo0);
                mSecureCoreDevice.setServerAuthInfo(appAuthInfo, secrets, listServerInfo);
            } catch (Exception e2) {
                e2.printStackTrace();
                String errorInfo = "安全模块加载协作端IP异常" + e2.getMessage();
                map.put("errorCode", "100103");
                map.put("errorInfo", errorInfo);
                return map;
            }
            try {
                mSecureCoreDevice.Initialize(context);
            } catch (Exception e3) {
                e3.printStackTrace();
                String errorInfo = "安全模块初始化出错" + e3.getMessage();
                map.put("errorCode", "100104");
                map.put("errorInfo", errorInfo);
                return map;
            }
            try {
                mApp = mSecureCoreDevice.SKF_OpenApplication(appname);
                if (mApp == null) {
                    map.put("errorCode", "100602");
                    map.put("errorInfo", "失败");
                    return map;
                }

            } catch (Exception e1) {
                e1.printStackTrace();
                String errorInfo = "失败" + e1.getMessage();
                map.put("errorCode", "100603");
                map.put("errorInfo", errorInfo);
                return map;
            }
            try {
                mContainer = mApp.SKF_OpenContainer(strcontainer);
                if (mContainer == null) {
                    map.put("errorCode", "100805");
                    map.put("errorInfo", "失败");
                    return map;
                }
            } catch (Exception e) {
                e.printStackTrace();
                map.put("errorCode", "100806");
                map.put("errorInfo", "安全模块打开容器出错 ");
                return map;
            }
            try {
                byte[] pBytCertJ = mContainer.SKF_ExportRSACertificate(true);
                certstr = Base64Code.Encode(pBytCertJ);


            } catch (Exception e) {
                String  errorInfo = e.getMessage();
                e.printStackTrace();
                map.put("errorCode", "101702");
                map.put("errorInfo", errorInfo);
                return map;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭设备
            try {
                if (mContainer != null)
                    mContainer.SKF_CloseContainer();
            } catch (Exception exDev) {
                exDev.getMessage();
            }
            try {
                if (mApp != null)
                    mApp.SKF_CloseApplication();
            } catch (Exception exDev) {
            }
            try {
                if (mSecureCoreDevice != null)
                    mSecureCoreDevice.SKF_DisconnectDev();
            } catch (Exception exDev) {
            }
        }
        map.put("errorCode", "0");
        map.put("cert", certstr);
        return map;
    }

    Map<String,String> getP10(String url,String params) {
        try {
            Map<String, String> map = new HashMap<>();
            JsonHttpClient httpClient = JsonHttpClient.getInstance();
            String errorCode = "";
            JSONObject jsonMessageHeader = null;
            JSONObject jsonMessageContent = null;
            JSONObject jsonResponseData = null; // 服务端请求返回的JSON格式数据
            String respStr = httpClient.post2(url + "/v1/cert/getP10.action", params);

            jsonResponseData = (JSONObject) new JSONTokener(respStr)
                    .nextValue();
            jsonMessageHeader = jsonResponseData.getJSONObject("message_header");
            jsonMessageContent = jsonResponseData.getJSONObject("message_content");
            errorCode = jsonMessageHeader.getString("errorCode");
            if(errorCode.equals("0")) {
                map.put("errorCode","0");
                map.put("certP10",jsonMessageContent.getString("certP10"));
            } else {
                map.put("errorCode",errorCode);
            }
            return map;

        } catch (Throwable th) {
            throw rethrow(th);
        }
    }
    Map<String,String> getP10Body(String url,String params) {
        try {
            Map<String, String> map = new HashMap<>();
            JsonHttpClient httpClient = JsonHttpClient.getInstance();
            String errorCode = "";
            JSONObject jsonMessageHeader = null;
            JSONObject jsonMessageContent = null;
            JSONObject jsonResponseData = null; // 服务端请求返回的JSON格式数据
            String respStr = httpClient.post2(url + "/v1/cert/getP10body.action", params);

            jsonResponseData = (JSONObject) new JSONTokener(respStr)
                    .nextValue();
            jsonMessageHeader = jsonResponseData.getJSONObject("message_header");
            jsonMessageContent = jsonResponseData.getJSONObject("message_content");
            errorCode = jsonMessageHeader.getString("errorCode");
            if(errorCode.equals("0")) {
                map.put("errorCode","0");
                map.put("orgText",jsonMessageContent.getString("orgText"));
            } else {
                map.put("errorCode",errorCode);

            }
            return map;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public Map<String,String>  getP10RSA(Activity activity, String url, String host, int port, String appname, String strcontainer,
                                     String strid, String name, String strcounter, String strs, String strl, String stre, String certtype,
                                     String pin) {
        try {
            CAplug.ip = host;
            CAplug.port = port;
            String publicKey ="";
            String publicKeyX509 ="";
            Map<String, String> map1 = getPublicKeyRSA(activity,appname,strcontainer,strid);
            String errorCode = map1.get("errorCode");
            if(!errorCode.equals("0")) {
                return map1;
            }
            publicKey = map1.get("publicKey");
            publicKeyX509 = map1.get("publicKeyX509");
            JSONObject jsonSend = new JSONObject();
            JSONObject jsonMessageHeader = new JSONObject();
            JSONObject jsonMessageContent = new JSONObject();
            jsonMessageContent.put("publicKey", publicKey);
            jsonMessageContent.put("publicKeyX509",publicKeyX509);
            jsonMessageContent.put("algorithm", "0");
            jsonMessageContent.put("idCard", strid);
            jsonMessageContent.put("personalName", name);
            jsonMessageContent.put("strS", strs);
            jsonMessageContent.put("strE", stre);
            jsonMessageContent.put("strL", strl);
            jsonMessageContent.put("certType", certtype);
            jsonSend.put("message_header",jsonMessageHeader);
            jsonSend.put("message_content",jsonMessageContent);
            String params = jsonSend.toString();
            Map<String, String> map2 = getP10Body(url,params);
            errorCode = map2.get("errorCode");
            if(!errorCode.equals("0")) {
                return map2;
            }
            String orgText = map2.get("orgText");
            Map<String,String> map3 = signTextRSA(activity,appname,strid,strcontainer,orgText,pin);
            errorCode = map3.get("errorCode");

            if(!errorCode.equals("0")) {
                return map3;
            }
            String signValue = map3.get("signValue");
            jsonMessageContent.put("signValue",signValue);
            String appData = "";
            appData += url;
            appData += ",";
            appData += host;
            appData += ",";
            appData += port;
            appData += ",";
            appData += appname;
            appData += ",";
            appData += strcontainer;
            appData += ",";
            appData += strid;
            appData += ",";
            appData += pin;
            appData += ",";
            appData += name;
            appData += ",";
            appData += strs;
            appData += ",";
            appData += strl;
            appData += ",";
            appData += stre;
            appData += ",";
            appData += certtype;

            jsonMessageContent.put("p10appData", appData);
            jsonSend.put("message_content",jsonMessageContent);
            params = jsonSend.toString();
            Map<String, String> map4 = getP10(url,params);
            return map4;

        } catch (Throwable th) {
            throw rethrow(th);
        }
    }
    Map<String,String> getP7Sign(String url,String params) {
        try {
            Map<String, String> map = new HashMap<>();
            JsonHttpClient httpClient = JsonHttpClient.getInstance();
            String errorCode = "";
            JSONObject jsonMessageHeader = null;
            JSONObject jsonMessageContent = null;
            JSONObject jsonResponseData = null; // 服务端请求返回的JSON格式数据
            String respStr = httpClient.post2(url + "/v1/cert/getP7Sign.action", params);

            jsonResponseData = (JSONObject) new JSONTokener(respStr)
                    .nextValue();
            jsonMessageHeader = jsonResponseData.getJSONObject("message_header");
            jsonMessageContent = jsonResponseData.getJSONObject("message_content");
            errorCode = jsonMessageHeader.getString("errorCode");
            if(errorCode.equals("0")) {
                map.put("errorCode","0");
                map.put("certP7",jsonMessageContent.getString("certP7"));
            } else {
                map.put("errorCode",errorCode);
            }
            return map;

        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

}
