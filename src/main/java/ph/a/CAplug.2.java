package ph.a;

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

public class CAplug {
    protected static String ip = "";
    private static ILocalDevice mSecureCoreDevice;
    private static ILocalApplication mApp;
    private static ILocalContainer mContainer;
    private static Integer port = 443; // 安全模块 端口
    private static String appAuthInfo = ""; // 安全授权
    private static String secrets = ""; // 安全授权码

    public Map<String, String> deleteCert(Activity function_activity, String appName, String containerName) {
        return cancelCert(function_activity, appName, containerName);
    }


    /**
     * Returns a map whose "errorCode" is "0" with "cert" holding the Base64 certificate on
     * success, or a distinct nonzero code plus "errorInfo" naming the failed step. The device,
     * application and container are kept in static fields, so all calls share them.
     */
    Map<String, String> exportCert(Context fontContext, String appName, String containerName, String pinCode) {
        Map<String, String> ret = new HashMap<String, String>();
        String cert = null;
        try {
            try {
                mSecureCoreDevice = SecureCoreDevice.getInstance();
            } catch (Exception e) {
                e.printStackTrace();
                String errInfo = "安全模块初始化异常" + e.getMessage();
                ret.put("errorCode","100102");
                ret.put("errorInfo",errInfo);
                return ret;
            }
            try {
                // The device gets a one-entry server list built from the static ip and port.
                List<ServerInfo> serverInfos = new ArrayList<ServerInfo>();
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setIP(ip);
                serverInfo.setPort(port);
                serverInfos.add(serverInfo);
                mSecureCoreDevice.setServerAuthInfo(appAuthInfo, secrets, serverInfos);
            } catch (Exception e) {
                e.printStackTrace();
                String errInfo = "安全模块加载协作端IP异常" + e.getMessage();
                ret.put("errorCode","100103");
                ret.put("errorInfo",errInfo);
                return ret;
            }
            try {
                mSecureCoreDevice.Initialize(fontContext);
            } catch (Exception e) {
                e.printStackTrace();
                String errInfo = "安全模块初始化出错" + e.getMessage();
                ret.put("errorCode","100104");
                ret.put("errorInfo",errInfo);
                return ret;
            }
            try {
                mApp = mSecureCoreDevice.SKF_OpenApplication(appName);
                // A null application is reported with a different code (100602) than a thrown
                // exception (100603). The container step follows the same pattern.
                if (null == mApp) {
                    ret.put("errorCode","100602");
                    ret.put("errorInfo","失败");
                    return ret;
                }
            } catch (Exception e) {
                e.printStackTrace();
                String errInfo = "失败" + e.getMessage();
                ret.put("errorCode","100603");
                ret.put("errorInfo",errInfo);
                return ret;
            }
            try {
                mContainer = mApp.SKF_OpenContainer(containerName);
                if (null == mContainer) {
                    ret.put("errorCode","100805");
                    ret.put("errorInfo","失败");
                    return ret;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret.put("errorCode","100806");
                ret.put("errorInfo","安全模块打开容器出错 ");
                return ret;
            }
            try {
                // 导出证书
                String certB64 = Base64Code.Encode(mContainer.SKF_ExportCertificate(true));
                cert=certB64;
            } catch (Exception e) {
                String err = e.getMessage();
                e.printStackTrace();
                ret.put("errorCode","101702");
                ret.put("errorInfo",err);
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This block also runs after each early return. It closes the container, then the
            // application, then disconnects the device. Each close ignores its own failure so the
            // later steps still run.
            try {
                if (mContainer != null) {
                    mContainer.SKF_CloseContainer();
                }
            } catch (Exception e) {
                e.getMessage();
            }
            try {
                if (mApp != null) {
                    mApp.SKF_CloseApplication();
                }
            } catch (Exception e) {
            }
            try {
                if (mSecureCoreDevice != null) {
                    mSecureCoreDevice.SKF_DisconnectDev();
                }
            } catch (Exception e) {
            }
        }
        // Reached when no step returned early.
        ret.put("errorCode","0");
        ret.put("cert",cert);
        return ret;
    }

}
