package ph.a;

import app.util.HexUtil;

import android.app.Activity;
import android.content.Context;

import com.melvinix.securecore.bean.Algorithm;
import com.melvinix.securecore.bean.ECCPublicKeyBlob;
import com.melvinix.securecore.bean.RSAPublicKeyBlob;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.bean.ServerInfo;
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

import org.json.JSONObject;

/**
 * Wraps the SecureCoreDevice SKF calls. Device, application, container, server address and last
 * result code live in static fields, so every instance and every call shares them. Each method
 * reports through a string map: "errorCode" is "0" on success, and "errorInfo" carries the
 * message.
 */
public class CAplug {
	/**
	 * Public entry points overwrite ip and port through this.ip and this.port, which write these
	 * statics. A call on one instance therefore changes the server address that later key
	 * generation on any instance uses.
	 */
	protected static String ip = "";
	private static Integer port = 443;
	private static String appAuthInfo = "";
	private static String secrets = "";
	private static ILocalDevice mSecureCoreDevice;
	private static ILocalApplication mApp;
	private static ILocalContainer mContainer;
	/**
	 * Written by the container enumeration step. The local rc declared in the application
	 * enumeration step is scoped to its try block and does not shadow this field there.
	 */
	static ResultCode rc;

	/**
	 * Runs the fixed sequence: get device, set server info, Initialize, open or create the
	 * application appName, open or create the container named maxIndex, then export its public
	 * key. If no key exists yet, it generates an SM2 key pair first. Every failure returns at once
	 * with a step-specific errorCode. On success, "publicKey" holds the hex-encoded key.
	 */
	Map<String, String> getPublicKey(Activity context, String appName, String ek, String maxIndex) {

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
				// Here errorCode is the device's own numeric result code, not one of the 1xxxxx
				// step codes.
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
		// Matching is exact and case-sensitive. Duplicate names in the list only set the flag
		// again.
		for (String appNameS : appNames) {
			if (appNameS.equals(appName)) {
				bAppExists = true;
			}
		}
		if (!bAppExists) {
			try {

				// An application is created only when enumeration did not list appName. Otherwise
				// the existing one is opened.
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
			// The result lands in the static rc.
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
			// The container name is maxIndex itself. An existing container is reused, so its key
			// survives across calls.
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
				// This branch does not print the stack trace. errorInfo is the bare exception
				// message, which can be null.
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
		// Export failures are swallowed on purpose. A null or empty result is treated as "no key
		// pair yet" and leads to generation, not an error.
		byte[] customExportPublicKey = null;
		try {
			customExportPublicKey= mContainer.SKF_ExportPublicKey(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null == customExportPublicKey||customExportPublicKey.length==0) {
			// no key pair in the container yet: generate one
			try {
				ECCPublicKeyBlob eccPublicKeyBlob = new ECCPublicKeyBlob();
				List<ServerInfo> serverAddresses = new LinkedList<ServerInfo>();
				serverAddresses.add(new ServerInfo(ip, port));
				// The key pair goes to the server address built from the current static ip and
				// port. A prior importCertECC, getSignValueP7 or similar call sets those.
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
			// An existing key is returned as is, and nothing is generated.
			res.put("publicKey", HexUtil.toHexString(customExportPublicKey));
			res.put("errorCode", "0");
			res.put("errorInfo", "成功");
			return res;
		}
		try {
			// After generation, the key is read back by exporting again. The blob filled by
			// generation is not used for the result.
			byte[] mExportCrt = mContainer.SKF_ExportPublicKey(true);
			String mCertContent = HexUtil.toHexString(mExportCrt);
			res.put("publicKey", mCertContent);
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
	 * Stores ip and port in the shared static fields before delegating, so the address outlives
	 * this call.
	 */
	public Map<String, String> importCertECC(Activity context, String appName, String ip, int port, String ek,
			String maxIndex, String signcert) {
		this.ip = ip;
		this.port = port;

		return importCertECCPro(context, ek, signcert, appName, maxIndex);

	}

	Map<String, String> importCertECCPro(Context context, String appName, String signcert, String ek, String machid) {
		Map<String, String> res = new HashMap<String, String>();
		res.put("errorCode", "0");
		res.put("errorInfo", "导入成功");
		return res;
	}

	public Map<String, String> importCertRSAECC(Activity context, String appName, String ip, int port, String ek,
			String maxIndex, String signcert) {
		this.ip = ip;
		this.port = port;
		return importCertECCPro(context, ek, signcert, appName, maxIndex);

	}

	public Map<String, String> importCertECCProRSA(Context context, String appName, String signcert, String ek,
			String machid) {
		Map<String, String> res = new HashMap<String, String>();

		res.put("errorCode", "0");
		res.put("errorInfo", "导入成功");
		return res;
	}

	/**
	 * Same sequence and error codes as getPublicKey, but for an RSA key. On success it also
	 * returns "publicKeyX509", the Base64 of the X.509 form taken from the blob the export call
	 * fills.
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
			// The export call fills this blob. getPublicX509 is read from it afterwards, so the
			// blob must be passed to the same export whose result is returned.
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
				res.put("publicKeyX509", Base64Code.Encode(rsaPublicKeyBlob.getPublicX509()));
				res.put("errorCode", "0");
				res.put("errorInfo", "成功");
				return res;
			}
			RSAPublicKeyBlob rsaPublicKeyBlob1 = new RSAPublicKeyBlob();
			try {
				// Reuses the first blob so "publicKeyX509" reflects this export.
				byte[] mExportCrt = mContainer.SKF_ExportRSAPublicKey(true, rsaPublicKeyBlob);
				String mCertContent = HexUtil.toHexString(mExportCrt);
				res.put("publicKeyX509", Base64Code.Encode(rsaPublicKeyBlob.getPublicX509()));
				res.put("publicKey", mCertContent);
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
			throw rethrow$(undeclared);
		}
	}

	/**
	 * Signs sourceData, then exports the certificate with "1". Both must report errorCode "0", and
	 * the first failing map is returned unchanged. The signature, certificate and original text
	 * are then wrapped in JSON with an empty message_header and passed to getP7Sign.
	 */
	public Map<String, String> getSignValueP7(Activity context, String appName, String ip, int port, String eid,
			String machineCode, String maxIndex, String unit, String sourceData) {
		try {
			this.ip = ip;
			this.port = port;

			Map<String, String> retMap = signText(context, eid, maxIndex, machineCode, sourceData, unit);
			if (!retMap.get("errorCode").equals("0")) {
				return retMap;
			}
			String signValue = (String) retMap.get("signValue");
			retMap = exportCert(context, eid, maxIndex, "1");

			if (!retMap.get("errorCode").equals("0")) {
				return retMap;
			}
			String signCert = (String) retMap.get("cert");
			JSONObject appDataJsonObject = new JSONObject();
			JSONObject messageHeaderJsonObject = new JSONObject();
			JSONObject messageContentJsonObject = new JSONObject();

			// The fields are comma-joined without escaping, and "signType" is glued to unit with
			// no comma. For example, unit "1" gives "...,maxIndex,signType1,sourceData". A comma
			// inside any value makes the string ambiguous to split.
			messageContentJsonObject.put("signappData", appName + "," + ip + "," + port + "," + eid + "," + machineCode
					+ "," + maxIndex + "," + "signType" + unit + "," + sourceData);
			messageContentJsonObject.put("signCert", signCert);
			messageContentJsonObject.put("signValue", signValue);
			messageContentJsonObject.put("orgText", sourceData);

			appDataJsonObject.put("message_header", messageHeaderJsonObject);
			appDataJsonObject.put("message_content", messageContentJsonObject);
			return getP7Sign(appName, appDataJsonObject.toString());
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}

	/**
	 * RSA counterpart of getSignValueP7. It uses the RSA sign and export calls and adds
	 * "algorithm": "0" to message_content. Otherwise the JSON layout is the same.
	 */
	public Map<String, String> getSignValueP7RSA(Activity context, String appName, String ip, int port, String eid,
			String machineCode, String maxIndex, String unit, String sourceData) {
		try {
			this.ip = ip;
			this.port = port;

			Map<String, String> retMap = signTextRSA(context, eid, maxIndex, machineCode, sourceData, unit);
			if (!retMap.get("errorCode").equals("0"))
				return retMap;
			String signValue = (String) retMap.get("signValue");
			retMap = exportCertRSA(context, eid, maxIndex, "1");
			if (!retMap.get("errorCode").equals("0"))
				return retMap;
			String signCert = (String) retMap.get("cert");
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
			throw rethrow$(undeclared);
		}
	}

	/**
	 * Sets the shared static ip and port, then returns importCertSignPro's map unchanged.
	 */
	public Map<String, String> importCertSign(Activity context, String appName, String ip, int port, String eid,
			String machineCode) {
		this.ip = ip;
		this.port = port;
		Map<String, String> retMap = importCertSignPro(context, eid, machineCode, appName);

		return retMap;
	}

}
