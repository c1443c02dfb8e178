package com.melvinix.securecore.utils;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.melvinix.securecore.bean.HttpCode;
import com.melvinix.securecore.bean.Message;
import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.bean.ServerInfo;
import com.melvinix.securecore.bean.returnData;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM2;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;

public class ApplicationAndContainerUtils {
    int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 999;
    /**
     * Shared instance that AuthPIN uses to parse replies; sendMessageToServerInfo creates its own.
     */
    Gson gson = new Gson();

    /**
     * Description 应用命名规范验证
     * 可以为中文、英文、数字和特殊字符{._-}，长度1到64
     * @return boolean
     */
    public boolean parseApplicationName(String Applicationname) {
        //中文，英文，数字，_-.匹配范围
        String regex = "[a-zA-Z0-9_\\.\\-\\u4e00-\\u9fa5]{1,64}";
        // matches() requires the whole name to fit. "", any name with a space, and a 65-character
        // name all return false. A null name throws NullPointerException.
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(Applicationname);
        return matcher.matches();

    }

    /**
     * 容器命名规范验证
     * 可以为中文、英文、数字和特殊字符{._-}，长度1到64
     * @param Containername
     * @return
     */
    public boolean parseContainerName(String Containername) {
        //中文，英文，数字，_-.匹配范围
        String regex = "[a-zA-Z0-9_\\.\\-\\u4e00-\\u9fa5]{1,64}";
        // Same rule as parseApplicationName; the pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(Containername);
        return matcher.matches();
    }

    public boolean parsePINFarmat(String PIN) {
        // Accepts 1 to 32 ASCII letters or digits. For example, "abc123" passes, while "12 34" and
        // "pin#" fail.
        String regex = "[0-9a-zA-Z]{1,32}";
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(PIN);
        return matcher.matches();
    }

    /**
     * 向服务端IP和端口发送消息
     *
     * @param serverInfo
     * @param message
     * @return
     */
    public String sendMessageToServerInfo(ServerInfo serverInfo, Message message) {
        String iP = serverInfo.getIP();
        String port = String.valueOf(serverInfo.getPort());

        // Host and port are joined by a colon between the prefix from HttpCode.getHttp() and the
        // path from HttpCode.getHttpURL().
        String _Url = HttpCode.getHttp() + iP + ":" + port + HttpCode.getHttpURL();
        PHlog.d("ILocalContainerimp", "sendMessageToServerInfo: ：" + _Url);
        Gson gson = new Gson();
        String messagestr = gson.toJson(message);
        // The JSON is form-encoded by building a one-field okhttp FormBody and taking its encoded
        // value, giving a body of JsonString=<url-encoded JSON>. okhttp only encodes here; the
        // request itself is sent through HttpURLConnection.
        messagestr = "JsonString" + "=" + new FormBody.Builder().add("JsonString", messagestr).build().encodedValue(0);
        PHlog.d("ILocalContainerimp", "message: ：" + messagestr);
        String result = "";
        PrintWriter pw = null;
        BufferedReader in = null;
        HttpURLConnection urlConn = null;

        try {
            URL url = new URL(_Url);
            urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setRequestProperty("accept", "*/*");
            urlConn.setRequestProperty("connection", "close");

            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setConnectTimeout(60 * 1000);
            urlConn.setReadTimeout(60 * 1000);
            // A chunk length of 0 selects the default chunk size, so the body is sent chunked with
            // no Content-Length header.
            urlConn.setChunkedStreamingMode(0);
            pw = new PrintWriter(urlConn.getOutputStream());
            pw.print(messagestr);

            pw.flush();

            in = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "utf-8"));
            String line;
            // Lines are joined with no separator, so line breaks in the reply are dropped.
            while ((line = in.readLine()) != null) {
                result += line;
            }

        } catch (Exception e) {
            // Any failure, including a connect or read timeout after 60 seconds, returns whatever
            // was read so far, often "". Callers see that as an empty reply, not an exception.
            e.printStackTrace();
        } finally {
            try {
                if (pw != null)
                    pw.close();
                if (in != null)
                    in.close();
                if (urlConn != null)
                    urlConn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();

            }
        }

        return result;
    }


    /**
     * 存储4个参数到手机本地，保留第1行的PIN_ID
     *
     * @return
     */

    public String storePIN(String path, String localPIN, int errorCount, int errorRetryCount) {
        File file = new File(path, "pinid");
        BufferedReader br;
        try {
            // A missing file throws FileNotFoundException and returns null, without creating the
            // file.
            br = new BufferedReader(new FileReader(file));
            String pin_id = br.readLine(); // 第1行读取PIN_ID
            FileWriter writer = new FileWriter(file);
            writer.write(pin_id);
            writer.write("\n");
            writer.write(localPIN);
            writer.write("\n");
            writer.write("" + errorCount);
            writer.write("\n");
            // The last value has no trailing newline, the same layout storePIN_ID writes.
            writer.write("" + errorRetryCount);
            writer.flush();
            writer.close();
            br.close();
            return "0";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String storeretryCount(String path, int errorCount, int errorRetryCount) {
        File file = new File(path, "pinid");
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(file));
            String pin_id = br.readLine(); // 第1行读取PIN_ID
            String localPIN_temp = br.readLine(); //读取服务端计算的拆分后的一半的PIN
            FileWriter writer = new FileWriter(file);
            writer.write(pin_id);
            writer.write("\n");
            writer.write(localPIN_temp);
            writer.write("\n");
            writer.write("" + errorCount);
            writer.write("\n");
            writer.write("" + errorRetryCount);
            writer.flush();
            writer.close();
            br.close();
            return "0";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 存储 PIN_ID
     * 保存PIN_ID到本地
     *
     * @param pin_id
     */

    public String storePIN_ID(String pin_id, String path, String localPIN_temp, int errorCount, int errorRetryCount) {
        File file = new File(path, "pinid");
        // Writes only when the file is absent. It returns "0" after writing and null if creating
        // or writing fails. An existing file is left untouched and "alreadyexist" is returned.
        if (!file.exists()) {
            try {
                file.createNewFile();
                FileWriter writer = new FileWriter(file);
                writer.write(pin_id);
                writer.write("\n");
                writer.write(localPIN_temp);
                writer.write("\n");
                writer.write("" + errorCount);
                writer.write("\n");
                writer.write("" + errorRetryCount);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return "0";
        } else {
            return "alreadyexist";
        }
    }

    /**
     * 从本地读取PINID
     *
     * @return
     */

    public String getPIN_ID(String path) {
        File file = new File(path, "pinid");
        BufferedReader br;
        String pin_id;
        try {
            br = new BufferedReader(new FileReader(file));
            // readLine returns null for an empty file, so null here means a missing, unreadable or
            // empty file.
            pin_id = br.readLine(); // 第1行读取PIN_ID
            br.close();
            return pin_id;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从本地读取_LocalPIN
     *
     * @return
     */

    public String getLocalPIN(String path) {
        File file = new File(path, "pinid");
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(file));
            br.readLine(); // 第1行读取PIN_ID
            // This is the value AuthPIN compares with the first half of the PIN hash.
            String localPIN_temp = br.readLine(); //读取服务端计算的拆分后的一半的PIN
            br.close();
            return localPIN_temp;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从本地读取RetryCount
     *
     * @return
     */

    public int[] RetryCount(String path) {
        // Index 0 holds the error count and index 1 the retry count. The defaults are 0 and 6.
        int[] Retrycount = new int[2];
        File file = new File(path, "pinid");
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(file));
            br.readLine(); // 第1行读取PIN_ID
            br.readLine(); //读取服务端计算的拆分后的一半的PIN
            String errorCout_temp = br.readLine();

            PHlog.d("错误次数:" + errorCout_temp);

            String errorRetryCount_temp = br.readLine();

            PHlog.d("剩余重试次数:" + errorRetryCount_temp);
            // Integer.parseInt(null) throws, so a file with fewer than four lines, or a value that
            // is not an integer, falls back to the default for that value alone.
            try {

                int errorCout = Integer.parseInt(errorCout_temp);
                Retrycount[0] = errorCout;
            } catch (Exception e) {
                br.close();
                Retrycount[0] = 0;

            }
            try {
                int errorRetryCount = Integer.parseInt(errorRetryCount_temp);
                Retrycount[1] = errorRetryCount;
            } catch (Exception e) {
                br.close();
                Retrycount[1] = 6;
            }


            br.close();
            return Retrycount;
        } catch (FileNotFoundException e) {
            // A missing or unreadable file gives both defaults, [0, 6].
            Retrycount[0] = 0;
            Retrycount[1] = 6;
            return Retrycount;
        } catch (IOException e) {
            Retrycount[0] = 0;
            Retrycount[1] = 6;
            return Retrycount;
        }
    }


    public boolean AuthPIN(ServerInfo serverInfo, String pinId, String pin, String path) {
        String parsestoreLocalPIN = getLocalPIN(path);
        String recoveryAuthPINHashData = HashDataWithnotPubKey(pin);
        // The digest string is split at length / 2. For a 64-character string, characters 0–31 are
        // the local half and 32–63 the server half.
        String localPinHalf = recoveryAuthPINHashData.substring(0, recoveryAuthPINHashData.length() / 2);
        String serverPinHalf = recoveryAuthPINHashData.substring(recoveryAuthPINHashData.length() / 2);
        // If the file is missing, the stored value is null and equals returns false, so no request
        // is sent and the result is false.
        if (localPinHalf.equals(parsestoreLocalPIN)) {

            Message message = new Message();
            message.getContent().setPIN_ID(pinId);
            message.getContent().setPIN(serverPinHalf);
            message.getHeader().setVersion(HttpCode.getVersion());
            message.getHeader().setAuth_Code(HttpCode.getAuth_Code());
            message.getHeader().setApp_id(HttpCode.getApp_id());
            message.getHeader().setBuss_id("11");
            String returnMessage = sendMessageToServerInfo(serverInfo, message);
            // An empty reply, which is what sendMessageToServerInfo returns on failure, makes Gson
            // return null; the next line handles that.
            returnData returnMessage1 = gson.fromJson(returnMessage, returnData.class);
            if (returnMessage1 == null) return false; // 发送失败，无应答
            String errorCode = returnMessage1.getMessage_header().getErrorCode();
            // 服务端返回的errorCode是十进制
            if (errorCode.equals("0")) {
                // Returns true only when the local half matched and the server answered with the
                // string "0".
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * 生成SM3 hash
     *
     * @param data
     * @return
     */

    public String HashData(String pubKey, String data) {
        SM2 sm2 = SM2.Instance();
        // getBytes() uses the platform default charset, so the bytes hashed depend on that
        // encoding for non-ASCII input.
        PKI_DATA inData = new PKI_DATA(data.getBytes());
        PKI_DATA outData;
        PKI_DATA referID = new PKI_DATA("1234567812345678");
        outData = new PKI_DATA();
        // The public key arrives as a string and is turned back into bytes by
        // HextoString.string2bytes. It goes to SM32hash together with the fixed referID, and the
        // output bytes are returned through bytes2string.
        PKI_DATA pk = new PKI_DATA(HextoString.string2bytes(pubKey));
        sm2.sm3Digest.SM32hash(inData, pk, referID, outData);
        return HextoString.bytes2string(outData.getValue());
    }

    /**
     * 生成SM3 hash，不使用公钥
     *
     * @param data
     * @return
     */

    public String HashDataWithnotPubKey(String data) {
        SM2 sm2 = SM2.Instance();
        PKI_DATA inData = new PKI_DATA(data.getBytes());
        PKI_DATA outData;
        PKI_DATA referID = new PKI_DATA("1234567812345678");
        outData = new PKI_DATA();
        // Differs from HashData only in passing an empty PKI_DATA as the key argument.
        PKI_DATA pk = new PKI_DATA();
        sm2.sm3Digest.SM32hash(inData, pk, referID, outData);
        return HextoString.bytes2string(outData.getValue());
    }

    /*通过context获取*/
    private static final String INSTALLATION = "INSTALLATION";
    private static String sID = null;
    private static String sIDNew = null;


    /**
     * Creates INSTALLATION with a random UUID on first use and caches its content in sID. The file
     * persists, so later calls and later runs return the same value. I/O errors are rethrown as
     * RuntimeException and leave sID null. synchronized stops two threads from both creating the
     * file.
     */
    public synchronized static String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    /*第一次存入传入的标识;之后直接读出来*/
    private static final String INSTALLATIONNEW = "INSTALLATIONNEW";

    public synchronized static String idFromReadInstallationFile(Context context, String ANDROID_ID) {
        if (sIDNew == null) {
            File installationNew = new File(context.getFilesDir(), INSTALLATIONNEW);
            try {
                // Writes the argument only if the file is absent. Once the file exists, its stored
                // content is returned and the argument is ignored; a later call with a different
                // ID still gets the first one.
                if (!installationNew.exists()) {
                    writeInstallationFile(installationNew, ANDROID_ID);
                }
                sIDNew = readInstallationFile(installationNew);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sIDNew;
    }

    public synchronized static String getIDFromReadInstallationFile(Context context) {
        // Read-only variant that returns null instead of creating the file or throwing.
        if (sIDNew == null) {
            File installationNew = new File(context.getFilesDir(), INSTALLATIONNEW);
            try {
                if (!installationNew.exists()) {
                    return null;
                }
                sIDNew = readInstallationFile(installationNew);
            } catch (Exception e) {
                return null;
            }
        }
        return sIDNew;
    }

    // 从文件中读出数据
    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The array is sized from the file length, so the whole file is read in one step and
        // decoded with the default charset.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    // 向INSTALLATION中存入随机UUID
    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    // 向INSTALLATIONNEW中存入数据
    private static void writeInstallationFile(File installationNew, String ANDROID_ID) throws IOException {
        FileOutputStream out = new FileOutputStream(installationNew);
        out.write(ANDROID_ID.getBytes());
        out.close();
    }


    /**
     * 获取可能的设备唯一识别码
     */
    public String getImie(Context context) {
        ActivityCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A stored ID from INSTALLATIONNEW wins over anything the device reports, so after the
        // first save the returned value stays fixed.
        if (getIDFromReadInstallationFile(context) != null) {
            return getIDFromReadInstallationFile(context);
        }
        String ANDROID_ID;//设备唯一标识符
        // getDeviceId throws SecurityException without READ_PHONE_STATE. The catch then falls back
        // to the ANDROID_ID setting.
        try {
            //判断imei是否为空
            if (telephonyManager.getDeviceId() != null) {
                ANDROID_ID = telephonyManager.getDeviceId();
            } else {
                //如果IMEI为空，获取一个序列号
                ANDROID_ID = Build.SERIAL;
            }
        } catch (
                Exception e) {
            //获取扩展ID字符串
            ANDROID_ID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        //如果取到的设备唯一标识为空，则生成一个
        if (ANDROID_ID == null || ANDROID_ID.equals("")) {
            // Falls back to the UUID held in INSTALLATION when every device source gave null or
            // "".
            ANDROID_ID = id(context);//通过生成器生成
        }

        //保存设备唯一标识
        if (ANDROID_ID != null && !ANDROID_ID.equals("")) {
            // The save goes through idFromReadInstallationFile, which keeps an earlier stored
            // value. This call still returns the freshly obtained ANDROID_ID, not the stored one.
            idFromReadInstallationFile(context, ANDROID_ID);
        }

        return ANDROID_ID;
    }

    /**
     * 计算PIN hash的后一半
     *
     * @param pin
     * @return
     */
    public String getServerPIN(String pin) {
        String recoveryAuthPINHashData = HashDataWithnotPubKey(pin);
        // Returns the same second half that AuthPIN sends to the server for the same pin.
        return recoveryAuthPINHashData.substring(recoveryAuthPINHashData.length() / 2);
    }
}
