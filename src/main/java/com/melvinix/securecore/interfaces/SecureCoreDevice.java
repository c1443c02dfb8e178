/*
 * Keeps one device object that, once initialized, manages application directories under a data
 * path, registers and removes them with a server through JSON posts, and offers SM2, SM3 and SM4
 * helpers, digital envelopes and an encrypted backup. Initialize must run first: it sets the
 * paths, device serial, package name and initFlag, and most other methods check that flag before
 * doing anything. setServerAuthInfo supplies the serverInfo that application creation and deletion
 * post to, and that every application object receives. Opened application objects are cached in
 * openList. The envelope methods chain SKF_GenRandom, an SM4 session key, SKF_ExtECCEncrypt or
 * SKF_ExternalDecrypt_ECC, an SM3 Z-hash, and then SKF_ExternalSign_ECC or SKF_ECCVerify.
 */
package com.melvinix.securecore.interfaces;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import org.bouncycastle.math.ec.ECPoint;
import com.melvinix.securecore.CoreLib;
import com.melvinix.securecore.bean.Algorithm;
import com.melvinix.securecore.bean.BlockCipherParam;
import com.melvinix.securecore.bean.DeviceInfo;
import com.melvinix.securecore.bean.ECCCipherBlob;
import com.melvinix.securecore.bean.ECCKeyPairBlob;
import com.melvinix.securecore.bean.ECCPrivateKeyBlob;
import com.melvinix.securecore.bean.ECCPublicKeyBlob;
import com.melvinix.securecore.bean.ECCSignatureBlob;
import com.melvinix.securecore.bean.HttpCode;
import com.melvinix.securecore.bean.Message;
import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.bean.RSAPublicKeyBlob;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.bean.ServerInfo;
import com.melvinix.securecore.bean.returnData;
import com.melvinix.securecore.exception.SecureCoreException;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM2;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM2Utils;
import com.melvinix.securecore.interfaces.OriginInterfaces.SM4Utils;
import com.melvinix.securecore.interfaces.OriginInterfaces.SignJni;
import com.melvinix.securecore.interfaces.interfaceimp.IHashImp;
import com.melvinix.securecore.interfaces.interfaceimp.ILocalApplicationimp;
import com.melvinix.securecore.interfaces.interfaceimp.ISessionKeyimp;
import com.melvinix.securecore.utils.ApplicationAndContainerUtils;
import com.melvinix.securecore.utils.Cipher;
import com.melvinix.securecore.utils.GZIPUtil;
import com.melvinix.securecore.utils.HextoString;
import com.melvinix.securecore.utils.KeyFormatUtils;
import com.melvinix.securecore.utils.OkHttpUtils;
import com.melvinix.securecore.utils.PHlog;
import com.melvinix.securecore.utils.SysDataPading;
import com.melvinix.securecore.utils.Util;
import com.melvinix.securecore.utils.fileService;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton implementation of ILocalDevice. All state lives in instance fields, so every caller
 * shares whatever getInstance currently returns.
 */
public class SecureCoreDevice implements ILocalDevice {
    public static String TAG = "SecureCoreDevice";
    //单例设备管理
    private static SecureCoreDevice instance = null;
    //唯一标记码
    private String deviceSerialInfo = "";
    /**
     * Stays null until setServerAuthInfo stores the single accepted server. It is passed to every
     * postJson call and to each new ILocalApplicationimp.
     */
    private ServerInfo serverInfo = null;
    /**
     * Cache of application objects handed out by create and open. Entries whose applicationDir is
     * null are treated as no longer open and are pruned whenever the list is walked.
     */
    private ArrayList<ILocalApplicationimp> openList = new ArrayList<ILocalApplicationimp>(16);
    ApplicationAndContainerUtils applicationAndContainerUtils = new ApplicationAndContainerUtils();
    private Context context = null;
    /**
     * Guards nearly every public method. Once true, both Initialize overloads return SAR_OK at
     * once and never refresh the paths or the context.
     */
    private boolean initFlag = false;
    /**
     * The application's package name, cut down to its last 64 characters when it is longer.
     */
    private String appPackageName = "";
    /**
     * The object most recently built by SKF_CreateApplication or SKF_OpenApplication. This is set
     * even when open returns an already cached entry instead.
     */
    ILocalApplication lastApplication = null;
    KeyFormatUtils keyFormatUtils = new KeyFormatUtils();
    /**
     * Root folder in which each application is a subdirectory named after the application.
     */
    private String filePath = "";
    /**
     * Parent of filePath. backALlInfo looks for release_package.tar in this folder.
     */
    private String ParentPath = "";


    /**
     * Reports root only when an su binary exists at one of two fixed paths and isCanExecute reads
     * its owner execute slot as x or s. A missing file, or one without that bit, counts as not
     * rooted.
     */
    public static boolean isRoot() {
        File file1 = new File("/system/bin/su");
        if (file1.exists() && isCanExecute("/system/bin/su")) {
            return true;
        }
        file1 = new File("/system/xbin/su");
        if (file1.exists() && isCanExecute("/system/xbin/su")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs "ls -l" on the path and inspects the permission string in the first output line. Index
     * 3 is the owner execute slot: "-rwsr-xr-x" gives 's' and returns true, while "-rw-r--r--"
     * gives '-' and returns false.
     */
    private static boolean isCanExecute(String filePath) {
        java.lang.Process process = null;
        BufferedReader in = null;
        InputStreamReader ins = null;
        try {
            process = Runtime.getRuntime().exec("ls -l " + filePath);
            // get the output line
            ins = new InputStreamReader(process.getInputStream());
            in = new BufferedReader(ins);
            String outStr = in.readLine();
            // check result
            if (!(outStr == null || outStr.length() < 4)) {
                char flag = outStr.charAt(3);
                if (flag == 's' || flag == 'x') {
                    return true;
                }
            }
            return false;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }



    /**
     * Creates the object on the first call only. After SKF_DisconnectDev clears the static
     * reference, the next call builds a fresh object with initFlag false, and it must be
     * initialized again.
     */
    public static ILocalDevice getInstance() {
        if (instance == null) {
            instance = new SecureCoreDevice();
        }
        return instance;
    }

    /**
     * 初始化SecureCore对象
     * 必须首先调用该方法初始化对象
     *
     * @param context
     * @return SAR_OK 成功
     * SAR_OBJERR context为空
     * SAR_ROOT_ERR 设备已root
     */
    @Override
    public ResultCode Initialize(Context context) {
        if (initFlag) {
            return ResultCode.SAR_OK;
        }

        // A null context returns before any field is touched, so the object stays uninitialized.
        if (context == null) {
            return ResultCode.SAR_OBJERR;
        }

        // The root check comes before any state is set. On a rooted device initFlag therefore
        // stays false, and guarded methods report SAR_NOTINITIALIZEERR.
        if (isRoot()) {
            return ResultCode.SAR_ROOT_ERR;
        }


        String filesDirPath = context.getFilesDir().getPath();
        PHlog.d(TAG, "Initialize: var2:" + filesDirPath);
        String filesDirParent = context.getFilesDir().getParent();
        PHlog.d(TAG, "Initialize: var4:" + filesDirParent);
        //内部SD卡
        String downloadPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
        PHlog.d(TAG, "Initialize: var3:" + downloadPath);

        filePath = filesDirPath;
        ParentPath = filesDirParent;

        // Identifier formed as the ANDROID_ID value, a colon, then Build.SERIAL.
        deviceSerialInfo = android.provider.Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID) + ":" + android.os.Build.SERIAL;
        appPackageName = context.getApplicationInfo().packageName;
        // Keeps the tail of an overlong name. For example, a 70-character package name keeps
        // characters 6 through 69, which is exactly 64 characters.
        if (appPackageName.length() > 64) {
            appPackageName = appPackageName.substring(appPackageName.length() - 64);
        }


        // The flag is raised before the context is stored. A caller on another thread could
        // therefore see initFlag true while context is still null.
        synchronized (this) {
            this.initFlag = true;
        }

        this.context = context;
        return ResultCode.SAR_OK;
    }


    /**
     * 初始化SecureCore对象
     * 必须首先调用该方法初始化对象
     *
     * @param path    数据目录
     * @param context
     * @return SAR_OK 成功
     * SAR_OBJERR context为空
     * SAR_ROOT_ERR 设备已root
     */
    @Override
    public ResultCode Initialize(String path, Context context) {
        // Same flow as the one-argument overload, but application directories go under the
        // caller's path exactly as given, not under the private files directory.
        if (initFlag) {
            return ResultCode.SAR_OK;
        }

        if (context == null) {
            return ResultCode.SAR_OBJERR;
        }
        if (isRoot()) {
            return ResultCode.SAR_ROOT_ERR;
        }


        String filesDirPath = context.getFilesDir().getPath();
        PHlog.d(TAG, "Initialize: var2:" + filesDirPath);
        //内部SD卡
        String externalPath = Environment.getExternalStorageDirectory() + "/" + path;
        PHlog.d(TAG, "Initialize: var3:" + externalPath);

        this.filePath = path;
        // getAbsoluteFile resolves a relative path against the process working directory before
        // taking the parent, so ParentPath is always absolute.
        this.ParentPath = new File(path).getAbsoluteFile().getParent();
        this.deviceSerialInfo = android.provider.Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID) + ":" + android.os.Build.SERIAL;
        this.appPackageName = context.getApplicationInfo().packageName;
        if (appPackageName.length() > 64) {
            this.appPackageName = appPackageName.substring(appPackageName.length() - 64);
        }


        synchronized (this) {
            this.initFlag = true;
        }

        this.context = context;
        return ResultCode.SAR_OK;
    }



    /*********************************************设备认证与管理****************************************/
    @Override
    public ResultCode SKF_DisconnectDev() {
        //移除app端本地的设备标记
        instance = null;
        // Only the static singleton reference has been cleared at this point. This object, its
        // openList and its flags stay as they were for any caller still holding it.
        return ResultCode.SAR_OK;
    }

    @Override
    public boolean setAdminPublicKey(ECCPublicKeyBlob publicKeyBlob) {
        return false;
    }

    /**
     * 这边先采用imie作为设备标识
     */

    @Override
    public DeviceInfo SKF_GetDevInfo() throws UnsupportedOperationException {
        // The device id comes from getImie, using the context saved by Initialize.
        DeviceInfo deviceinfo = new DeviceInfo();
        ApplicationAndContainerUtils containerUtils = new ApplicationAndContainerUtils();
        deviceinfo.setDeviceId(containerUtils.getImie(context));
        return deviceinfo;
    }

    @Override
    public ResultCode SKF_LockDev(long timeout) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public ResultCode SKF_UnlockDev() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public ResultCode SKF_SetLabel(String label) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public ResultCode SKF_DevAuth(String authBlob, String authBlob2) {
        return null;
    }

    @Override
    public ResultCode SKF_ChangeDevAuthKey(byte[] keyValue) {
        return null;
    }

    @Override
    public byte[] SKF_Transmit(byte[] catdata) throws UnsupportedOperationException {
        return new byte[0];
    }

    /**
     * Creates the directory filePath/appName, caches a new application object, and registers
     * hashed PINs with the server, which answers with a PIN_ID. That PIN_ID is stored in the
     * directory and returned as part of the new application. Any failure is reported as a
     * SecureCoreException carrying a ResultCode value.
     */
    @Override
    public ILocalApplication SKF_CreateApplication(String appName, String userPin, String adminPin) throws SecureCoreException {
        Boolean nameValid = applicationAndContainerUtils.parseApplicationName(appName);
        File createDir;
        // Checks run in this order: not initialized, then null or rejected name. The name parser
        // has already been called by now, even for a null name.
        if (initFlag != true) {
            throw new SecureCoreException(ResultCode.SAR_NOTINITIALIZEERR.value());
        } else if ((appName == null) || (nameValid == false)) {
            // param invalid
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        } else {
            createDir = new File(filePath, appName);
            PHlog.d(TAG, "SKF_CreateApplication: filePath：" + createDir.getPath() + createDir.getName());
            // A new name gets a fresh directory. An existing directory is accepted only when it
            // holds no PIN_ID record.
            if (!createDir.exists()) {
                try {
                    createDir.mkdir();
                } catch (Throwable e) {
                    // exception
                    throw new SecureCoreException(ResultCode.SAR_FILEERR.value());
                }
            } else {
                // A missing PIN_ID marks a directory left behind after its application was
                // deleted. Its contents are cleared and the directory is reused. A present PIN_ID
                // means the application is still live.
                String pin_id = applicationAndContainerUtils.getPIN_ID(createDir.getAbsolutePath());              //根据PIN_ID区分是否删除过应用
                PHlog.d(TAG, "SKF_CreateApplication: pinid：" + pin_id);
                if (pin_id == null) {                                       //删除过应用
                    //清理文件夹下残留的子文件/子文件夹
                    File[] fileList = createDir.listFiles();
                    // Deletion failures here are only logged, and creation carries on with
                    // whatever files remain.
                    for (File f : fileList) {
                        PHlog.d(TAG, "SKF_DeleteApplication" + f.getPath());
                        if (f.isDirectory()) {
                            PHlog.d(TAG, "开始删除目录");
                            if (!fileService.deleteDir(f.getPath())) {            //删除失败
                                PHlog.d(TAG, f.getPath() + f.getName() + "删除目录失败 ");
                            }
                        } else {
                            if (!(f.delete())) {               //删除失败
                                PHlog.d(TAG, f.getPath() + f.getName() + "删除文件失败 ");
                            }
                        }
                    }
                } else {
                    //应用已存在
                    throw new SecureCoreException(ResultCode.SAR_APPLICATIONEXISTS.value());
                }
            }

            // The object is built and put into openList before the server round trip. It therefore
            // stays cached even if a later server step throws.
            ILocalApplicationimp newApplication = new ILocalApplicationimp(appName, filePath, context, serverInfo);
            lastApplication = newApplication;
            //判断打开应用容器数量是否超上限
            if (openList.size() > 16) {
                Iterator<ILocalApplicationimp> it = openList.iterator();
                while (it.hasNext()) {
                    ILocalApplicationimp app = it.next();
                    if (app.applicationDir == null) {
                        it.remove();
                    }
                }

                if (openList.size() > 16) {
                    //超过加载的应用容器数量的上限
                    throw new SecureCoreException(ResultCode.SAR_FILEERR.value());
                }
            }
            openList.add(newApplication);

            String hashUserPIN;
            String hashAdminPIN;
            // A null or empty PIN is replaced by a fixed default. The user and admin defaults
            // differ.
            if ((userPin == null) || (userPin.length() == 0)) {
                hashUserPIN = "12345678";
            } else {
                hashUserPIN = userPin;
            }

            if ((adminPin == null) || (adminPin.length() == 0)) {
                hashAdminPIN = "123456789";
            } else {
                hashAdminPIN = adminPin;
            }
            // Both PINs go through HashDataWithnotPubKey before anything is stored or sent.
            String adminpinhash1 = applicationAndContainerUtils.HashDataWithnotPubKey(hashAdminPIN);
            String userpinhash1 = applicationAndContainerUtils.HashDataWithnotPubKey(hashUserPIN);

            //用户PIN哈希前半部分本地保存，后半部分发送给服务端
            String storeUserPinHash = userpinhash1.substring(0, userpinhash1.length() / 2);
            String transmitUserPinHash = userpinhash1.substring(userpinhash1.length() / 2);

            // Business id 14 request. The header takes version, auth code and app id from
            // HttpCode. The content carries the full admin PIN hash but only the second half of
            // the user PIN hash.
            Message message2 = new Message();
            message2.getHeader().setBuss_id("14");
            message2.getHeader().setVersion(HttpCode.getVersion());
            message2.getHeader().setAuth_Code(HttpCode.getAuth_Code());
            message2.getHeader().setApp_id(HttpCode.getApp_id());
            message2.getContent().setAdminPIN(adminpinhash1);
            message2.getContent().setUserPIN(transmitUserPinHash);


            String response;
            OkHttpUtils http = OkHttpUtils.getInstance();
            try {
                // A connection IOException is turned into SAR_SERVERCONNECTERR before the
                // directory is touched.
                response = http.postJson(serverInfo, message2);
            } catch (IOException e) {
                e.printStackTrace();
                throw new SecureCoreException(ResultCode.SAR_SERVERCONNECTERR.value());
            }

            if ((response == "") || (response.equals(null))) {
                PHlog.d(TAG, "createDir.delete()333333333");
                createDir.delete();
                throw new SecureCoreException(ResultCode.SAR_SERVERCONNECTERR.value());
            }

            // The whole parse-and-store block is wrapped in catch (Exception). The
            // SecureCoreExceptions thrown inside it are caught too, so every failure in this block
            // is reported as SAR_SERVERCOMMERR.
            Gson gson = new Gson();
            try {
                returnData returnLogin = gson.fromJson(response, returnData.class);
                PHlog.d(TAG, "SKF_CreateApplication: 服务端返回值：" + response);
                // An errorCode of "0" means success. Any other value leads to deleting the
                // directory and throwing.
                if (returnLogin.getMessage_header().getErrorCode().equals("0")) {
                    String pin_id = returnLogin.getMessage_content().getPIN_ID();
                    PHlog.d(TAG, "SKF_CreateApplication: pinid:" + pin_id);
                    // Saves the returned PIN_ID, the locally kept user hash half, a counter of 0
                    // and ILocalApplicationimp.RetryTime into the directory. Any result other than
                    // "0" counts as failure.
                    if (!applicationAndContainerUtils.storePIN_ID(pin_id, createDir.getAbsolutePath(), storeUserPinHash, 0, ILocalApplicationimp.RetryTime).equals("0"))
                    {
                        createDir.delete();
                        throw new SecureCoreException(ResultCode.SAR_SERVERPARSERESPONSEERR.value());
                    }

                } else {
                    // 服务端返回错误
                    PHlog.d(TAG, "createDir.delete()");
                    createDir.delete();
                    throw new SecureCoreException(ResultCode.SAR_SERVERCONNECTERR.value());
                }

            } catch (Exception e) {
                // 与服务器交互无应答
                PHlog.d(TAG, "createDir.delete()222222");
                createDir.delete();
                throw new SecureCoreException(ResultCode.SAR_SERVERCOMMERR.value());
            }
            // Returns the object created in this call, which lastApplication now points to.
            return lastApplication;
        }
    }

    /**
     * Appends, without clearing first, the names of all subdirectories of filePath to the caller's
     * list. The root folder is created first if it is missing.
     */
    @Override
    public ResultCode SKF_EnumApplication(List<String> list) {

        if (initFlag != true) {
            return ResultCode.SAR_NOTINITIALIZEERR;
        } else if (list == null) {
            // param invalid
            return ResultCode.SAR_OBJERR;
        } else {
            // The directory scan runs under the object lock, the same lock SKF_OpenApplication
            // uses for its list work.
            synchronized (this) {

                PHlog.d(new String[]{TAG, "SKF_EnumApplication: filePath:" + filePath});

                File createDir = new File(filePath);
                PHlog.d(TAG, "SKF_EnumApplication: filePath：" + filePath);
                if (!createDir.exists()) {
                    try {
                        createDir.mkdirs();
                    } catch (Throwable e) {
                        // exception
                        e.printStackTrace();
                        return ResultCode.SAR_FILEERR;
                    }
                }

                File fileDir = new File(this.filePath);

                File[] dirlist = fileDir.listFiles();
                // Plain files in the root are skipped. Only directories count as applications.
                for (File item : dirlist) {
                    if (item.isDirectory()) {
                        list.add(item.getName());
                    }
                }
            }

            return ResultCode.SAR_OK;
        }
    }

    /**
     * Deletes an application's directory after the server confirms the admin PIN. An application
     * still cached in openList cannot be deleted, and a missing directory gives
     * SAR_APPLICATIONNAMEINVALID.
     */
    @Override
    public ResultCode SKF_DeleteApplication(String appName, String adminpin) {
        Boolean nameValid = applicationAndContainerUtils.parseApplicationName(appName);
        if (initFlag != true) {
            return ResultCode.SAR_NOTINITIALIZEERR;
        } else {
            if ((appName == null) || (nameValid == false)) {
                // param invalid
                return ResultCode.SAR_INVALIDPARAMERR;
            }
            // While searching for a match by directory name, this loop also prunes entries whose
            // applicationDir is null.
            Iterator<ILocalApplicationimp> it = openList.iterator();
            while (it.hasNext()) {
                ILocalApplicationimp o = it.next();
                if (o.applicationDir == null) {
                    it.remove();
                } else {
                    if (o.applicationDir.getName().equals(appName)) {
                        //应用已经打开
                        return ResultCode.SAR_APPLICATIONALREADYOPENED;
                    }
                }
            }

            File currDir = new File(filePath, appName);
            if (!currDir.exists()) {
                return ResultCode.SAR_APPLICATIONNAMEINVALID;
            }
            File[] fileList;
            fileList = currDir.listFiles();
            Message message = new Message();

            //设置消息报文头
            message.getHeader().setBuss_id("15");
            message.getHeader().setVersion(HttpCode.getVersion());
            message.getHeader().setAuth_Code(HttpCode.getAuth_Code());
            message.getHeader().setApp_id(HttpCode.getApp_id());

            message.getContent().setAdminPIN(applicationAndContainerUtils.HashDataWithnotPubKey(adminpin));
            message.getContent().setPhoneCode(applicationAndContainerUtils.getImie(context));
            String pin_id = applicationAndContainerUtils.getPIN_ID(currDir.getAbsolutePath());//dir是应用容器文件夹绝对路径
            // A directory without a PIN_ID skips the server step entirely and goes straight to
            // local deletion.
            if (pin_id != null) {
                message.getContent().setPIN_ID(pin_id);
                //用来存放服务端返回的json
                String response;
                OkHttpUtils http = OkHttpUtils.getInstance();
                try {
                    //把message转化为Json发去服务端
                    response = http.postJson(serverInfo, message);
                } catch (IOException e) {
                    e.printStackTrace();
                    return ResultCode.SAR_SERVERCONNECTERR;
                }
                if ((response == "") || (response.equals(null))) {
                    return ResultCode.SAR_SERVERCONNECTERR;
                }
                Gson gson = new Gson();
                try {
                    returnData jsonObject = gson.fromJson(response, returnData.class);
                    PHlog.d(TAG, "SKF_DeleteApplication: 服务端返回值：" + response);
                    // Any non-zero errorCode is reported as a wrong PIN. Parse failures become
                    // SAR_SERVERCOMMERR.
                    if (!jsonObject.getMessage_header().getErrorCode().equals("0")) {
                        return ResultCode.SAR_PININCORRECT;
                    }

                } catch (Exception e) {
                    // 与服务器交互无应答
                    return ResultCode.SAR_SERVERCOMMERR;
                }
            }

            //删除文件夹下的子文件/子文件夹
            fileList = currDir.listFiles();
            // Stops at the first child that cannot be removed and returns SAR_FAIL. Children
            // already deleted stay deleted.
            for (File f : fileList) {
                PHlog.d(TAG, "SKF_DeleteApplication" + f.getPath());
                if (f.isDirectory()) {
                    PHlog.d(TAG, "开始删除目录");
                    if (fileService.deleteDir(f.getPath())) {    //删除成功
                    } else {
                        PHlog.d(TAG, f.getPath() + f.getName() + "删除目录失败 ");
                        return ResultCode.SAR_FAIL;
                    }
                } else {
                    if (f.delete()) {                                                                            //删除成功
                    } else {
                        PHlog.d(TAG, f.getPath() + f.getName() + "删除文件失败 ");
                        return ResultCode.SAR_FAIL;
                    }
                }//if
            }//for

            // The result of removing the now-empty directory is not checked, and SAR_OK is
            // returned regardless.
            currDir.delete();
            return ResultCode.SAR_OK;
        }
    }

    /**
     * Returns the cached object when one with the same directory name is already in openList.
     * Otherwise it caches and returns the freshly built object. Fails when the directory does not
     * exist or the cache is full.
     */
    @Override
    public ILocalApplication SKF_OpenApplication(String appName) throws SecureCoreException {
        Boolean nameValid = applicationAndContainerUtils.parseApplicationName(appName);
        if (!initFlag) {
            throw new SecureCoreException(ResultCode.SAR_NOTINITIALIZEERR.value());
        } else if ((appName == null) || (nameValid == false)) {
            // param invalid
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        } else {
            File appDir = new File(filePath, appName);
            if (!appDir.exists()) {
                //应用名称不存在
                throw new SecureCoreException(ResultCode.SAR_APPLICATIONNOTEXISTS.value());
            }
            PHlog.d(TAG, "SKF_OpenApplication: 文件夹存在");
        }
        // Built before the cache lookup. When a cached entry is found, this object is discarded,
        // but lastApplication still points to it.
        ILocalApplicationimp newApplication = new ILocalApplicationimp(appName, filePath, context, serverInfo);
        lastApplication = newApplication;
        synchronized (this) {
            //判断容器数量
            if (openList.size() > 16) {
                Iterator<ILocalApplicationimp> it = openList.iterator();
                while (it.hasNext()) {
                    ILocalApplicationimp app = it.next();
                    if (app.applicationDir == null) {
                        it.remove();
                    }
                }
                if (openList.size() > 16) {
                    PHlog.d(TAG, "SKF_OpenApplication: 打开数量已达到上限");
                    //超过加载的应用容器数量的上限
                    throw new SecureCoreException(ResultCode.SAR_FILEERR.value());
                }
            }
            //app已打开过，则直接返回
            Iterator<ILocalApplicationimp> it = openList.iterator();
            while (it.hasNext()) {
                ILocalApplicationimp o = it.next();
                // Null entries and entries with a null applicationDir are dropped while searching.
                if (o == null || o.applicationDir == null) {
                    it.remove();
                } else {
                    if (o.applicationDir.getName().equals(appName)) {
                        return o;
                    }
                }
            }
        }
        // Runs after the synchronized block has ended, so the add happens without the lock.
        openList.add(newApplication);
        return lastApplication;
    }

    /****************************************密码服务类接口**************************************************/
    @Override
    public byte[] SKF_GenRandom(int randomLen) {
        // A new SecureRandom is created on each call. A length of 0 gives an empty array, and a
        // negative length throws NegativeArraySizeException.
        byte[] randomBytes = new byte[randomLen];
        new SecureRandom().nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * Verifies an SM2 signature over a 32-byte SM3 digest. The public key's string form must be
     * 128 hex characters (x||y) or 130 characters, and the signature must be 64 bytes of r||s. The
     * method returns SAR_OK only when the verifier returns 0.
     */
    @Override
    public ResultCode SKF_ECCVerify(ECCPublicKeyBlob pubKeyBlob, byte[] hashData, ECCSignatureBlob signatureBlob) {
        if (!initFlag) {
            return ResultCode.SAR_NOTINITIALIZEERR;
        }
        String pubKeyString = pubKeyBlob.toString();
        if (pubKeyBlob.toString() == null || pubKeyBlob.toString().length() == 0) {
            return ResultCode.SAR_OBJERR;
        }
        if (hashData == null || hashData.length == 0) {
            return ResultCode.SAR_OBJERR;
        }
        if (signatureBlob == null || signatureBlob.getSigndata().getSize() == 0) {
            return ResultCode.SAR_OBJERR;
        }
        String signString = HextoString.bytes2string(signatureBlob.getSigndata().getValue());
        // 128 hex characters is a bare 64-byte x||y. 130 characters is that plus a one-byte
        // prefix. Any other length is rejected.
        if (pubKeyString.length() > 130 || pubKeyString.length() < 128) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        //SM3杂凑值为32字节
        if (hashData.length != 32) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        //签名值r||s为64字节
        if (signString.length() != 128) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        //补上未压缩公钥标识04
        String fullPubKey = pubKeyString.length() == 128 ? "04" + pubKeyString : pubKeyString;
        PKI_DATA inHash = new PKI_DATA(hashData);
        PKI_DATA inPubKey = new PKI_DATA(HextoString.string2bytes(fullPubKey));
        PKI_DATA inSignData = signatureBlob.getSigndata();
        SM2 sm2 = SM2.Instance();
        try {
            PHlog.d(TAG, "SKF_ECCVerify1: inSignData：" + HextoString.bytes2string(inSignData.getValue()));
            PHlog.d(TAG, "SKF_ECCVerify1: inPubKey：" + HextoString.bytes2string(inPubKey.getValue()));
            PHlog.d(TAG, "SKF_ECCVerify1: inHash：" + HextoString.bytes2string(inHash.getValue()));
            // A non-zero return and an IOException are both reported as SAR_FAIL.
            int ret = sm2.sm2Sign.verifySignData(inHash, inPubKey, inSignData);
            PHlog.d(TAG, "SKF_ECCVerify: 验签结果：" + ret);
            if (ret != 0) {
                return ResultCode.SAR_FAIL;
            }
            return ResultCode.SAR_OK;
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.SAR_FAIL;
        }
    }

    /**
     * Computes the SM3 digest of the data, including the SM2 Z value built from the fixed user ID
     * and the public key, through CoreLib.SDF_Hash. It then delegates to SKF_ECCVerify, so every
     * length check there also applies to the computed digest.
     */
    @Override
    public ResultCode SKF_ECCHashAndVerify(ECCPublicKeyBlob pubKeyBlob, byte[] data, ECCSignatureBlob signatureBlob) {
        CoreLib oCoreLib = new CoreLib();
        if (!initFlag) {
            return ResultCode.SAR_NOTINITIALIZEERR;
        }
        if (data == null || data.length == 0) {
            return ResultCode.SAR_OBJERR;
        }
        PKI_DATA user_id = new PKI_DATA("1234567812345678");
        PKI_DATA pucData = new PKI_DATA(data);
        PKI_DATA pucHash = new PKI_DATA();
        //按位长+补位后的x、y坐标组成公钥结构
        PKI_DATA pucPublicKey = new PKI_DATA(HextoString.string2bytes("000100000000000000000000000000000000000000000000000000000000000000000000"
                + HextoString.bytes2string(pubKeyBlob.getXCoordinate())
                + "0000000000000000000000000000000000000000000000000000000000000000"
                + HextoString.bytes2string(pubKeyBlob.getYCoordinate())));
        // pucHash is filled by SDF_Hash. It must come back as 32 bytes, or SKF_ECCVerify returns
        // SAR_INVALIDPARAMERR.
        oCoreLib.SDF_Hash(nSerialNumber, Algorithm.SGD_SM3.value(), pucPublicKey, user_id, pucData, pucHash);
        PHlog.d(TAG, "SKF_ECCHashAndVerify: pucData：" + HextoString.bytes2string(pucData.getValue()));
        PHlog.d(TAG, "SKF_ECCHashAndVerify: pucHash：" + HextoString.bytes2string(pucHash.getValue()));
        PHlog.d(TAG, "SKF_ECCHashAndVerify: pucPublicKey：" + HextoString.bytes2string(pucPublicKey.getValue()));
        return SKF_ECCVerify(pubKeyBlob, pucHash.getValue(), signatureBlob);
    }

    /**
     * SM2-encrypts plainData under an external public key and splits the native output into the
     * caller's cipherBlob. Key length rules match SKF_ECCVerify. Any Throwable during encryption
     * or splitting gives SAR_ENCRYPTERR.
     */
    @Override
    public ResultCode SKF_ExtECCEncrypt(ECCPublicKeyBlob pubKeyBlob, byte[] plainData, ECCCipherBlob cipherBlob) {
        String pubKeyString = pubKeyBlob.toString();
        if (!initFlag) {
            return ResultCode.SAR_NOTINITIALIZEERR;
        }
        if (pubKeyBlob.toString() == null || pubKeyBlob.toString().length() == 0) {
            return ResultCode.SAR_OBJERR;
        }
        if (plainData == null || plainData.length == 0) {
            return ResultCode.SAR_OBJERR;
        }
        if (cipherBlob == null) {
            return ResultCode.SAR_OBJERR;
        }
        if (pubKeyString.length() > 130 || pubKeyString.length() < 128) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        //补上未压缩公钥标识04
        String fullPubKey = pubKeyString.length() == 128 ? "04" + pubKeyString : pubKeyString;
        SM2.Instance();
        byte[] pubKeyBytes = HextoString.string2bytes(fullPubKey);
        try {
            SignJni signJni = new SignJni();
            PKI_DATA inData = new PKI_DATA(plainData);
            PKI_DATA outData = new PKI_DATA();
            //0x00020100为SM2加密算法标识
            signJni.SDF_ExternalEncrypt_ECC(nSerialNumber, 0x00020100, new PKI_DATA(pubKeyBytes), inData, outData);
            PHlog.d(TAG, "SKF_ExtECCEncrypt: 加密密文数据：" + HextoString.bytes2string(outData.getValue()));
            //密文格式：04 || x(32) || y(32) || 密文 || hash(32)
            byte[] xBytes = new byte[32];
            byte[] yBytes = new byte[32];
            byte[] hashBytes = new byte[32];
            // 97 is the fixed overhead: 1 prefix byte plus 32-byte x, y and hash. For a 16-byte
            // plaintext the output is 113 bytes: x at 1–32, y at 33–64, ciphertext at 65–80 and
            // hash at 81–112.
            byte[] cipherBytes = new byte[outData.getSize() - 97];
            System.arraycopy(outData.getValue(), 1, xBytes, 0, 32);
            System.arraycopy(outData.getValue(), 33, yBytes, 0, 32);
            System.arraycopy(outData.getValue(), 65, cipherBytes, 0, outData.getSize() - 97);
            // The hash starts at offset 65 + cipher length, which is the last 32 bytes of the
            // output.
            System.arraycopy(outData.getValue(), outData.getSize() - 97 + 65, hashBytes, 0, 32);
            PHlog.d(TAG, "SKF_ExtECCEncrypt: XBytes：" + HextoString.bytes2string(xBytes));
            PHlog.d(TAG, "SKF_ExtECCEncrypt: YBytes：" + HextoString.bytes2string(yBytes));
            PHlog.d(TAG, "SKF_ExtECCEncrypt: HashBytes：" + HextoString.bytes2string(hashBytes));
            PHlog.d(TAG, "SKF_ExtECCEncrypt: CipherBytes：" + HextoString.bytes2string(cipherBytes));
            cipherBlob.setXCoordinate(xBytes);
            cipherBlob.setYCoordinate(yBytes);
            cipherBlob.setHash(hashBytes);
            cipherBlob.setCipher(cipherBytes);
            return ResultCode.SAR_OK;
        } catch (Throwable e) {
            e.printStackTrace();
            return ResultCode.SAR_ENCRYPTERR;
        }
    }

    /**
     * Generates an SM2 key pair and returns it as coordinates. The first byte of the public key is
     * dropped and the remainder is split into equal halves. For a 65-byte key, that leaves 64
     * bytes: x at 0–31 and y at 32–63.
     */
    @Override
    public ECCKeyPairBlob generateECCKeyPair() throws SecureCoreException {
        SM2Utils sm2_sign_Utils = new SM2Utils();
        PKI_DATA publicDataBlob;
        PKI_DATA privateDataBlob;
        PKI_DATA serialDataBlob;
        publicDataBlob = new PKI_DATA();
        privateDataBlob = new PKI_DATA();
        serialDataBlob = new PKI_DATA();
        SM2Utils utils = new SM2Utils();

        utils.generateKeyPair(publicDataBlob, privateDataBlob, serialDataBlob);
        ECCKeyPairBlob eccKeyPairBlob = new ECCKeyPairBlob();

        byte[] publicPrev = publicDataBlob.getValue();//公钥首字节为格式标识,去除第一个字节
        byte[] publickey = new byte[publicPrev.length - 1];
        System.arraycopy(publicPrev, 1, publickey, 0, publicPrev.length - 1);
        byte[] xCoordinate = new byte[publickey.length / 2];
        byte[] yCoordinate = new byte[publickey.length / 2];
        System.arraycopy(publickey, 0, xCoordinate, 0, publickey.length / 2);
        System.arraycopy(publickey, publickey.length / 2 - 0, yCoordinate, 0, publickey.length / 2);
        eccKeyPairBlob.getPublicKey().setXCoordinate(xCoordinate);
        eccKeyPairBlob.getPublicKey().setYCoordinate(yCoordinate);

        byte[] privKey = privateDataBlob.getValue();
        // A 33-byte private key loses its first byte, leaving 32. Any other length is kept as
        // returned.
        if (privateDataBlob.getValue().length == 33) {
            byte[] privateKey = new byte[privKey.length - 1];
            System.arraycopy(privKey, 1, privateKey, 0, privKey.length - 1);
            privKey = privateKey;
        }

        eccKeyPairBlob.setPrivateKey(privKey);

        return eccKeyPairBlob;
    }

    /**
     * Decrypts C1||C2||C3 SM2 ciphertext in software. C1 is the 65-byte point and C3 is the
     * 32-byte hash. The method returns the decrypted C2 only when the recomputed C3 matches, and
     * null on mismatch or on null or empty input.
     */
    @Override
    public byte[] SM2Decrypt(byte[] privateKey, byte[] cipherData) throws SecureCoreException {
        if (privateKey != null && privateKey.length != 0 && cipherData != null && cipherData.length != 0) {
            String cipherHex = Util.byteToHex(cipherData);
            //密文格式：C1(65字节) || C2 || C3(32字节)
            byte[] c1Bytes = Util.hexToByte(cipherHex.substring(0, 130));
            // The C2 length is the total length minus 97. For a 113-byte input, C2 is 16 bytes
            // (hex 130–161) and C3 is hex 162–225. Input shorter than 97 bytes makes the length
            // negative, and substring then throws.
            int c2HexLength = (cipherData.length - 97) * 2;
            int c2End = c2HexLength + 130;
            byte[] c2Bytes = Util.hexToByte(cipherHex.substring(130, c2End));
            byte[] c3Bytes = Util.hexToByte(cipherHex.substring(c2End, c2HexLength + 194));
            SM2 sm2 = SM2.Instance();
            BigInteger userD = new BigInteger(1, privateKey);
            ECPoint c1Point = sm2.ecc_curve.decodePoint(c1Bytes);
            Cipher cipher = new Cipher();
            // Init_dec must run before Decrypt, which must run before Dofinal. The returned
            // plaintext is c2Bytes after Decrypt has processed it, and Dofinal yields the hash
            // compared against C3.
            cipher.Init_dec(userD, c1Point);
            cipher.Decrypt(c2Bytes);
            byte[] c3 = new byte[32];
            cipher.Dofinal(c3);
            return Arrays.equals(c3, c3Bytes) ? c2Bytes : null;
        }
        return null;
    }


    /*************************************非对称密码算法***************************************************/

    @Override
    public ResultCode SKF_GenerateKeyPair_ECC(ECCPublicKeyBlob pECCPublicKeyBlob, ECCPrivateKeyBlob pECCPrivateKeyBlob) {
        if (pECCPublicKeyBlob == null || pECCPrivateKeyBlob == null) {
            return ResultCode.SAR_OBJERR;
        }

        SM2Utils sm2_sign_Utils = new SM2Utils();
        PKI_DATA publicDataBlob, privateDataBlob;

        publicDataBlob = new PKI_DATA();
        privateDataBlob = new PKI_DATA();

        int ret = sm2_sign_Utils.generateKeyPair(publicDataBlob, privateDataBlob);

        if (ret != 0) {
            return ResultCode.SAR_GENKEYERR;
        }

        CoreLib oCoreLib = new CoreLib();

        PKI_DATA signatureResult = new PKI_DATA();
        // The public blob parses the raw generator bytes itself. The private blob takes the raw
        // value as its D coordinate.
        pECCPublicKeyBlob.readFromByteArray(publicDataBlob.getValue());
        pECCPrivateKeyBlob.setDCoordinate(privateDataBlob.getValue());
        return ResultCode.SAR_OK;
    }

    @Override
    public ResultCode SKF_RSAVerify(RSAPublicKeyBlob pubKeyBlob, byte[] data, byte[] signature) {
        return null;
    }

    /**
     * Decrypts the blob's serialized form with the private D coordinate. It returns null when
     * either argument is null or when decryption throws, because the exception is only printed.
     */
    @Override
    public byte[] SKF_ExternalDecrypt_ECC(ECCPrivateKeyBlob pECCPrivateKeyBlob, ECCCipherBlob pData) {

        byte[] plaintext = null;
        if (pECCPrivateKeyBlob != null && pData != null) {
            SM2Utils utils = new SM2Utils();
            byte[] dCoordinate = pECCPrivateKeyBlob.getDCoordinate();
            try {
                plaintext = utils.decrypt(dCoordinate, pData.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return plaintext;

    }

    /**
     * Signs pbData directly as the digest with the private D coordinate. The signature is stored
     * in pSignature as a hex string. A non-zero signer result or any exception gives
     * SAR_SM2_COMPUTEERR.
     */
    @Override
    public ResultCode SKF_ExternalSign_ECC(ECCPrivateKeyBlob pECCPrivateKeyBlobecc, byte[] pbData, ECCSignatureBlob pSignature) {
        if (pECCPrivateKeyBlobecc == null || pbData == null || pSignature == null) {
            return ResultCode.SAR_OBJERR;
        }

        SM2 sm2 = SM2.Instance();

        PKI_DATA signatureResult = new PKI_DATA();
        PKI_DATA inHash = new PKI_DATA(pbData);

        PKI_DATA inPriKey = new PKI_DATA(pECCPrivateKeyBlobecc.getDCoordinate());
        try {

            int ret = sm2.sm2Sign.SignData(inPriKey, inHash, signatureResult);

            if (ret != 0) {

                return ResultCode.SAR_SM2_COMPUTEERR;

            }
            pSignature.setSignature(HextoString.bytes2string(signatureResult.getValue()));
        } catch (Exception e) {

            e.printStackTrace();
            return ResultCode.SAR_SM2_COMPUTEERR;

        }

        return ResultCode.SAR_OK;
    }

    @Override
    public ResultCode setServerAuthInfo(String name, String pwd, List<ServerInfo> slist) {
        // Exactly one server is accepted. Zero or several entries give SAR_INDATALENERR and leave
        // serverInfo unchanged.
        if (slist.size() != 1) {
            Log.e(TAG, "setServerAuthInfo: 目前暂时只支持一个服务器");
            return ResultCode.SAR_INDATALENERR;
        }
        serverInfo = slist.get(0);
        return ResultCode.SAR_OK;
    }

/*****************************************数字信封******************************************************************/

    @Override
    public String SKF_SealEnvelopeAndSignData(byte[] plainText, ECCPublicKeyBlob pubKeyBlob, ECCPrivateKeyBlob priBlob, ECCSignatureBlob sign) throws SecureCoreException {

        if (plainText == null || plainText.length == 0) {

            throw new SecureCoreException(ResultCode.SAR_OBJERR.value(), ResultCode.SAR_OBJERR.toString());

        }

        if (pubKeyBlob == null || pubKeyBlob.toString().length() == 0) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value(), ResultCode.SAR_OBJERR.toString());
        }

        if (priBlob == null || priBlob.toString().length() == 0) {
            throw new SecureCoreException(ResultCode.SAR_OBJERR.value(), ResultCode.SAR_OBJERR.toString());
        }


        CoreLib oCoreLib;
        oCoreLib = new CoreLib();

        //获取服务器公钥
        PKI_DATA ServerPubBlob;
        ServerPubBlob = new PKI_DATA();
        // The server public key is expected as at least 64 bytes, x then y. Fewer bytes make the
        // arraycopy calls below throw.
        oCoreLib.SDF_GetServerPub(nSerialNumber, ServerPubBlob); //此处为服务器签名验证公钥
        Log.i(TAG, "pubKeyData: " + HextoString.bytes2string(ServerPubBlob.getValue()));
        //第一个参数为无效值
        //组成ECC签名公钥
        byte[] x = new byte[32];
        System.arraycopy(ServerPubBlob.getValue(), 0, x, 0, 32);
        byte[] y = new byte[32];
        System.arraycopy(ServerPubBlob.getValue(), 32, y, 0, 32);
        ECCPublicKeyBlob ServerPublicKey;
        ServerPublicKey = new ECCPublicKeyBlob();
        ServerPublicKey.setXCoordinate(x);
        ServerPublicKey.setYCoordinate(y);

        Log.i(TAG, "ServerPublicKey: " + ServerPublicKey.toString());

        SysDataPading sysDataPading = new SysDataPading();
        byte[] plainText4Pading = plainText;
        // Padding is applied before SM4, so the input can be any length. The opening side removes
        // it with DataFormatHex4Decrypt.
        plainText4Pading = sysDataPading.DataFormatHex4Encrypt(plainText);

        byte[] sysKey;
        String sysKeyStr;
        // A fresh 16-byte SM4 key for each envelope, which is the value that gets encrypted to the
        // server and hashed for the signature.
        sysKey = SKF_GenRandom(16);
        sysKeyStr = HextoString.bytes2string(sysKey);

        ISessionKeyimp sessionKey;
        byte[] encData;
        // A 32-byte all-zero IV passed through BlockCipherParam. The opening side uses the same
        // zero IV.
        byte[] enc_iv = new byte[32];


        sessionKey = new ISessionKeyimp(Algorithm.SGD_SM4_ECB.name());
        sessionKey.setSymmeKey(sysKeyStr);

        BlockCipherParam cipherParam;
        cipherParam = new BlockCipherParam();
        cipherParam.setIV(enc_iv);

        sessionKey.SKF_EncryptInit(cipherParam);

        encData = sessionKey.SKF_Encrypt(plainText4Pading);


        //封装数字信封
        ECCCipherBlob signEnvBlob;

        signEnvBlob = new ECCCipherBlob();
        Log.i(TAG, "ext  pubKeyBlob::::::::::::: " + ServerPublicKey.toString());//服务端
        // The session key is encrypted under the server's public key, so with 16 key bytes the
        // cipher part is 16 bytes long.
        ResultCode result = SKF_ExtECCEncrypt(ServerPublicKey, sysKey, signEnvBlob);

        if (result.value() != ResultCode.SAR_OK.value()) {
            //查表 公钥算法加密错误
            throw new SecureCoreException(result.value(), result.toString());
        } else {
            Log.i(TAG, "cipherBlob: " + HextoString.bytes2string(signEnvBlob.toByteArray()));
        }
        //试解密，结果不参与后续计算
        byte[] sysKeyTest = null;
        sysKeyTest = SKF_ExternalDecrypt_ECC(priBlob, signEnvBlob);
        if (sysKey == null) {
            throw new SecureCoreException(ResultCode.SAR_DECRYPTERR.value(), ResultCode.SAR_DECRYPTERR.toString());
        }

        // Layout in hex characters for a 16-byte key: zeros 0–63, x 64–127, zeros 128–191, y
        // 192–255, hash 256–319, length field 320–327, key ciphertext 328–359, reserved 360–455,
        // marker 456–463, data from 464.
        String PubBlob;
        //补位
        PubBlob = "0000000000000000000000000000000000000000000000000000000000000000";
        //x坐标
        PubBlob += HextoString.bytes2string(signEnvBlob.getXCoordinate());
        //补位
        PubBlob += "0000000000000000000000000000000000000000000000000000000000000000";
        //y坐标
        PubBlob += HextoString.bytes2string(signEnvBlob.getYCoordinate());
        //hash值
        PubBlob += HextoString.bytes2string(signEnvBlob.getHash());
        //信封数据长度值
        PubBlob += HextoString.byte2string((byte) signEnvBlob.getCipher().length, 4);
        PubBlob += HextoString.bytes2string(signEnvBlob.getCipher());
        //预留字段
        PubBlob += "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";


        SM2 sm2 = SM2.Instance();
        PKI_DATA sysKeyData = new PKI_DATA(sysKey);
        PKI_DATA user_id = new PKI_DATA("1234567812345678");
        PKI_DATA Pubbyte = new PKI_DATA(HextoString.string2bytes("04" + pubKeyBlob.toString()));
        PKI_DATA ZResult = new PKI_DATA();
        // SM3 over the session key combined with the signer's public key and the fixed user ID.
        // The opening side recomputes this with the server key and verifies the signature against
        // it.
        int ret = sm2.sm3Digest.SM32hash(sysKeyData, Pubbyte, user_id, ZResult);
        if (ret != 0) {
            throw new SecureCoreException(ResultCode.SAR_HASHERR.value(), ResultCode.SAR_HASHERR.toString());
        }
        result = SKF_ExternalSign_ECC(priBlob, ZResult.getValue(), sign);

        if (result.value() != ResultCode.SAR_OK.value()) {
            throw new SecureCoreException(result.value(), result.toString());
        }


        // Appends a fixed marker so the data starts at hex offset 464, the offset the opening side
        // reads from.
        PubBlob = PubBlob + "01040000";

        return PubBlob + HextoString.bytes2string(encData);

    }

    /**
     * Constant 0 passed as the serial argument to every CoreLib and SignJni call in this class.
     */
    static final long nSerialNumber = 0;

    /**
     * Reverses SKF_SealEnvelopeAndSignData. It parses the fixed hex offsets, recovers the SM4 key
     * with decryptKey, decrypts and unpads the data, then verifies signdata over the key's Z-hash
     * using the server public key. Any failure throws SecureCoreException.
     */
    @Override
    public byte[] SKF_OpenEnvelopeaAndVerifySign(String envelope, ECCPublicKeyBlob verifyKey, ECCPrivateKeyBlob decryptKey, ECCSignatureBlob signdata) throws SecureCoreException {

        CoreLib oCoreLib;
        oCoreLib = new CoreLib();

        //获取服务器公钥
        PKI_DATA ServerPubBlob;
        ServerPubBlob = new PKI_DATA();
        oCoreLib.SDF_GetServerPub(nSerialNumber, ServerPubBlob); //此处为服务器签名验证公钥
        Log.i(TAG, "pubKeyData: " + HextoString.bytes2string(ServerPubBlob.getValue()));
        //第一个参数为无效值
        //组成ECC签名公钥
        byte[] x = new byte[32];
        System.arraycopy(ServerPubBlob.getValue(), 0, x, 0, 32);
        byte[] y = new byte[32];
        System.arraycopy(ServerPubBlob.getValue(), 32, y, 0, 32);
        ECCPublicKeyBlob ServerPublicKey;
        ServerPublicKey = new ECCPublicKeyBlob();
        ServerPublicKey.setXCoordinate(x);
        ServerPublicKey.setYCoordinate(y);

        Log.i(TAG, "ServerPublicKey: " + ServerPublicKey.toString());


        //按报文头格式解析出非对称密文
        ECCCipherBlob signEnvBlob;
        signEnvBlob = new ECCCipherBlob();
        signEnvBlob.setXCoordinate(HextoString.HexString2Bytes(envelope.substring(64, 64 + 64)));
        signEnvBlob.setYCoordinate(HextoString.HexString2Bytes(envelope.substring(64 + 64 + 64, 64 + 64 + 64 + 64)));
        signEnvBlob.setHash(HextoString.HexString2Bytes(envelope.substring(320 - 64, 320)));
        // The first byte of the 4-byte field times 2 gives the hex length. For example, 0x10 gives
        // 32 hex characters at 328–359. A first byte of 0x80 or more is negative in Java, and the
        // substring below then throws.
        int EncDataSymKeyCiperlengt = HextoString.HexString2Bytes(envelope.substring(320, 320 + 8))[0] * 2;
        Log.i(TAG, "EncDataSymKeyCiperlengt: " + EncDataSymKeyCiperlengt);
        signEnvBlob.setCipher(HextoString.HexString2Bytes(envelope.substring(320 + 8, 320 + 8 + EncDataSymKeyCiperlengt)));

        // The data always starts at hex offset 464. That matches the sealing layout when the key
        // ciphertext is 16 bytes.
        byte[] encData = HextoString.HexString2Bytes(envelope.substring(64 + 320 + 80));//十六进制转化为字节数组


        //非对称密钥解密报文得到对称密钥
        byte[] sysKey = null;


        Log.i(TAG, "cipherBlob: " + HextoString.bytes2string(signEnvBlob.toByteArray()));
        // A null result from decryption means the key could not be recovered, and it becomes
        // SAR_DECRYPTERR.
        sysKey = SKF_ExternalDecrypt_ECC(decryptKey, signEnvBlob);
        if (sysKey == null) {
            throw new SecureCoreException(ResultCode.SAR_DECRYPTERR.value(), ResultCode.SAR_DECRYPTERR.toString());
        }


        //生成对称算法用的辅助variable
        ISessionKeyimp sessionKey;
        String sysKeyStr;
        byte[] dec_iv = new byte[32];
        sessionKey = new ISessionKeyimp(Algorithm.SGD_SM4_ECB.name());
        sysKeyStr = HextoString.bytes2string(sysKey);
        sessionKey.setSymmeKey(sysKeyStr);

        BlockCipherParam DecryptParam;

        DecryptParam = new BlockCipherParam();
        // Same 32-byte zero IV as used when sealing. Initialization goes through SKF_EncryptInit
        // even though SKF_Decrypt follows.
        DecryptParam.setIV(dec_iv);
        //对称算法初始化
        sessionKey.SKF_EncryptInit(DecryptParam);

        //用对称密钥解密报文正文
        byte[] decData = sessionKey.SKF_Decrypt(encData);


        SysDataPading sysDataPading = new SysDataPading();

        //去数据填充
        byte[] planText = sysDataPading.DataFormatHex4Decrypt(decData);


        //sm2验签
        SM2 sm2 = SM2.Instance();
        PKI_DATA sysKeyData = new PKI_DATA(sysKey);
        PKI_DATA user_id = new PKI_DATA("1234567812345678");
        // The expected signer is the server, so its key string, prefixed with "04", enters the
        // Z-hash. signdata must match that key.
        PKI_DATA Pubbyte = new PKI_DATA(HextoString.string2bytes("04" + ServerPublicKey.toString()));
        PKI_DATA ZResult = new PKI_DATA();
        int ret = sm2.sm3Digest.SM32hash(sysKeyData, Pubbyte, user_id, ZResult);
        if (ret != 0) {
            throw new SecureCoreException(ResultCode.SAR_HASHERR.value(), ResultCode.SAR_HASHERR.toString());
        }
        // Plaintext is returned only after the signature checks out. Any other result is thrown
        // with its own code.
        ResultCode result = SKF_ECCVerify(ServerPublicKey, ZResult.getValue(), signdata);
        if (result.value() != ResultCode.SAR_OK.value()) {
            throw new SecureCoreException(result.value(), result.toString());
        }
        return planText;

    }

    /***************************************主密钥与会话密钥*****************************************************/
    @Override
    public IHash SKF_DigestInit(long ulAlgID, ECCPublicKeyBlob pPubKey, byte[] pucID)
            throws SecureCoreException {
        // Builds the hash object from the public key and ID. ulAlgID is not passed on.
        return new IHashImp(pPubKey, pucID);
    }


    /*********************************************备份导出**********************************************/
    @Override
    public byte[] backALlInfo() {

        PHlog.d(TAG, "backALlInfo: filePath:" + filePath);
        GZIPUtil gzipUtil = new GZIPUtil();
        File sourceFile = new File(filePath);

        File tarFile = new File(ParentPath + "/release_package.tar");
        try {
            gzipUtil.tarFiles(filePath, sourceFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] tarBytes;
        tarBytes = ReadFilebyte(tarFile.toString());

        //加密
        if(tarBytes == null|| tarBytes.length==0){
            return tarBytes;
        }
        // Fixed hex key string passed to SM4Utils, so every backup is encrypted under the same
        // key.
        String key_aes = "31323334353637383132333435363738";
        SM4Utils sm4 = new SM4Utils(key_aes,true,"");
        String cipherText1 = sm4.encryptData_ECB1(HextoString.bytes2string(tarBytes),true);

        Log.i(TAG,"backALlInfo: 密文："+cipherText1);
        // The hex ciphertext from SM4Utils is converted back into bytes for the caller.
        return HextoString.string2bytes(cipherText1);
    }

    /**
     * Reads the whole file into an array sized from File.length, in 100-byte reads placed at
     * offset i*100. For a 250-byte file that gives chunks at 0, 100 and 200. A file that cannot be
     * opened leaves content null, and null is returned.
     */
    public byte[] ReadFilebyte(String path) {
        File f = null;
        FileInputStream fis = null;
        byte[] content = null;

        try {

            f = new File(path);
            Log.i(TAG, "ReadFilebyte: f.length()：" + f.length());
            //打开文件
            fis = new FileInputStream(f);
            //初始化文件大小
            content = new byte[(int) f.length()];
            byte[] temp = new byte[100];
            int i = 0;
            int len = 0;
            while ((len = fis.read(temp)) > 0) {
                System.arraycopy(temp, 0, content, i * 100, len);
                i++;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                //读取文件内容完成关闭文件
                fis.close();
            } catch (Exception e2) {
            }
        }
        return content;
    }

    //获取版本
    public static String SKF_GetVersion() {
        // Fixed version string reported by this class.
        return "2.1.2";
    }
}
