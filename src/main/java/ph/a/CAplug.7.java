package ph.a;

import android.app.Activity;
import android.content.Context;
import com.melvinix.securecore.bean.RSAPublicKeyBlob;
import com.melvinix.securecore.bean.RSASignatureBlob;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.bean.ServerInfo;
import com.melvinix.securecore.exception.SecureCoreException;
import com.melvinix.securecore.interfaces.ILocalApplication;
import com.melvinix.securecore.interfaces.ILocalContainer;
import com.melvinix.securecore.interfaces.ILocalDevice;
import com.melvinix.securecore.interfaces.SecureCoreDevice;
import com.melvinix.securecore.utils.Base64Code;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CAplug {
    private static ILocalDevice mSecureCoreDevice = null;
    private static ILocalApplication mApp = null;
    private static ILocalContainer mContainer = null;
    protected static String ip = "";
    private static Integer port = 443;
    private static String appAuthInfo = "";
    private static String secrets = "";
    /**
     * @description RSA签名
     * @param ctx           上下文
     * @param appName       应用名
     * @param containerName 容器名
     * @param pinCode       密码
     * @param data          待签名数据
     * @param signType      签名方式(10/11/12: Base64解码后 SKF_RSAHASHSignData; 3: SKF_RSASignData;
     *                      13: Base64解码后 SKF_RSASignData; 其他: SKF_RSAHASHSignData)
     */
    public Map<String, String> signTextRSA(Context ctx,String appName,String containerName,String pinCode,String data,String signType)
    {
        String signValue = null;
        Map<String ,String> result =  new HashMap<String ,String>();
        try {
            do {
                // 安全模块初始化异常
                try {
                    mSecureCoreDevice = SecureCoreDevice.getInstance();
                } catch (Exception e2) {
                    String erroInfo = "安全模块初始化异常" + e2.getMessage();
                    result.put("errorCode", "100102");
                    result.put("errorInfo", erroInfo);
                    return result;
                }
                // 安全模块加载协作端IP异常
                try {
                    List<ServerInfo> listServerInfo = new ArrayList<ServerInfo>();
                    ServerInfo serverInfo = new ServerInfo();
                    serverInfo.setIP(ip);
                    serverInfo.setPort(port);
                    listServerInfo.add(serverInfo);
                    mSecureCoreDevice.setServerAuthInfo(appAuthInfo,secrets, listServerInfo);
                } catch (Exception e3) {
                    String erroInfo = "安全模块加载协作端IP异常" + e3.getMessage();
                    result.put("errorCode", "100103");
                    result.put("errorInfo", erroInfo);
                    return result;
                }
                // 安全模块初始化出错
                try {
                    mSecureCoreDevice.Initialize(ctx);
                } catch (Exception e3) {
                    String erroInfo = "安全模块初始化出错" + e3.getMessage();
                    result.put("errorCode", "100104");
                    result.put("errorInfo", erroInfo);
                    return result;
                }
                // 打开应用
                try {
                    mApp = mSecureCoreDevice.SKF_OpenApplication(appName);
                    if (mApp == null) {
                        result.put("errorCode", "100602");
                        result.put("errorInfo", "失败");
                        return result;
                    }
                } catch (Exception e6) {
                    String erroInfo = "失败" + e6.getMessage();
                    result.put("errorCode", "100603");
                    result.put("errorInfo", erroInfo);
                    return result;
                }
                // 打开容器
                try {
                    mContainer = mApp.SKF_OpenContainer(containerName);
                    if (mContainer == null) {
                        result.put("errorCode", "100805");
                        result.put("errorInfo", "失败");
                        return result;
                    }
                } catch (SecureCoreException e) {
                    String erroInfo = "安全模块打开容器出错: " + e.getError();
                    result.put("errorCode", "100806");
                    result.put("errorInfo", erroInfo);
                    return result;
                }
                RSAPublicKeyBlob pBlob = new RSAPublicKeyBlob();
                try {
                    mContainer.SKF_ExportRSAPublicKey(true,pBlob);
                } catch (Exception e) {
                    e.printStackTrace();
                    String erroInfo = "安全模块导出公钥出错: " + e.getMessage();
                    result.put("errorCode", "101301");
                    result.put("errorInfo", erroInfo);
                    return result;
                }
                RSASignatureBlob rSignatureBlob = new RSASignatureBlob();
                try
                {
                    if (signType.equals("10") || signType.equals("11") || signType.equals("12"))
                    {
                        byte[] databytes  = Base64Code.Decoder(data);
                        rc = mContainer.SKF_RSAHASHSignData(pinCode,databytes,rSignatureBlob);
                    }
                    else if (signType.equals("3") )
                    {
                        byte[] databytes = data.getBytes();
                        rc = mContainer.SKF_RSASignData(pinCode,databytes,rSignatureBlob);
                    }
                    else if (signType.equals("13") )
                    {
                        byte[] databytes  = Base64Code.Decoder(data);
                        System.out.println("解码成功===================");

                        rc = mContainer.SKF_RSASignData(pinCode,databytes,rSignatureBlob);
                    }
                    else
                    {
                        byte[] databytes = data.getBytes();
                        rc = mContainer.SKF_RSAHASHSignData(pinCode,databytes,rSignatureBlob);
                    }

                    if (rc.value() != ResultCode.SAR_OK.value()) {
                        String erroInfo = "安全模块签名出错" + rc.toString();
                        result.put("errorCode", rc.value()+"");
                        result.put("errorInfo", erroInfo);
                        return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String erroInfo = "安全模块签名异常" + e.getMessage();
                    result.put("errorCode", "101502");
                    result.put("errorInfo", erroInfo);
                    return result;
                }
                signValue = rSignatureBlob.toString();
            } while (false);
        } catch (Exception e1) {
            e1.printStackTrace();
            String erroInfo = "安全模块出错" + e1.getMessage();
            result.put("errorCode", "10011");
            result.put("errorInfo", erroInfo);
            return result;
        } finally {
            try {
                if (mContainer != null)
                    mContainer.SKF_CloseContainer();
            } catch (Exception e3) {
                String erroInfo = "安全模块关闭容器异常" + e3.getMessage();
                result.put("errorCode", "100007");
                result.put("errorInfo", erroInfo);
                e3.printStackTrace();
            }
            try {
                if (mApp != null)
                    mApp.SKF_CloseApplication();
            } catch (Exception e4) {
                String erroInfo = "安全模块关闭应用异常" + e4.getMessage();
                result.put("errorCode", "100008");
                result.put("errorInfo", erroInfo);
                e4.printStackTrace();
            }
            // 安全模块关闭设备异常
            try {
                if (mSecureCoreDevice != null)
                    mSecureCoreDevice.SKF_DisconnectDev();
            } catch (Exception e5) {
            }
        }
        // 执行结果 成功
        result.put("errorCode", "0");
        result.put("errorInfo", "成功");
        result.put("signValue", signValue);
        return result;
    }

    static ResultCode rc;
    /**
     * @description 生成P10请求
     * @param Activity      调用activity 上下文
     * @param CAserverIP    CA服务器IP
     * @param ip            协作端IP
     * @param port          协作端端口
     * @param appName       应用名
     * @param containerName 密钥容器名
     * @param certId        用户身份证号
     * @param personalName  用户姓名
     * @param strC          未使用
     * @param strS          请求字段 strS
     * @param strL          请求字段 strL
     * @param strE          请求字段 strE
     * @param certType      请求字段 certType
     * @param pinCode       密码
     */
    public Map<String, String> getP10(Activity Activity, String CAserverIP, String ip, int port, String appName, String containerName, String certId,
                           String personalName, String strC, String strS, String strL, String strE, String certType,String pinCode)
    {

        this.ip = ip;
        this.port = port;

        Map<String ,String> result =  getPublicKey(Activity, appName, containerName, certId);
        if (!result.get("errorCode").equals("0")) {
            return result;
        }
        String publicKey =  result.get("publicKey");
        // 公钥加签
        JSONObject message = new JSONObject();
        JSONObject message_header = new JSONObject();
        JSONObject message_content = new JSONObject();
        try {
            // 消息体

            message_content.put("publicKey", publicKey);
            message_content.put("idCard", certId);
            message_content.put("personalName", personalName);
            message_content.put("strS", strS);
            message_content.put("strE", strE);
            message_content.put("strL", strL);
            message_content.put("certType", certType);

            // 消息头
            message.put("message_header", message_header);
            message.put("message_content", message_content);
        } catch (JSONException e2) {
            throw sneakyThrow(e2);
        }
        try
        {
            result = getP10Body(CAserverIP,message.toString());
            if (!result.get("errorCode").equals("0")) {
                return result;
            }

            String random = result.get("orgText");
            result = signText(Activity, appName, certId, containerName, random, pinCode);
            if (!result.get("errorCode").equals("0")) {
                return result;
            }

            String signValue = result.get("signValue");



            message_content.put("signValue", signValue);
            String p10appData = CAserverIP + "," + ip + "," + port + "," + appName + "," + containerName + "," + certId + ","+pinCode+"," + personalName + ","
                    + strS + "," + strL + "," + strE + "," + certType;
            message_content.put("p10appData", p10appData);
            message.put("message_content", message_content);
            return getP10(CAserverIP,message.toString());
        }
        catch (JSONException e)
        {
            throw sneakyThrow(e);
        }

    }
    public Map<String, String> exportCert(Activity Activity, String ip, int port, String appName, String containerName,String nPinCode)
    {

        this.ip = ip;
        this.port = port;
        return exportCert(Activity,appName,containerName,nPinCode);
    }
    public Map<String, String> exportCertRSA(Activity Activity, String ip, int port, String appName, String containerName,String nPinCode)
    {
        this.ip = ip;
        this.port = port;
        return exportCertRSA(Activity,appName,containerName,nPinCode);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
