package ph.a;

import app.util.HexUtil;
import app.util.JsonHttpClient;

import android.app.Activity;
import android.content.Context;
import com.melvinix.securecore.bean.Algorithm;
import com.melvinix.securecore.bean.ECCPublicKeyBlob;
import com.melvinix.securecore.bean.ECCSignatureBlob;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CAplug {

    private static ECCPublicKeyBlob encPubKeyBlobs = null;
    /**
     * The device, application and container handles are static, so every instance and every call
     * shares them. Each operation reassigns them, and its finally block closes whatever they hold
     * at that moment.
     */
    private static ILocalDevice mSecureCoreDevice = null;
    private static ILocalApplication mApp = null;
    private static ILocalContainer mContainer = null;

    /**
     * ip and port form the single ServerInfo entry handed to the device before Initialize and to
     * key-pair generation. The public entry points assign them; `this.ip` in instance methods also
     * writes these static fields. The port starts at 443 until a caller sets it.
     */
    protected static String ip = "";
    private static Integer port = 443; // 安全模块 端口
    /**
     * appAuthInfo and secrets go unchanged into every setServerAuthInfo and key-pair generation
     * call. Nothing in this class assigns them, so they stay at their initial values unless other
     * code sets them.
     */
    private static String appAuthInfo = ""; // 安全授权
    private static String secrets = ""; // 安全授权码
    /**
     * rc is a static result slot that the container enumeration and signing calls overwrite. Its
     * value is only meaningful right after the call that set it.
     */
    static ResultCode rc;
    static String errorInfo;
    static String errorCode;

    /**
     * Deletes a container of the given application from the secure module.
     */
    Map<String, String> cancelCert(Context context, String appName, String container) {

        // The returned map always carries errorCode, and errorInfo on most paths. "0" means
        // success. Other codes are either fixed six-digit strings chosen per failing step or the
        // numeric ResultCode value returned by the module.
        Map<String, String> anMap = new HashMap<String, String>();
        try {
            // Each later step uses the device obtained here. The three setup steps fail
            // independently with 100102, 100103 and 100104, and each returns at once without
            // touching the application or container.
            try {
                // 重新获得安全模块设备
                mSecureCoreDevice = SecureCoreDevice.getInstance();
            } catch (Exception e) {
                anMap.put("errorCode", "100102");
                anMap.put("errorInfo", "安全模块初始化异常" + e.getMessage());
                return anMap;
            }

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

            // The application names fill aslistAppName. The ResultCode is compared by its numeric
            // value against SAR_OK rather than by identity.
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
            // A non-OK enumeration returns the module's numeric code as errorCode, for example
            // "10000010" if value() were that number, so callers can tell module errors from the
            // fixed codes.
            if (expect != actual) {
                anMap.put("errorCode", result.value() + "");
                anMap.put("errorInfo", "枚举设备失败");
                return anMap;
            }
            //查找应用
            boolean appMissing = true;
            // The loop does not stop at the first match. Duplicate names, or an empty list, only
            // affect whether appMissing ends up false.
            for (String name : aslistAppName) {
                if (name.equals(appName)) {
                    appMissing = false;
                }
            }
            // An absent application counts as success with errorCode "0". A container that cannot
            // exist is treated as already deleted, so repeated deletes all report success.
            if (appMissing) {
                anMap.put("errorCode", "0");
                anMap.put("errorInfo", "删除容器成功");
                return anMap;
            }
            //打开应用
            try {
                // A null handle and an exception get different codes (100602 and 100603), so
                // callers can tell "open returned nothing" from "open threw".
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
                // The container list is read before deleting so that a missing container can be
                // reported as success instead of passing a bad name to SKF_DeleteContainer.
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
            boolean containerMissing = true;
            for (String cName : alistContainer) {
                if (cName.equals(container)) {
                    containerMissing = false;
                }
            }
            // As with the application, a missing container returns "0" and never reaches
            // SKF_DeleteContainer.
            if (containerMissing) {
                anMap.put("errorCode", "0");
                anMap.put("errorInfo", "删除容器成功");
                return anMap;
            }
            try {
                // A non-OK delete result returns the module's numeric code. A thrown exception
                // returns 101202 with only the exception message as errorInfo.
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
            // Cleanup runs in reverse order of opening: container, then application, then device.
            // Each close is wrapped on its own, so one failing close does not skip the others.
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
        // This success map is reached after a completed delete, and also when an exception escapes
        // the inner blocks into the outer catch above.
        anMap.put("errorCode", "0");
        anMap.put("errorInfo", "删除容器成功");
        return anMap;
    }

    /**
     * This public wrapper does not set ip or port. The device is configured with whatever the
     * static fields hold from earlier calls or their defaults.
     */
    public Map<String, String> deleteCert(Activity function_activity, String appName, String containerName) {
        return cancelCert(function_activity, appName, containerName);
    }


    /**
     * Exports the certificate that the container call selects with `true` and returns it
     * Base64-encoded under "cert". pinCode is accepted but not used by any step here.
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
            // The application is opened, never created. A missing application surfaces as 100602
            // or 100603 rather than being made on the fly.
            try {
                mApp = mSecureCoreDevice.SKF_OpenApplication(appName);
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
            // The raw certificate bytes from the module are Base64-encoded. Any exception,
            // including one from the encoding, returns 101702 with the exception message.
            try {
                // 导出证书
                cert=Base64Code.Encode(mContainer.SKF_ExportCertificate(true));
            } catch (Exception e) {
                String err = e.getMessage();
                e.printStackTrace();
                ret.put("errorCode","101702");
                ret.put("errorInfo",err);
                return ret;
            }
        } catch (Exception e) {
            // An exception that escapes the inner blocks is only printed, and control continues to
            // the success result with cert still null.
            e.printStackTrace();
        } finally {
            // Exceptions from the close calls are swallowed here, so cleanup never changes the
            // result map.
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
        // errorCode is "0" on this path even when cert is null, so callers that need a certificate
        // should check the "cert" entry as well.
        ret.put("errorCode","0");
        ret.put("cert",cert);
        return ret;
    }


    /**
     * Same flow and error codes as exportCert, but it exports through SKF_ExportRSACertificate.
     * pin is not used by any step.
     */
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
                // The RSA certificate bytes are Base64-encoded the same way as in exportCert, and
                // every failure maps to 101702.
                certstr = Base64Code.Encode(mContainer.SKF_ExportRSACertificate(true));


            } catch (Exception e) {
                String  errorInfo = e.getMessage();
                e.printStackTrace();
                map.put("errorCode", "101702");
                map.put("errorInfo", errorInfo);
                return map;
            }

        } catch (Exception e) {
            // As in exportCert, an escaped exception leads to the success result with a null
            // certificate.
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
        // The returned map has errorCode "0" and "cert" on this path, with no errorInfo entry.
        map.put("errorCode", "0");
        map.put("cert", certstr);
        return map;
    }

    /**
     * Posts params to the server's getP10 action under url and returns errorCode plus certP10 on
     * success. The server's errorCode is passed through unchanged on failure.
     */
    Map<String,String> getP10(String url,String params) {
        try {
            Map<String, String> map = new HashMap<>();
            JsonHttpClient httpClient = JsonHttpClient.getInstance();
            String errorCode = "";
            JSONObject jsonMessageHeader = null;
            JSONObject jsonMessageContent = null;
            JSONObject jsonResponseData = null; // 服务端请求返回的JSON格式数据
            String respStr = httpClient.post2(url + "/v1/cert/getP10.action", params);

            // nextValue must yield a JSON object. Any other top-level value throws
            // ClassCastException, which sneakyThrow rethrows to the caller.
            jsonResponseData = (JSONObject) new JSONTokener(respStr)
                    .nextValue();
            // Both message_header and message_content must be present before errorCode is even
            // read. A response lacking message_content throws a JSONException even when it reports
            // an error.
            jsonMessageHeader = jsonResponseData.getJSONObject("message_header");
            jsonMessageContent = jsonResponseData.getJSONObject("message_content");
            errorCode = jsonMessageHeader.getString("errorCode");
            // Only the exact string "0" counts as success. Any other value, for example "1", is
            // copied into the map and certP10 is left out.
            if(errorCode.equals("0")) {
                map.put("errorCode","0");
                map.put("certP10",jsonMessageContent.getString("certP10"));
            } else {
                map.put("errorCode",errorCode);
            }
            return map;

        } catch (Throwable th) {
            // All failures, checked or not (HTTP, parsing, missing keys), propagate unchanged as
            // the original Throwable instead of becoming an error map.
            throw sneakyThrow(th);
        }
    }
    /**
     * Same request and response handling as getP10, but it calls the getP10body action and returns
     * the server's orgText, which the P10 flows then sign.
     */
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
            throw sneakyThrow(th);
        }
    }

    /**
     * Builds an RSA P10 in three steps, each returning the first map whose errorCode is not "0":
     * read or generate the RSA public key, get orgText from the server, sign orgText, then post
     * everything to getP10. Exceptions are rethrown unchecked.
     */
    public Map<String,String>  getP10RSA(Activity activity, String url, String host, int port, String appname, String strcontainer,
                                     String strid, String name, String strcounter, String strs, String strl, String stre, String certtype,
                                     String pin) {
        try {
            // The host and port become the static server address used by every device call below
            // and by later calls from any instance.
            CAplug.ip = host;
            CAplug.port = port;
            String publicKey ="";
            String publicKeyX509 ="";
            // Argument order as passed: strcontainer fills getPublicKeyRSA's ek parameter and
            // strid fills its maxIndex, so the key container is the one named by strid.
            Map<String, String> map1 = getPublicKeyRSA(activity,appname,strcontainer,strid);
            String errorCode = map1.get("errorCode");
            if(!errorCode.equals("0")) {
                return map1;
            }
            publicKey = map1.get("publicKey");
            publicKeyX509 = map1.get("publicKeyX509");
            // The same content object is reused for the final request. Only signValue and
            // p10appData are added after the signing step.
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
            // A non-"0" server errorCode returns that map, which carries no errorInfo, directly to
            // the caller.
            Map<String, String> map2 = getP10Body(url,params);
            errorCode = map2.get("errorCode");
            if(!errorCode.equals("0")) {
                return map2;
            }
            String orgText = map2.get("orgText");
            // Argument order as passed: strid is the container, strcontainer is the PIN and pin is
            // the signType, so a pin of "3" signs orgText's raw bytes and other values select the
            // other signTextRSA branches.
            Map<String,String> map3 = signTextRSA(activity,appname,strid,strcontainer,orgText,pin);
            errorCode = map3.get("errorCode");

            if(!errorCode.equals("0")) {
                return map3;
            }
            String signValue = map3.get("signValue");
            // The signature is the string form of the RSA signature blob produced by signTextRSA.
            jsonMessageContent.put("signValue",signValue);
            // The fields are joined with commas in a fixed order. For example, arguments u, h,
            // 443, a, c, i, p, n, s, l, e, t give "u,h,443,a,c,i,p,n,s,l,e,t". A comma inside any
            // field shifts the positions for whoever splits it.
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
            // Putting the same content object back is harmless. The final request is the first
            // request's content plus signValue and p10appData.
            jsonSend.put("message_content",jsonMessageContent);
            params = jsonSend.toString();
            // The two-String overload is chosen, and its certP10 or server errorCode map is the
            // method's result.
            return getP10(url,params);

        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }
    /**
     * Same request and response handling as getP10, posting to the getP7Sign action and returning
     * certP7 on success.
     */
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
            throw sneakyThrow(th);
        }
    }


	/**
	 * Returns the hex public key of the container named by maxIndex, creating the application and
	 * container when missing and generating an SM2 key pair when the container has no exportable
	 * key. ek is used both as an argument to SKF_CreateApplication and as the PIN-like first
	 * argument of key generation.
	 */
	Map<String, String> getPublicKey(Activity context, String appName, String ek, String maxIndex) {

		Map<String, String> res = new HashMap<String, String>();
		try {
			// This method has no finally block, so the device, application and container opened
			// here stay open after it returns.
			mSecureCoreDevice = SecureCoreDevice.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
			String errorInfo = "安全模块初始化异常" + e.getMessage();
			res.put("errorCode", "100102");
			res.put("errorInfo", errorInfo);
			return res;
		}
		try {
			List<ServerInfo> serverAddresses = new ArrayList<ServerInfo>();
			ServerInfo serverInfo = new ServerInfo();
			serverInfo.setIP(CAplug.ip);
			serverInfo.setPort(CAplug.port);
			serverAddresses.add(serverInfo);
			mSecureCoreDevice.setServerAuthInfo(appAuthInfo, secrets, serverAddresses);
		} catch (Exception e) {
			e.printStackTrace();
			String errorInfo = "安全模块加载协作端IP异常" + e.getMessage();
			res.put("errorCode", "100103");
			res.put("errorInfo", errorInfo);
			return res;
		}
		try {
			mSecureCoreDevice.Initialize(context);
		} catch (Exception e) {
			e.printStackTrace();
			String errorInfo = "安全模块初始化出错" + e.getMessage();
			res.put("errorCode", "100104");
			res.put("errorInfo", errorInfo);
			return res;

		}
		// The local rc declared here shadows the static field for this check only. The later
		// container enumeration writes the static rc.
		List<String> appNames = new ArrayList<String>();
		try {
			ResultCode rc = mSecureCoreDevice.SKF_EnumApplication(appNames);
			if (ResultCode.SAR_OK.value() != rc.value()) {
				res.put("errorCode", "" + rc.value());
				res.put("errorInfo", "枚举设备失败");
				return res;
			}
		} catch (Exception e) {
			e.printStackTrace();
			String errorInfo = "安全模块枚举设备出错" + e.getMessage();
			res.put("errorCode", "100301");
			res.put("errorInfo", errorInfo);
			return res;
		}
		// An exact, case-sensitive name match decides between creating and opening the
		// application.
		boolean bAppExists = false;
		for (String appNameS : appNames) {
			if (appNameS.equals(appName)) {
				bAppExists = true;
			}
		}
		if (!bAppExists) {
			try {

				// A new application is created with ek and the fixed string shown as its last two
				// arguments. Failures give 100502 for a null handle and 100503 for an exception.
				mApp = mSecureCoreDevice.SKF_CreateApplication(appName, ek, "123456");
				if (mApp == null) {
					res.put("errorCode", "100502");
					res.put("errorInfo", "失败");
					return res;
				}
			} catch (Exception e) {
				e.printStackTrace();
				String errorStr = "失败" + e.getMessage();
				res.put("errorCode", "100503");
				res.put("errorInfo", errorStr);
				return res;
			}
		} else {
			try {
				mApp = mSecureCoreDevice.SKF_OpenApplication(appName);
				if (mApp == null) {
					res.put("errorCode", "100602");
					res.put("errorInfo", "失败");
					return res;
				}
			} catch (Exception e) {
				e.printStackTrace();
				String errorStr = "失败" + e.getMessage();
				res.put("errorCode", "100603");
				res.put("errorInfo", errorStr);
				return res;
			}
		}

		List<String> containerNames = new ArrayList<String>();
		try {
			rc = mApp.SKF_EnumContainer(containerNames);
			if (ResultCode.SAR_OK.value() != rc.value()) {
				String errorStr = "安全模块枚举容器出错: " + rc.toString();
				res.put("errorCode", "" + rc.value());
				res.put("errorInfo", errorStr);
				return res;
			}
		} catch (Exception e) {
			e.printStackTrace();
			String errorInfo = "安全模块枚举容器异常" + e.getMessage();
			res.put("errorCode", "101001");
			res.put("errorInfo", errorInfo);
			return res;
		}
		// The container is named by maxIndex. If it is absent it is created (100802 or 100803 on
		// failure), otherwise opened (100805 or 100806).
		boolean bCreateContainer = true;
		for (String containerName : containerNames) {
			if (containerName.equals(maxIndex)) {
				bCreateContainer = false;
			}
		}
		if (bCreateContainer) {
			try {
				mContainer = mApp.SKF_CreateContainer(maxIndex);
				if (mContainer == null) {
					res.put("errorCode", "100802");
					res.put("errorInfo", "失败");
					return res;
				}
			} catch (Exception e) {
				String errorStr = e.getMessage();
				res.put("errorCode", "100803");
				res.put("errorInfo", errorStr);
				return res;
			}
		} else {
			try {
				mContainer = mApp.SKF_OpenContainer(maxIndex);
				if (mContainer == null) {
					res.put("errorCode", "100805");
					res.put("errorInfo", "失败");
					return res;
				}
			} catch (Exception e) {
				e.printStackTrace();
				res.put("errorCode", "100806");
				res.put("errorInfo", "安全模块打开容器出错:");
				return res;
			}

		}
		// A failed export is not an error here. The exception is printed and the null result sends
		// control to key generation.
		byte[] customExportPublicKey = null;
		try {
			customExportPublicKey= mContainer.SKF_ExportPublicKey(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null or zero-length key bytes both mean "no key yet". Only then is a key pair generated;
		// otherwise the existing key is returned directly.
		if (null == customExportPublicKey||customExportPublicKey.length==0) {
			// no key pair in the container yet: generate one
			try {
				ECCPublicKeyBlob eccPublicKeyBlob = new ECCPublicKeyBlob();
				List<ServerInfo> serverAddresses = new LinkedList<ServerInfo>();
				serverAddresses.add(new ServerInfo(ip, port));
				// The pair is generated with SGD_SM2_1 and a fresh one-entry server list built
				// from the current static ip and port. A non-OK result returns the module's
				// numeric code.
				ResultCode ekRc = mContainer.SKF_GenECCKeyPair(ek, Algorithm.SGD_SM2_1, appAuthInfo, secrets, serverAddresses,
						eccPublicKeyBlob);
				if (ekRc.value() != ResultCode.SAR_OK.value()) {
					res.put("errorCode", "" + ekRc.value());
					res.put("errorInfo", "安全模块生成密钥对出错");
					return res;
				}
			} catch (Exception e) {
				e.printStackTrace();
				String errorInfo = "安全模块出错生成密钥对出错" + e.getMessage();
				res.put("errorCode", "100809");
				res.put("errorInfo", errorInfo);
				return res;
			}
		} else {
			// The existing key is returned as hex text, for example bytes 0x04 0xA1 become "04A1"
			// or "04a1" depending on HexUtil.
			res.put("publicKey", HexUtil.toHexString(customExportPublicKey));
			res.put("errorCode", "0");
			res.put("errorInfo", "成功");
			return res;
		}
		try {
			// The new key is read back by a second export instead of from eccPublicKeyBlob. An
			// exception at this point returns 101301.
			byte[] publicKeyBytes = mContainer.SKF_ExportPublicKey(true);
			res.put("publicKey", HexUtil.toHexString(publicKeyBytes));
			res.put("errorCode", "0");
			res.put("errorInfo", "成功");
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			String errorInfo = "安全模块导出公钥出错: " + e.getMessage();
			res.put("errorCode", "101301");
			res.put("errorInfo", errorInfo);
			return res;
		}
	}

	/**
	 * Sets the static server address and delegates. As passed, ek arrives as importCertECCPro's
	 * appName and appName as its ek, so the application opened is the one named by ek and the
	 * container is maxIndex.
	 */
	public Map<String, String> importCertECC(Activity context, String appName, String ip, int port, String ek,
			String maxIndex, String signcert) {
		this.ip = ip;
		this.port = port;

		return importCertECCPro(context, ek, signcert, appName, maxIndex);

	}

	/**
	 * Forwards appName, machid and signcert to importCertSignPro. The ek parameter is not used.
	 */
	Map<String, String> importCertECCPro(Context context, String appName, String signcert, String ek, String machid) {
		return importCertSignPro(context, appName, machid, signcert);
	}

	/**
	 * Runs exactly the same steps as importCertECC, ending in the non-RSA certificate import
	 * through importCertSignPro.
	 */
	public Map<String, String> importCertRSAECC(Activity context, String appName, String ip, int port, String ek,
			String maxIndex, String signcert) {
		this.ip = ip;
		this.port = port;
		return importCertECCPro(context, ek, signcert, appName, maxIndex);

	}

	/**
	 * Forwards to the RSA import as application appName, container machid and certificate
	 * signcert. ek is not used.
	 */
	public Map<String, String> importCertECCProRSA(Context context, String appName, String signcert, String ek,
			String machid) {
		return importCertSignProRSA(context, appName, machid, signcert);
	}

	/**
	 * RSA counterpart of getPublicKey: same create-or-open steps and codes, with an RSA key pair
	 * and an extra publicKeyX509 entry. Like getPublicKey it leaves the handles open, and
	 * unexpected Throwables are rethrown unchecked.
	 */
	public Map<String, String> getPublicKeyRSA(Activity context, String appName, String ek, String maxIndex) {
		try {
			Map<String, String> res = new HashMap<String, String>();
			try {
				mSecureCoreDevice = SecureCoreDevice.getInstance();
			} catch (Exception e) {
				e.printStackTrace();
				String errorInfo = "安全模块初始化异常" + e.getMessage();
				res.put("errorCode", "100102");
				res.put("errorInfo", errorInfo);
				return res;
			}
			try {
				List<ServerInfo> serverAddresses = new ArrayList<ServerInfo>();
				ServerInfo serverInfo = new ServerInfo();
				serverInfo.setIP(CAplug.ip);
				serverInfo.setPort(CAplug.port);
				serverAddresses.add(serverInfo);
				mSecureCoreDevice.setServerAuthInfo(appAuthInfo, secrets, serverAddresses);
			} catch (Exception e) {
				e.printStackTrace();
				String errorInfo = "安全模块加载协作端IP异常" + e.getMessage();
				res.put("errorCode", "100103");
				res.put("errorInfo", errorInfo);
				return res;
			}
			try {
				mSecureCoreDevice.Initialize(context);
			} catch (Exception e) {
				e.printStackTrace();
				String errorInfo = "安全模块初始化出错" + e.getMessage();
				res.put("errorCode", "100104");
				res.put("errorInfo", errorInfo);
				return res;

			}
			List<String> appNames = new ArrayList<String>();
			try {
				ResultCode rc = mSecureCoreDevice.SKF_EnumApplication(appNames);
				if (ResultCode.SAR_OK.value() != rc.value()) {
					res.put("errorCode", "" + rc.value());
					res.put("errorInfo", "枚举设备失败");
					return res;
				}
			} catch (Exception e) {
				e.printStackTrace();
				String errorInfo = "安全模块枚举设备出错" + e.getMessage();
				res.put("errorCode", "100301");
				res.put("errorInfo", errorInfo);
				return res;
			}
			boolean bAppExists = false;
			for (String appNameS : appNames) {
				if (appNameS.equals(appName)) {
					bAppExists = true;
				}
			}
			if (!bAppExists) {
				try {

					mApp = mSecureCoreDevice.SKF_CreateApplication(appName, ek, "123456");
					if (mApp == null) {
						res.put("errorCode", "100502");
						res.put("errorInfo", "失败");
						return res;
					}
				} catch (Exception e) {
					e.printStackTrace();
					String errorStr = "失败" + e.getMessage();
					res.put("errorCode", "100503");
					res.put("errorInfo", errorStr);
					return res;
				}
			} else {
				try {
					mApp = mSecureCoreDevice.SKF_OpenApplication(appName);
					if (mApp == null) {
						res.put("errorCode", "100602");
						res.put("errorInfo", "失败");
						return res;
					}
				} catch (Exception e) {
					e.printStackTrace();
					String errorStr = "失败" + e.getMessage();
					res.put("errorCode", "100603");
					res.put("errorInfo", errorStr);
					return res;
				}
			}

			List<String> containerNames = new ArrayList<String>();
			try {
				rc = mApp.SKF_EnumContainer(containerNames);
				if (ResultCode.SAR_OK.value() != rc.value()) {
					String errorStr = "安全模块枚举容器出错: " + rc.toString();
					res.put("errorCode", "" + rc.value());
					res.put("errorInfo", errorStr);
					return res;
				}
			} catch (Exception e) {
				e.printStackTrace();
				String errorInfo = "安全模块枚举容器异常" + e.getMessage();
				res.put("errorCode", "101001");
				res.put("errorInfo", errorInfo);
				return res;
			}
			boolean bCreateContainer = true;
			for (String containerName : containerNames) {
				if (containerName.equals(maxIndex)) {
					bCreateContainer = false;
				}
			}
			if (bCreateContainer) {
				try {
					mContainer = mApp.SKF_CreateContainer(maxIndex);
					if (mContainer == null) {
						res.put("errorCode", "100802");
						res.put("errorInfo", "失败");
						return res;
					}
				} catch (Exception e) {
					String errorStr = e.getMessage();
					res.put("errorCode", "100803");
					res.put("errorInfo", errorStr);
					return res;
				}
			} else {
				try {
					mContainer = mApp.SKF_OpenContainer(maxIndex);
					if (mContainer == null) {
						res.put("errorCode", "100805");
						res.put("errorInfo", "失败");
						return res;
					}
				} catch (Exception e) {
					e.printStackTrace();
					res.put("errorCode", "100806");
					res.put("errorInfo", "安全模块打开容器出错:");
					return res;
				}

			}
			// The export fills this blob as a side effect, and its X.509 form is what becomes
			// publicKeyX509.
			RSAPublicKeyBlob rsaPublicKeyBlob = new RSAPublicKeyBlob();
			byte[] customExportPublicKey = null;
			try {
				customExportPublicKey = mContainer.SKF_ExportRSAPublicKey(true, rsaPublicKeyBlob);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null == customExportPublicKey||customExportPublicKey.length==0) {
				// no key pair in the container yet: generate one
				try {
					RSAPublicKeyBlob rsaPublicKeyBlob1 = new RSAPublicKeyBlob();
					List<ServerInfo> serverAddresses = new LinkedList<ServerInfo>();
					serverAddresses.add(new ServerInfo(ip, port));
					// Same generation contract as the ECC path: a one-entry server list from the
					// static ip and port, and a non-OK result returns the module's numeric code.
					ResultCode ekRc = mContainer.SKF_GenRSAKeyPair(ek, Algorithm.SGD_SM2_1, appAuthInfo, secrets,
							serverAddresses, rsaPublicKeyBlob1);
					if (ekRc.value() != ResultCode.SAR_OK.value()) {
						res.put("errorCode", "" + ekRc.value());
						res.put("errorInfo", "安全模块生成密钥对出错");
						return res;
					}
				} catch (Exception e) {
					e.printStackTrace();
					String errorInfo = "安全模块出错生成密钥对出错" + e.getMessage();
					res.put("errorCode", "100809");
					res.put("errorInfo", errorInfo);
					return res;
				}
			} else {
				res.put("publicKey", HexUtil.toHexString(customExportPublicKey));
				// The X.509 encoding from the blob is Base64-encoded, alongside the hex of the raw
				// exported key.
				res.put("publicKeyX509", Base64Code.Encode(rsaPublicKeyBlob.getPublicX509()));
				res.put("errorCode", "0");
				res.put("errorInfo", "成功");
				return res;
			}
			RSAPublicKeyBlob rsaPublicKeyBlob1 = new RSAPublicKeyBlob();
			try {
				// The second export refills the original rsaPublicKeyBlob, so publicKeyX509
				// reflects the newly generated key.
				byte[] publicKeyBytes = mContainer.SKF_ExportRSAPublicKey(true, rsaPublicKeyBlob);
				String publicKeyHex = HexUtil.toHexString(publicKeyBytes);
				res.put("publicKeyX509", Base64Code.Encode(rsaPublicKeyBlob.getPublicX509()));
				res.put("publicKey", publicKeyHex);
				res.put("errorCode", "0");
				res.put("errorInfo", "成功");
				return res;
			} catch (Exception e) {
				e.printStackTrace();
				String errorInfo = "安全模块导出公钥出错: " + e.getMessage();
				res.put("errorCode", "101301");
				res.put("errorInfo", errorInfo);
				return res;
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Signs sourceData, exports the matching certificate and posts both to getP7Sign, returning
	 * the first non-"0" map on the way. Exceptions are rethrown unchecked.
	 */
	public Map<String, String> getSignValueP7(Activity context, String appName, String ip, int port, String eid,
			String machineCode, String maxIndex, String unit, String sourceData) {
		try {
			this.ip = ip;
			this.port = port;

			// As passed, signText sees eid as the application, maxIndex as the container,
			// machineCode as the PIN and unit as the sign method.
			Map<String, String> retMap = signText(context, eid, maxIndex, machineCode, sourceData, unit);
			if (!retMap.get("errorCode").equals("0")) {
				return retMap;
			}
			String signValue = retMap.get("signValue");
			// The certificate comes from the same application and container that signed. The
			// overload taking a Context and three Strings is chosen, and the "1" PIN argument is
			// ignored there.
			retMap = exportCert(context, eid, maxIndex, "1");

			if (!retMap.get("errorCode").equals("0")) {
				return retMap;
			}
			String signCert = retMap.get("cert");
			JSONObject appDataJsonObject = new JSONObject();
			JSONObject messageHeaderJsonObject = new JSONObject();
			JSONObject messageContentJsonObject = new JSONObject();

			// The literal "signType" is glued to unit with no separator. For unit "3", the sixth
			// comma field becomes "signType3".
			messageContentJsonObject.put("signappData", appName + "," + ip + "," + port + "," + eid + "," + machineCode
					+ "," + maxIndex + "," + "signType" + unit + "," + sourceData);
			messageContentJsonObject.put("signCert", signCert);
			messageContentJsonObject.put("signValue", signValue);
			messageContentJsonObject.put("orgText", sourceData);

			appDataJsonObject.put("message_header", messageHeaderJsonObject);
			appDataJsonObject.put("message_content", messageContentJsonObject);
			// appName is what getP7Sign receives as its base URL, so the post goes to appName
			// followed by the getP7Sign action path.
			return getP7Sign(appName, appDataJsonObject.toString());
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * RSA counterpart of getSignValueP7 with the same argument mapping, using signTextRSA and
	 * exportCertRSA and adding algorithm "0" to the request.
	 */
	public Map<String, String> getSignValueP7RSA(Activity context, String appName, String ip, int port, String eid,
			String machineCode, String maxIndex, String unit, String sourceData) {
		try {
			this.ip = ip;
			this.port = port;

			Map<String, String> retMap = signTextRSA(context, eid, maxIndex, machineCode, sourceData, unit);
			if (!retMap.get("errorCode").equals("0"))
				return retMap;
			String signValue = retMap.get("signValue");
			retMap = exportCertRSA(context, eid, maxIndex, "1");
			if (!retMap.get("errorCode").equals("0"))
				return retMap;
			String signCert = retMap.get("cert");
			JSONObject appDataJsonObject = new JSONObject();
			JSONObject messageHeaderJsonObject = new JSONObject();
			JSONObject messageContentJsonObject = new JSONObject();

			messageContentJsonObject.put("signappData", appName + "," + ip + "," + port + "," + eid + "," + machineCode
					+ "," + maxIndex + "," + "signType" + unit + "," + sourceData);
			messageContentJsonObject.put("algorithm", "0");

			messageContentJsonObject.put("signCert", signCert);
			messageContentJsonObject.put("signValue", signValue);
			messageContentJsonObject.put("orgText", sourceData);

			appDataJsonObject.put("message_header", messageHeaderJsonObject);
			appDataJsonObject.put("message_content", messageContentJsonObject);
			return getP7Sign(appName, appDataJsonObject.toString());
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Sets the static server address. As passed, eid is the application, machineCode is the
	 * container and appName is the Base64 certificate that gets imported.
	 */
	public Map<String, String> importCertSign(Activity context, String appName, String ip, int port, String eid,
			String machineCode) {
		this.ip = ip;
		this.port = port;
		return importCertSignPro(context, eid, machineCode, appName);
	}


    /**
     * Non-RSA entry: imports signCert through SKF_ImportCertificate.
     */
    Map<String, String> importCertSignPro(Context context, String appName, String container, String signCert) {
        return importCertSignPro(context, appName, container, signCert, false);
    }

    /**
     * RSA counterpart of importCertSignPro: the same steps and error codes, importing the Base64
     * certificate as the RSA signing certificate of the named application and container.
     */
    Map<String, String> importCertSignProRSA(Context context, String appName, String container, String signCert) {
        return importCertSignPro(context, appName, container, signCert, true);
    }

    /**
     * The only synchronized method here. Two calls to it cannot interleave on the shared static
     * handles, but other methods can still change them at the same time.
     */
    private static synchronized Map<String, String> importCertSignPro(Context context, String appName, String container,
            String signCert, boolean rsa) {
        String errorCode = "";
        String errorInfo = "";

        Map<String, String> resultMap = new HashMap<String, String>();
        // Clearing the handles first stops the finally block from closing handles left over from
        // an earlier operation when this call fails before opening its own.
        mApp = null;
        mContainer = null;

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

            // certByte starts empty so the variable is definitely assigned. A decoding failure
            // returns 101602 before any import is attempted.
            byte[] certByte = new byte[0];
            try {
                // Spaces are turned back into '+', so Base64 text whose '+' characters became
                // spaces, as form URL decoding does, still decodes.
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
                // The rsa flag is the only difference between the two import paths. Both pass
                // `true` as the first argument.
                ResultCode resultCode = rsa ? mContainer.SKF_ImportRSACertificate(true, certByte)
                        : mContainer.SKF_ImportCertificate(true, certByte);
                if (resultCode.value() != ResultCode.SAR_OK.value()) {
                    // Here errorCode is the ResultCode's string form, not value(), so its text
                    // depends on how ResultCode prints.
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
            // Unexpected exceptions share code 101603 with a thrown import call.
            e.printStackTrace();
            errorCode = "101603";
            errorInfo = "安全模块导入证书异常" + e.getMessage();
            resultMap.put("errorCode", errorCode);
            resultMap.put("errorInfo", errorInfo);
            return resultMap;
        } finally {
            try {
                // The handles are static fields shared by every call and instance. They are reset
                // at the start of a call, so only the handles this call opened are closed.
                if (mContainer != null) {
                    mContainer.SKF_CloseContainer();
                }
            } catch (Exception e) {
                // The map returned by an early return is the same object this block edits. A
                // failed close therefore replaces the returned errorCode with 100007 (or 100008
                // for the application), and the caller sees the close error.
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

            try {
                if (mSecureCoreDevice != null) {
                    mSecureCoreDevice.SKF_DisconnectDev();
                }
            } catch (Exception ignored) {
            }
        }

        // Reached only when every step succeeded. These puts come after the finally block, so they
        // replace any close error written there.
        errorCode = "0";
        errorInfo = "导入证书成功";
        resultMap.put("errorCode", errorCode);
        resultMap.put("errorInfo", errorInfo);
        return resultMap;
    }

	/**
	 * Sets the static server address. As passed, certChain is the application, signDataBase64 is
	 * the container and pin is the Base64 certificate imported through the RSA path.
	 */
	public Map<String, String> importCertSignRSA(Activity activity, String pin,
			String ip, int serverPort, String certChain,
			String signDataBase64) {
		CAplug.ip = ip;
		port = serverPort;
		return importCertSignProRSA(activity, certChain, signDataBase64, pin);
	}

	// Opens the device, application and container, signs the data with the given PIN, and
	// closes everything again.
	Map<String, String> signText(Context mContext, String applicationName,
			String containerName, String pinCode, String signData,
			String signMethod) {
		// signValue stays null on every failure path. It is only set from the signature blob once
		// the module reports SAR_OK.
		Map<String, String> resultMap = new HashMap<String, String>();
		String s = "";
		String signValue = null;
		// Clearing the shared handles keeps the finally block from closing handles opened by a
		// different call.
		mApp = null;
		mContainer = null;
		try {
			try {
				try {
					CAplug.mSecureCoreDevice = SecureCoreDevice.getInstance();
				} catch (Exception e) {
					s = "安全模块初始化异常" + e.getMessage();
					resultMap.put("errorCode", "100102");
					resultMap.put("errorInfo", s);
					return resultMap;
				}
				try {
					List<ServerInfo> serverInfoList = new ArrayList<ServerInfo>();
					ServerInfo defaultServerInfo = new ServerInfo();
					defaultServerInfo.setIP(CAplug.ip);
					defaultServerInfo.setPort(CAplug.port);
					serverInfoList.add(defaultServerInfo);
					mSecureCoreDevice.setServerAuthInfo(appAuthInfo, secrets,
							serverInfoList);
				} catch (Exception e) {
					s = "安全模块加载协作端IP异常" + e.getMessage();
					resultMap.put("errorCode", "100103");
					resultMap.put("errorInfo", s);
					return resultMap;
				}
				try {
					mSecureCoreDevice.Initialize(mContext);
				} catch (Exception e) {
					s = "安全模块初始化出错" + e.getMessage();
					resultMap.put("errorCode", "100104");
					resultMap.put("errorInfo", s);
					return resultMap;
				}
				try {
					// 获取Application对象
					mApp = mSecureCoreDevice
							.SKF_OpenApplication(applicationName);
					if (mApp == null) {
						resultMap.put("errorCode", "100602");
						resultMap.put("errorInfo", "失败");
						return resultMap;
					}
				} catch (Exception e) {
					s = "失败" + e.getMessage();
					resultMap.put("errorCode", "100603");
					resultMap.put("errorInfo", s);
					return resultMap;
				}
				// Only SecureCoreException is caught here. Other exceptions from opening the
				// container reach the outer catch and return 10011.
				try {
					// 获取Contaner对象
					mContainer = mApp
							.SKF_OpenContainer(containerName);
				} catch (SecureCoreException e) {
					s = "安全模块打开容器出错: " + e.getError();
					resultMap.put("errorCode", "100806");
					resultMap.put("errorInfo", s);
					return resultMap;
				}
				if (mContainer == null) {
					resultMap.put("errorCode", "100805");
					resultMap.put("errorInfo", "失败");
					return resultMap;
				}
				
				// 导出公钥
				try {
					// The exported key is discarded. The call acts as a check, and if it throws,
					// signing is not attempted and 101301 is returned.
					mContainer.SKF_ExportPublicKey(true);
				} catch (Exception e) {
					e.printStackTrace();
					s = "安全模块导出公钥出错: " + e.getMessage();
					resultMap.put("errorCode", "101301");
					resultMap.put("errorInfo", s);
					return resultMap;
				}

				// 签名
				try {
					ECCSignatureBlob signatureBlob = new ECCSignatureBlob();
					// A null signMethod throws inside this try and returns 101502. Only exact
					// strings match, so " 3" or "03" fall to the default hash-then-sign branch.
					if (signMethod.equals("10")
							|| signMethod.equals("11")
							|| signMethod.equals("12")) {
						System.out.println("签名类型为10========= ");
						// For 10, 11 and 12, signData must be Base64. The decoded bytes are then
						// hashed and signed by the module.
						byte inDatahash[] = Base64Code.Decoder(signData);
						rc = mContainer.SKF_ECCHashAndSignData(
								pinCode,
								inDatahash, signatureBlob);
					} else if (signMethod.equals("3")) { // 文本
						// Text mode signs the string's bytes in the platform default charset
						// without a separate hash step.
						byte[] plainData = signData.getBytes();
						rc = mContainer.SKF_ECCSignData(pinCode,
								plainData, signatureBlob);
					} else if (signMethod.equals("13")) { // 摘要值签名
						// Mode 13 signs Base64-decoded bytes as given, so the caller supplies an
						// already computed digest.
						byte[] plainData = Base64Code.Decoder(signData);
						rc = mContainer.SKF_ECCSignData(pinCode,
								plainData, signatureBlob);
					} else {// ECC是先HASH再签名
						// Any other signMethod, including an empty string, hashes the raw text
						// bytes and signs the result.
						byte[] plainData = signData.getBytes();
						rc = mContainer.SKF_ECCHashAndSignData(
								pinCode, plainData, signatureBlob);
					}
					if (rc.value() != ResultCode.SAR_OK.value()) {
						s = "安全模块签名出错" + rc.toString();
						resultMap.put("errorCode", rc.value() + "");
						resultMap.put("errorInfo", s);
						return resultMap;
					} else {
						// The signature is returned in whatever string form the blob's toString
						// produces.
						signValue = signatureBlob.toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
					s = "安全模块签名异常" + e.getMessage();
					resultMap.put("errorCode", "101502");
					resultMap.put("errorInfo", s);
					return resultMap;
				}
			} catch (Exception e) {
				// Catches what the step-specific handlers do not, for example a
				// non-SecureCoreException from opening the container, and reports 10011.
				e.printStackTrace();

				s = "安全模块出错" + e.getMessage();
				resultMap.put("errorCode", "10011");
				resultMap.put("errorInfo", s);
				return resultMap;
			}
		} finally {
			// As in importCertSignPro, close failures write into the map already chosen for an
			// early return, so an earlier error code can be replaced by 100007 or 100008.
			try {
				if (mContainer != null) {
					mContainer.SKF_CloseContainer();
				}
			} catch (Exception e) {
				s = "安全模块关闭容器异常" + e.getMessage();
				resultMap.put("errorCode", "100007");
				resultMap.put("errorInfo", s);
				e.printStackTrace();
			}

			try {
				if (mApp != null) {
					mApp.SKF_CloseApplication();
				}
			} catch (Exception e) {
				s = "安全模块关闭应用异常" + e.getMessage();
				resultMap.put("errorCode", "100008");
				resultMap.put("errorInfo", s);
				e.printStackTrace();
			}

			try {
				if (mSecureCoreDevice != null) {
					mSecureCoreDevice.SKF_DisconnectDev();
				}
			} catch (Exception e) {
			}
		}
		// On success the result is written after the cleanup, so it replaces any close error.
		resultMap.put("errorCode", "0");
		resultMap.put("errorInfo", "成功");
		resultMap.put("signValue", signValue);
		return resultMap;
	}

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
        // signValue is read only after a successful signature. Failure paths return before it is
        // set.
        String signValue = null;
        Map<String ,String> result =  new HashMap<String ,String>();
        try {
            // The do-while(false) is a single-pass block: every failure leaves by returning, so
            // the loop never repeats.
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
                // The exported key is not used further. A throwing export stops the method with
                // 101301 before any signature is attempted.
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
                // A null signType or data throws inside this try and is reported as 101502.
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
                // Reached only when rc is SAR_OK, so a signature is returned only after the module
                // accepts it.
                signValue = rSignatureBlob.toString();
            } while (false);
        } catch (Exception e1) {
            e1.printStackTrace();
            String erroInfo = "安全模块出错" + e1.getMessage();
            result.put("errorCode", "10011");
            result.put("errorInfo", erroInfo);
            return result;
        } finally {
            // Close failures overwrite errorCode in the map that any earlier return already handed
            // back. On the success path the puts after this block win instead.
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

    /**
     * @description 生成P10请求
     * @param activity      调用activity 上下文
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
    public Map<String, String> getP10(Activity activity, String CAserverIP, String ip, int port, String appName, String containerName, String certId,
                           String personalName, String strC, String strS, String strL, String strE, String certType,String pinCode)
    {

        // The ip and port arguments become the static server address for every following device
        // call.
        this.ip = ip;
        this.port = port;

        // As passed, containerName fills getPublicKey's ek and certId its maxIndex, so the key
        // container is named by certId. A new application or key pair is created when missing.
        Map<String ,String> result =  getPublicKey(activity, appName, containerName, certId);
        if (!result.get("errorCode").equals("0")) {
            return result;
        }
        String publicKey =  result.get("publicKey");
        // 公钥加签
        JSONObject message = new JSONObject();
        JSONObject message_header = new JSONObject();
        JSONObject message_content = new JSONObject();
        // JSON building can only fail with JSONException. It is rethrown unchecked so this public
        // method needs no throws clause.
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
            // The first request sends publicKey and the identity fields, and the server answers
            // with orgText to be signed.
            result = getP10Body(CAserverIP,message.toString());
            if (!result.get("errorCode").equals("0")) {
                return result;
            }

            String random = result.get("orgText");
            // As passed, certId is the container, containerName is the PIN and pinCode is the sign
            // method. A pinCode of "3" signs orgText's text bytes and "13" treats it as Base64.
            result = signText(activity, appName, certId, containerName, random, pinCode);
            if (!result.get("errorCode").equals("0")) {
                return result;
            }

            String signValue = result.get("signValue");



            message_content.put("signValue", signValue);
            // Twelve comma-joined fields in a fixed order. For example, c, i, 443, a, n, d, p, m,
            // s, l, e, t give "c,i,443,a,n,d,p,m,s,l,e,t".
            String p10appData = CAserverIP + "," + ip + "," + port + "," + appName + "," + containerName + "," + certId + ","+pinCode+"," + personalName + ","
                    + strS + "," + strL + "," + strE + "," + certType;
            message_content.put("p10appData", p10appData);
            message.put("message_content", message_content);
            // The final request reuses message_content with signValue and p10appData added, and
            // the two-String getP10 overload returns certP10 or the server's error code.
            return getP10(CAserverIP,message.toString());
        }
        catch (JSONException e)
        {
            throw sneakyThrow(e);
        }

    }
    /**
     * Sets the static server address, then calls the Context-typed overload. The int parameter
     * keeps these two overloads apart, and nPinCode reaches a parameter that is never read.
     */
    public Map<String, String> exportCert(Activity activity, String ip, int port, String appName, String containerName,String nPinCode)
    {

        this.ip = ip;
        this.port = port;
        return exportCert(activity,appName,containerName,nPinCode);
    }
    /**
     * RSA counterpart: sets the server address, then exports through SKF_ExportRSACertificate.
     */
    public Map<String, String> exportCertRSA(Activity activity, String ip, int port, String appName, String containerName,String nPinCode)
    {
        this.ip = ip;
        this.port = port;
        return exportCertRSA(activity,appName,containerName,nPinCode);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked at run time, so the original Throwable is
        // thrown as-is. Callers write `throw sneakyThrow(x)` so the compiler sees the path end,
        // although this method never returns.
        throw (T) thrown;
    }
}
