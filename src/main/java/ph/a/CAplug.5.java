package ph.a;
import android.content.Context;
import com.melvinix.securecore.bean.ResultCode;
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

public class CAplug {

    /**
     * Held in static fields, so concurrent calls share one device, application and container
     * handle.
     */
    private static ILocalDevice mSecureCoreDevice;
    private static ILocalApplication mApp;
    private static ILocalContainer mContainer;
    protected static String ip = "";
    private static Integer port = 443;
    private static String appAuthInfo = "";
    private static String secrets = "";

    /**
     * Imports a Base64 signing certificate into the named application and container. It always
     * returns a map with "errorCode" and "errorInfo". "0" means success. Any failed step returns
     * its own code at once.
     */
    Map<String, String> importCertSignPro(Context context, String appName, String container, String signCert) {
        String errorCode = "";
        String errorInfo = "";

        Map<String, String> resultMap = new HashMap<String, String>();

        try {
            try {
                mSecureCoreDevice = SecureCoreDevice.getInstance();
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = "100102";
                errorInfo = "安全模块初始化异常" + e.getMessage();
                resultMap.put("errorCode", errorCode);
                resultMap.put("errorInfo", errorInfo);
                return resultMap;
            }

            try {
                List<ServerInfo> serverInfoList = new ArrayList<>();
                ServerInfo info = new ServerInfo();
                info.setIP(ip);
                info.setPort(port);
                serverInfoList.add(info);
                mSecureCoreDevice.setServerAuthInfo(appAuthInfo, secrets, serverInfoList);
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = "100103";
                errorInfo = "安全模块加载协作端IP异常" + e.getMessage();
                resultMap.put("errorCode", errorCode);
                resultMap.put("errorInfo", errorInfo);
                return resultMap;
            }

            try {
                mSecureCoreDevice.Initialize(context);
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = "100104";
                errorInfo = "安全模块初始化出错" + e.getMessage();
                resultMap.put("errorCode", errorCode);
                resultMap.put("errorInfo", errorInfo);
                return resultMap;
            }

            try {
                mApp = mSecureCoreDevice.SKF_OpenApplication(appName);
                if (mApp == null) {
                    errorCode = "100602";
                    errorInfo = "失败";
                    resultMap.put("errorCode", errorCode);
                    resultMap.put("errorInfo", errorInfo);
                    return resultMap;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = "100603";
                errorInfo = "失败" + e.getMessage();
                resultMap.put("errorCode", errorCode);
                resultMap.put("errorInfo", errorInfo);
                return resultMap;
            }

            try {
                mContainer = mApp.SKF_OpenContainer(container);
                if (mContainer == null) {
                    errorCode = "100805";
                    errorInfo = "失败";
                    resultMap.put("errorCode", errorCode);
                    resultMap.put("errorInfo", errorInfo);
                    return resultMap;
                }
            } catch (Exception e) {
                errorCode = "100806";
                errorInfo = "安全模块打开容器出错";
                resultMap.put("errorCode", errorCode);
                resultMap.put("errorInfo", errorInfo);
                return resultMap;
            }

            byte[] certByte = new byte[0];
            try {
                // A '+' in Base64 text becomes a space after URL form decoding, so spaces are
                // turned back before decoding. A null signCert throws here and is reported as
                // 101602.
                signCert = signCert.replace(" ", "+");
                certByte = Base64Code.Decoder(signCert);
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = "101602";
                errorInfo = "安全模块导入证书出错：" + e.getMessage();
                resultMap.put("errorCode", errorCode);
                resultMap.put("errorInfo", errorInfo);
                return resultMap;
            }

            try {
                // true selects the signature certificate, as in the SKF ImportCertificate
                // interface.
                ResultCode resultCode = mContainer.SKF_ImportCertificate(true, certByte);
                // The numeric values are compared, not the objects. On mismatch, errorCode holds
                // the ResultCode's string form, not a six-digit code.
                if (resultCode.value() != ResultCode.SAR_OK.value()) {
                    errorCode = resultCode + "";
                    errorInfo = "安全模块导入证书出错";
                    resultMap.put("errorCode", errorCode);
                    resultMap.put("errorInfo", errorInfo);
                    return resultMap;
                }
            } catch (Exception e) {
                errorCode = "101603";
                errorInfo = "安全模块导入证书异常" + e.getMessage();
                resultMap.put("errorCode", errorCode);
                resultMap.put("errorInfo", errorInfo);
                return resultMap;
            }

        } catch (Exception e) {
            e.printStackTrace();
            errorCode = "101603";
            errorInfo = "安全模块导入证书异常" + e.getMessage();
            resultMap.put("errorCode", errorCode);
            resultMap.put("errorInfo", errorInfo);
            return resultMap;
        } finally {
            try {
                // The handles are static fields shared by every call and instance. They are not
                // reset at the start of a call.
                if (mContainer != null) {
                    mContainer.SKF_CloseContainer();
                }
            } catch (Exception e) {
                errorCode = "100007";
                errorInfo = "安全模块关闭容器异常" + e.getMessage();
                resultMap.put("errorCode", errorCode);
                resultMap.put("errorInfo", errorInfo);
            }
            try {
                if (mApp != null) {
                    mApp.SKF_CloseApplication();
                }
            } catch (Exception e) {
                errorCode = "100008";
                errorInfo = "安全模块关闭应用异常" + e.getMessage();
                resultMap.put("errorCode", errorCode);
                resultMap.put("errorInfo", errorInfo);
            }

            // A disconnect failure is dropped and never reaches the result map.
            try {
                if (mSecureCoreDevice != null) {
                    mSecureCoreDevice.SKF_DisconnectDev();
                }
            } catch (Exception ignored) {
            }
        }

        errorCode = "0";
        errorInfo = "导入证书成功";
        resultMap.put("errorCode", errorCode);
        resultMap.put("errorInfo", errorInfo);
        return resultMap;
    }
}
