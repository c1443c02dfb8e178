package ph.a;

import android.content.Context;
import com.melvinix.securecore.bean.ECCPublicKeyBlob;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.bean.ServerInfo;
import com.melvinix.securecore.interfaces.ILocalApplication;
import com.melvinix.securecore.interfaces.ILocalContainer;
import com.melvinix.securecore.interfaces.ILocalDevice;
import com.melvinix.securecore.interfaces.SecureCoreDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the secure module. The device, application and container handles are static, so all calls
 * and instances share them.
 */
public class CAplug {

    private static ECCPublicKeyBlob encPubKeyBlobs = null;
    private static ILocalDevice mSecureCoreDevice = null;
    private static ILocalApplication mApp = null;
    private static ILocalContainer mContainer = null;

    protected static String ip = "";
    private static Integer port = 443;
    private static String appAuthInfo = "";
    private static String secrets = "";
    static ResultCode rc;
    static String errorInfo;
    static String errorCode;

    /**
     * Deletes a container of the given application from the secure module.
     */
    Map<String, String> cancelCert(Context context, String appName, String container) {

        // Every outcome is reported in this map. errorCode "0" means success, a fixed six-digit
        // code marks an exception at one step, and any other value is the module's own ResultCode
        // value.
        Map<String, String> anMap = new HashMap<String, String>();
        try {
            try {
                // 重新获得安全模块设备
                mSecureCoreDevice = SecureCoreDevice.getInstance();
            } catch (Exception e) {
                anMap.put("errorCode", "100102");
                anMap.put("errorInfo", "安全模块初始化异常" + e.getMessage());
                return anMap;
            }

            // Server info is set here, before Initialize below. The list holds one entry built
            // from the static ip and port.
            try {
                // 设置
                List<ServerInfo> serveriplist = new ArrayList<>();
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setIP(ip);
                serverInfo.setPort(port);
                serveriplist.add(serverInfo);
                mSecureCoreDevice.setServerAuthInfo(appAuthInfo, secrets, serveriplist);
            } catch (Exception e) {
                anMap.put("errorCode", "100103");
                anMap.put("errorInfo", "安全模块加载协作端IP异常" + e.getMessage());
                return anMap;
            }

            try {
                mSecureCoreDevice.Initialize(context);
            } catch (Exception e) {
                anMap.put("errorCode", "100104");
                anMap.put("errorInfo", "安全模块初始化出错" + e.getMessage());
                return anMap;
            }

            List<String> aslistAppName = new ArrayList<>();
            ResultCode result;
            int expect;
            int actual;
            try {
                result = mSecureCoreDevice.SKF_EnumApplication(aslistAppName);
                expect = ResultCode.SAR_OK.value();
                actual = result.value();
            } catch (Exception e) {
                anMap.put("errorCode", "100301");
                anMap.put("errorInfo", "安全模块枚举设备出错" + e.getMessage());
                return anMap;
            }
            // The compare runs outside the try, so only an exception from the enumeration call
            // itself maps to 100301.
            if (expect != actual) {
                anMap.put("errorCode", result.value() + "");
                anMap.put("errorInfo", "枚举设备失败");
                return anMap;
            }
            //查找应用
            boolean aTag = true;
            // There is no break, so the flag only records whether any name matches and duplicates
            // change nothing. A null appName never matches.
            for (String name : aslistAppName) {
                if (name.equals(appName)) {
                    aTag = false;
                }
            }
            // A missing application counts as already deleted and is reported as success, so
            // repeating a delete returns "0".
            if (aTag) {
                anMap.put("errorCode", "0");
                anMap.put("errorInfo", "删除容器成功");
                return anMap;
            }
            //打开应用
            try {
                mApp = mSecureCoreDevice.SKF_OpenApplication(appName);
                if (mApp == null) {
                    anMap.put("errorCode", "100602");
                    anMap.put("errorInfo", "失败");
                    return anMap;
                }
            } catch (Exception e) {
                anMap.put("errorCode", "100603");
                anMap.put("errorInfo", "失败" + e.getMessage());
                return anMap;
            }
            //枚举容器
            List<String> alistContainer = new ArrayList<>();
            try {
                rc = mApp.SKF_EnumContainer(alistContainer);
                expect = ResultCode.SAR_OK.value();
                if (expect != rc.value()) {
                    anMap.put("errorCode", rc.value() + "");
                    anMap.put("errorInfo", "安全模块枚举容器出错: " + rc.toString());
                    return anMap;
                }
            } catch (Exception e) {
                anMap.put("errorCode", "101001");
                anMap.put("errorInfo", "安全模块枚举容器异常" + e.getMessage());
                return anMap;
            }
            //删容器
            boolean bTag = true;
            for (String cName : alistContainer) {
                if (cName.equals(container)) {
                    bTag = false;
                }
            }
            // As with the application, an absent container is reported as success without calling
            // delete.
            if (bTag) {
                anMap.put("errorCode", "0");
                anMap.put("errorInfo", "删除容器成功");
                return anMap;
            }
            try {
                ResultCode result2 = mApp.SKF_DeleteContainer(container);
                if (result2.value() != ResultCode.SAR_OK.value()) {
                    anMap.put("errorCode", result2.value() + "");
                    anMap.put("errorInfo", "安全模块删除容器出错");
                    return anMap;
                }
            } catch (Exception e) {
                anMap.put("errorCode", "101202");
                anMap.put("errorInfo", e.getMessage());
                return anMap;
            }
        } catch (Exception e) {
            // other errors are not reported; the success result below is returned
        } finally {
            // Runs on every return above. It closes the container, then the application, then the
            // device. Each close has its own try, so one failing close does not skip the rest.
            try {
                if (mContainer != null) {
                    mContainer.SKF_CloseContainer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (mApp != null) {
                    mApp.SKF_CloseApplication();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                if (mSecureCoreDevice != null) {
                    mSecureCoreDevice.SKF_DisconnectDev();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached after a successful delete and also after any exception caught by the outer
        // catch.
        anMap.put("errorCode", "0");
        anMap.put("errorInfo", "删除容器成功");
        return anMap;
    }
}
