package ph.a;

import android.app.Activity;
import android.content.Context;
import com.melvinix.securecore.bean.ECCSignatureBlob;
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

// Signing helper around the secure-core device: opens the device, application and container,
// signs the data with the given key pair, and closes everything again.
public class CAplug {

	/**
	 * The handles are static, so the finally block in signText closes whatever they hold when it
	 * runs.
	 */
	private static ILocalDevice mSecureCoreDevice;
	private static ILocalApplication mApp;
	private static ILocalContainer mContainer;

	protected static String ip = "";
	private static Integer port = 443;
	private static String appAuthInfo = "";
	private static String secrets = "";
	
	static ResultCode rc;

	public Map<String, String> importCertSignRSA(Activity activity, String pin,
			String ip, int serverPort, String certChain,
			String signDataBase64) {
		// These statics are shared by every instance, so the address and port set here apply to
		// all later signText calls until the next import.
		CAplug.ip = ip;
		port = serverPort;
		return importCertSignProRSA(activity, certChain, signDataBase64, pin);
	}
	
	
	
	Map<String, String> signText(Context mContext, String applicationName,
			String containerName, String keyPairName, String signData,
			String signMethod) {
		Map<String, String> resultMap = new HashMap<String, String>();
		String s = "";
		String signValue = null;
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
					// Only one server entry is registered, built from the static ip and port.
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
					// The exported key is not used; a failure to export still stops the signing
					// with 101301.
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
					ECCSignatureBlob ECCSignatureBlob = new ECCSignatureBlob();
					// Methods 10, 11 and 12 expect Base64 input and hash the decoded bytes before
					// signing. A null signMethod throws here and is reported as 101502.
					if (signMethod.equals("10")
							|| signMethod.equals("11")
							|| signMethod.equals("12")) {
						System.out.println("签名类型为10========= ");
						byte inDatahash[] = Base64Code.Decoder(signData);
						rc = mContainer.SKF_ECCHashAndSignData(
								keyPairName,
								inDatahash, ECCSignatureBlob);
					} else if (signMethod.equals("3")) { // 文本
						// Method 3 signs the string's bytes in the platform default charset,
						// without hashing.
						byte[] plainData = signData.getBytes();
						rc = mContainer.SKF_ECCSignData(keyPairName,
								plainData, ECCSignatureBlob);
					} else if (signMethod.equals("13")) { // 摘要值签名
						// Method 13 signs the decoded bytes directly, so the input must already be
						// a digest.
						byte[] plainData = Base64Code.Decoder(signData);
						rc = mContainer.SKF_ECCSignData(keyPairName,
								plainData, ECCSignatureBlob);
					} else {// ECC是先HASH再签名
						byte[] plainData = signData.getBytes();
						rc = mContainer.SKF_ECCHashAndSignData(
								keyPairName, plainData, ECCSignatureBlob);
					}
					if (rc.value() != ResultCode.SAR_OK.value()) {
						s = "安全模块签名出错" + rc.toString();
						// The error code is the device result code as a decimal string.
						resultMap.put("errorCode", rc.value() + "");
						resultMap.put("errorInfo", s);
						return resultMap;
					} else {
						signValue = ECCSignatureBlob.toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
					s = "安全模块签名异常" + e.getMessage();
					resultMap.put("errorCode", "101502");
					resultMap.put("errorInfo", s);
					return resultMap;
				}
			} catch (Exception e) {
				e.printStackTrace();

				s = "安全模块出错" + e.getMessage();
				resultMap.put("errorCode", "10011");
				resultMap.put("errorInfo", s);
				return resultMap;
			}
		} finally {
			// Handles close in the reverse order of opening. The returned map is the same object,
			// so a close failure overwrites an error already stored in it.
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

			// Disconnect failures are ignored and never reach the result.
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

}
