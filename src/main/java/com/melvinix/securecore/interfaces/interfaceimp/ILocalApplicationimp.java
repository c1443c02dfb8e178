/*
 * Represents one opened application, backed by a directory whose subdirectories are its
 * containers, and runs PIN operations for it against a remote server. A PIN is hashed and the hash
 * is split in two: the first half is compared with a value stored locally, and the second half is
 * posted to the server, whose reply decides the result. Failure and remaining-try counters are
 * read from the application directory, and written back to it, through
 * ApplicationAndContainerUtils. Container create, open, delete and enumerate work on that
 * directory and share openContainerList, where an entry whose containerDir is null counts as
 * closed and is purged later. SKF_CloseApplication nulls applicationDir, after which the container
 * and verify methods refuse to work.
 */
package com.melvinix.securecore.interfaces.interfaceimp;

import android.content.Context;
import android.util.Log;

import com.melvinix.securecore.CoreLib;
import com.melvinix.securecore.bean.Algorithm;
import com.melvinix.securecore.bean.ECCPrivateKeyBlob;
import com.melvinix.securecore.bean.ECCPublicKeyBlob;
import com.melvinix.securecore.bean.HttpCode;
import com.melvinix.securecore.bean.Message;
import com.melvinix.securecore.bean.PINInfo;
import com.melvinix.securecore.bean.PKI_DATA;
import com.melvinix.securecore.bean.PLong;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.bean.ServerInfo;
import com.melvinix.securecore.bean.returnData;
import com.melvinix.securecore.exception.SecureCoreException;
import com.melvinix.securecore.interfaces.ILocalApplication;
import com.melvinix.securecore.interfaces.ILocalContainer;
import com.melvinix.securecore.utils.ApplicationAndContainerUtils;
import com.melvinix.securecore.utils.HextoString;
import com.melvinix.securecore.utils.HttpInfo;
import com.melvinix.securecore.utils.OkHttpUtils;
import com.melvinix.securecore.utils.PHlog;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/***
 * 高安全组合软件的CSP应用层的接口实现
 * 需要重写的接口：
 * ***************************************************
 * 1. SKF_CreateContainer    			创建容器
 * 2. SKF_OpenContainer	  				打开容器
 * 3. SKF_EnumContainer 				枚举容器
 * 4. SKF_DeleteContainer 				删除容器
 * 5. SKF_CloseApplication				释放内存中的数据
 *
 * ***************************************************
 */

public class ILocalApplicationimp implements ILocalApplication {
    /**
     * Set only by the constructor, to Path/name, and cleared by SKF_CloseApplication. Null is the
     * closed marker that the container and verify methods test first.
     */
    public File applicationDir = null;    // 应用所在目录的句柄
    /**
     * Number of tries restored after a successful verify or unblock. It is static and public, so a
     * change affects every instance.
     */
    public static int RetryTime = 6; //重试次数
    String TAG = "ILocalApplicationimp";
    String applicationName = "";
    /**
     * Holds the container most recently created or opened; each such call overwrites it.
     */
    ILocalContainer returnObject;
    ApplicationAndContainerUtils applicationAndContainerUtils = new ApplicationAndContainerUtils();
    /**
     * Tracks the ILocalContainerimp instances handed out by create and open. Entries are not
     * removed when a container closes, only when a later create, open or delete finds containerDir
     * null.
     */
    List<ILocalContainerimp> openContainerList = new ArrayList<ILocalContainerimp>(16);  //内存中已打开的容器列表

    @Override
    public String getName() {
        return applicationName;
    }
    private Context context = null;
    private ServerInfo serverInfo = null;
    /**
     * Private, so instances can only be built through the four-argument constructor, which checks
     * the directory.
     */
    private ILocalApplicationimp() {
    }
    /**
     * Throws SAR_APPLICATIONNAMEINVALID unless Path/pszApplicationName already exists as a
     * directory; nothing is created here.
     */
    public ILocalApplicationimp(String pszApplicationName, String Path, Context context, ServerInfo serverInfo) throws SecureCoreException {
        applicationDir = new File(Path, pszApplicationName);
        if (!applicationDir.isDirectory()) {
            throw new SecureCoreException(ResultCode.SAR_APPLICATIONNAMEINVALID.value());
        }
        // Taken from the File rather than the argument, so for a name such as "a/b" the stored
        // name is "b".
        applicationName = applicationDir.getName();
        this.context = context;
        this.serverInfo = serverInfo;
    }

    /**
     * Only drops the directory handle; containers already in openContainerList are not closed and
     * keep their own state.
     */
    @Override
    public ResultCode SKF_CloseApplication() {
        applicationDir = null;
        return ResultCode.SAR_OK;
    }

    // 修改PIN：ulPINType为0时修改管理员PIN，否则修改用户PIN
    @Override
    public ResultCode SKF_ChangePIN(long ulPINType, String oldPIN, String newPIN, PLong retryTime) {
        // Index 0 is used as the failure count and index 1 as the remaining tries. Failure paths
        // below write back [0]+1 and [1]-1, e.g. [2,4] is stored as [3,3] and the caller sees 3.
        int[] LostCount=applicationAndContainerUtils.RetryCount(applicationDir.getAbsolutePath());
        Message message=new Message();
        message.getHeader().setBuss_id("12");
        message.getHeader().setVersion(HttpCode.getVersion());
        message.getHeader().setAuth_Code(HttpCode.getAuth_Code());
        message.getHeader().setApp_id(HttpCode.getApp_id());
        PHlog.d(TAG, "SKF_ChangePIN: applicationDir.getAbsolutePath()："+applicationDir.getAbsolutePath());
        // A missing PIN_ID stops the change before any hashing or network call.
        String PIN_ID=applicationAndContainerUtils.getPIN_ID(applicationDir.getAbsolutePath());
        if(PIN_ID==null){
            return ResultCode.SAR_READFILEERR;
        }
        message.getContent().setPhoneCode(applicationAndContainerUtils.getImie(context));
        message.getContent().setPIN_ID(PIN_ID);
        String newPINHash = applicationAndContainerUtils.HashDataWithnotPubKey(newPIN);
        String oldPINHash =null;
        // An admin change has no local check: the full old and new hashes go to the server, which
        // alone decides.
        if (ulPINType == 0L) {
            oldPINHash = applicationAndContainerUtils.HashDataWithnotPubKey(oldPIN);
            message.getContent().setAdminPIN(oldPINHash);
            message.getContent().setPinType("ADMIN_TYPE");
            message.getContent().setNewPIN(newPINHash);
        } else  //修改用户PIN
            {
            // With no tries left, the user change is refused locally and nothing is sent.
            if(LostCount[1]==0){
                retryTime.setRetryTime(LostCount[1]);
                return ResultCode.SAR_PINLOCKED;
            }else {
                String storePIN = applicationAndContainerUtils.getLocalPIN(applicationDir.getAbsolutePath());
                String oldPINFullHash = applicationAndContainerUtils.HashDataWithnotPubKey(oldPIN);
                // Cutting at length/2 puts the extra character of an odd-length hash in the second
                // half, e.g. 5 characters split 2 and 3. The stored half is cut the same way, so
                // both sides must agree on this split.
                oldPINHash = oldPINFullHash.substring(oldPINFullHash.length()/2);
                message.getContent().setUserPIN(oldPINHash); //原PIN不以明文发送
                message.getContent().setPinType("USER_TYPE");
                String newPINSecondHalfHash = newPINHash.substring(newPINHash.length()/2);
                String oldPINStorePINFirstHalfHash = oldPINFullHash.substring(0, oldPINFullHash.length() / 2);
                message.getContent().setNewPIN(newPINSecondHalfHash);
                // The first half of the old hash must match the locally stored half before the
                // server is asked. A mismatch costs one try and is persisted at once.
                if (!oldPINStorePINFirstHalfHash.equals(storePIN)) {
                    retryTime.setRetryTime(LostCount[1] - 1);
                    applicationAndContainerUtils.storeretryCount(applicationDir.getAbsolutePath(), LostCount[0] + 1, retryTime.getRetryTime());
                    return ResultCode.SAR_PINERR;
                }
            }
        }
        // OldPIN carries the full old hash for admin changes and only its second half for user
        // changes.
        message.getContent().setOldPIN(oldPINHash);
        String aRet ="";
        returnData returnDatacus;
        try {
            aRet = OkHttpUtils.getInstance().postJson(serverInfo,message);
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.SAR_SERVERCONNECTERR;
        }
        if(aRet == null || aRet.isEmpty()){
            return ResultCode.SAR_SERVERCONNECTERR;
        }else {
            try{
                returnDatacus=new Gson().fromJson(aRet,returnData.class);
                PHlog.d(TAG, "SKF_ChangePIN: 服务端返回值："+aRet);
                Log.d(TAG, "SKF_ChangePIN: 服务端返回值："+aRet);
                // A nonzero code from parseHttpErrorCode is returned as is, after a failed try is
                // counted. This also applies to admin changes, which share the same counters.
                ResultCode result= HttpInfo.parseHttpErrorCode(returnDatacus);
                if ( result.value!=0){
                    retryTime.setRetryTime(LostCount[1] - 1);
                    applicationAndContainerUtils.storeretryCount(applicationDir.getAbsolutePath(), LostCount[0] + 1, retryTime.getRetryTime());
                    return result;
                }else {
                    // Even a clean HTTP result must carry errorCode "0" in the message header;
                    // anything else is treated as a wrong PIN.
                    if ((returnDatacus.getMessage_header().getErrorCode()).equals("0")) {
                        String newPINFirstHalfHash = newPINHash.substring(0, newPINHash.length() / 2);
                        // Only user changes refresh the stored first half. The counters are
                        // written back as read, so a successful change does not restore tries
                        // already spent.
                        if (ulPINType != 0L) applicationAndContainerUtils.storePIN(applicationDir.getAbsolutePath(), newPINFirstHalfHash, LostCount[0], LostCount[1]);
                        retryTime.setRetryTime(LostCount[1]);
                        return ResultCode.SAR_OK;
                    } else {
                        retryTime.setRetryTime(LostCount[1] - 1);
                        applicationAndContainerUtils.storeretryCount(applicationDir.getAbsolutePath(), LostCount[0] + 1, retryTime.getRetryTime());
                        return ResultCode.SAR_SERVER_PININCORRECT;
                    }
                }
            }catch (Exception e){
                // Errors while parsing or reading the reply leave the stored counters unchanged
                // and report SAR_SERVERCOMMERR.
                retryTime.setRetryTime(LostCount[1]);
                return ResultCode.SAR_SERVERCOMMERR;
            }
        }
    }

    //校验PIN：userType为0时校验管理员PIN，否则校验用户PIN
    @Override
    public ResultCode SKF_VerifyPIN(long userType, String PIN, PLong retryTime) {
        // Returns before any counter is read when the application has been closed.
        if (applicationDir == null) {
            return ResultCode.SAR_ALREADYCLOSED;
        }
        Message message=new Message();
        PHlog.d(TAG, "SKF_VerifyPIN: applicationDir.getAbsolutePath()："+applicationDir.getAbsolutePath());
        int[] RetryCount=applicationAndContainerUtils.RetryCount(applicationDir.getAbsolutePath());
        PHlog.d(TAG, "SKF_VerifyPIN: 错误次数："+RetryCount[0]);
        PHlog.d(TAG, "SKF_VerifyPIN: 剩余次数："+RetryCount[1]);
        // Admin verification (buss_id 18) sends the full hash and skips both the lock check and
        // the local comparison.
        if (userType == 0L) {
            String PINHash = applicationAndContainerUtils.HashDataWithnotPubKey(PIN);
            message.getHeader().setBuss_id("18");
            message.getContent().setAdminPIN(PINHash);
        } else {
            // User verification (buss_id 11) is refused locally when no tries remain, without
            // contacting the server.
            if(RetryCount[1] ==0){
                return ResultCode.SAR_PINLOCKED;
            }else {
                message.getHeader().setBuss_id("11");
                String storePIN = applicationAndContainerUtils.getLocalPIN(applicationDir.getAbsolutePath());
                // An empty or missing stored half means no user PIN is held locally, which is
                // reported as SAR_DATAKEYERR.
                if (storePIN == null || storePIN.isEmpty()){
                    return ResultCode.SAR_DATAKEYERR;
                }else {
                    String PINHash = applicationAndContainerUtils.HashDataWithnotPubKey(PIN);
                    String PINFirstHash = PINHash.substring(0, PINHash.length() / 2);
                    String PINSecondHash = PINHash.substring(PINHash.length() / 2);
                    // Only the second half of the hash leaves the device, and only after the first
                    // half has matched locally.
                    if (!PINFirstHash.equals(storePIN)) {
                        retryTime.setRetryTime(RetryCount[1] - 1);
                        applicationAndContainerUtils.storeretryCount(applicationDir.getAbsolutePath(), RetryCount[0] + 1, retryTime.getRetryTime());
                        return ResultCode.SAR_PINERR;
                    }else
                        message.getContent().setPIN(PINSecondHash);
                }
            }
        }
        message.getHeader().setVersion("1");
        message.getHeader().setVersion(HttpCode.getVersion());
        message.getHeader().setAuth_Code(HttpCode.getAuth_Code());
        message.getHeader().setApp_id(HttpCode.getApp_id());
        // PIN_ID and the phone code are added after the branch, so both PIN types send them.
        String PIN_ID=applicationAndContainerUtils.getPIN_ID(applicationDir.getAbsolutePath());
        message.getContent().setPIN_ID(PIN_ID);
        message.getContent().setPhoneCode(applicationAndContainerUtils.getImie(context));

        String aRet ="";
        returnData returnDatacus;
        try {
            aRet = OkHttpUtils.getInstance().postJson(serverInfo,message);
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.SAR_SERVERCONNECTERR;
        }
        if(aRet == null || aRet.isEmpty()){
            return ResultCode.SAR_SERVERCONNECTERR;
        }else {
            try{
                returnDatacus=new Gson().fromJson(aRet,returnData.class);
                PHlog.d(TAG, "SKF_VerifyPIN: 服务端返回值："+aRet);
                ResultCode result= HttpInfo.parseHttpErrorCode(returnDatacus);
                // A server-side rejection counts against the same counters as a local mismatch.
                if ( result.value!=0){
                    retryTime.setRetryTime(RetryCount[1] - 1);
                    applicationAndContainerUtils.storeretryCount(applicationDir.getAbsolutePath(), RetryCount[0] + 1, retryTime.getRetryTime());
                    return result;
                }else {
                    if ((returnDatacus.getMessage_header().getErrorCode()).equals("0")) {
                        // A success for either PIN type resets the counters to 0 failures and
                        // RetryTime remaining, e.g. [3,3] becomes [0,6].
                        retryTime.setRetryTime(RetryTime);
                        applicationAndContainerUtils.storeretryCount(applicationDir.getAbsolutePath(), 0, RetryTime);
                        return ResultCode.SAR_OK;
                    } else {
                        retryTime.setRetryTime(RetryCount[1] - 1);
                        applicationAndContainerUtils.storeretryCount(applicationDir.getAbsolutePath(), RetryCount[0] + 1, retryTime.getRetryTime());
                        return ResultCode.SAR_SERVER_PININCORRECT;
                    }
                }
            }catch (Exception e){
                // Unlike the failure branches, parse errors touch neither retryTime nor the stored
                // counters.
                return ResultCode.SAR_SERVERCOMMERR;
            }
        }
    }

    @Override
    public ResultCode SKF_ClearSecureState() {
        return null;
    }

    @Override
    public ResultCode SKF_GetPINInfo(long ulPINType, PINInfo pPINInfo) {
        return null;
    }

    /**
     * Resets the user PIN with the admin PIN. The server receives the admin hash and the second
     * half of the new hash, and on success the first half is stored locally with the counters
     * reset. There is no local check of the admin PIN or of the lock state, so this also runs when
     * no user tries remain.
     */
    @Override
    public ResultCode SKF_UnblockPIN(String adminPIN, String newPIN, PLong retryTime) {
        String newPINHash = applicationAndContainerUtils.HashDataWithnotPubKey(newPIN);
        String newPINFirstHalfHash = newPINHash.substring(0, newPINHash.length() / 2);
        String newPINSecondHalfHash = newPINHash.substring(newPINHash.length() / 2);
        // Read only so the caller can be told the unchanged remaining count when the unblock does
        // not succeed.
        int[] RetryCount = applicationAndContainerUtils.RetryCount(applicationDir.getAbsolutePath());
        //调用服务端接口
        Message message=new Message();
        message.getHeader().setBuss_id("13");
        message.getHeader().setVersion(HttpCode.getVersion());
        message.getHeader().setAuth_Code(HttpCode.getAuth_Code());
        message.getHeader().setApp_id(HttpCode.getApp_id());
        String adminPINHash = applicationAndContainerUtils.HashDataWithnotPubKey(adminPIN);
        message.getContent().setAdminPIN(adminPINHash);
        message.getContent().setNewPIN(newPINSecondHalfHash);
        message.getContent().setPhoneCode(applicationAndContainerUtils.getImie(context));
        String PIN_ID=applicationAndContainerUtils.getPIN_ID(applicationDir.getAbsolutePath());
        message.getContent().setPIN_ID(PIN_ID);

        String aRet ="";
        returnData returnDatacus;
        try {
            aRet = OkHttpUtils.getInstance().postJson(serverInfo,message);
        } catch (IOException e) {
            e.printStackTrace();
            return ResultCode.SAR_SERVERCONNECTERR;
        }
        if(aRet == null || aRet.isEmpty()){
            // An empty reply reports the current remaining tries, while an IOException above
            // returns without setting retryTime.
            retryTime.setRetryTime(RetryCount[1]);
            return ResultCode.SAR_SERVERCONNECTERR;
        }else {
            try{
                returnDatacus=new Gson().fromJson(aRet,returnData.class);
                PHlog.d(TAG, "SKF_UnblockPIN: 服务端返回值："+aRet);
                ResultCode result= HttpInfo.parseHttpErrorCode(returnDatacus);
                // A server-side rejection here leaves the stored user counters untouched.
                if ( result.value!=0){
                    return result;
                }else {
                    if ((returnDatacus.getMessage_header().getErrorCode()).equals("0")) {
                        PHlog.d(TAG, "SKF_UnblockPIN: RetryTime："+RetryTime);
                        retryTime.setRetryTime(RetryTime);
                        // Replaces the stored first half and sets the counters to 0 failures and
                        // RetryTime remaining, which unlocks the user PIN.
                        applicationAndContainerUtils.storePIN(applicationDir.getAbsolutePath(),newPINFirstHalfHash, 0,RetryTime);
                        return ResultCode.SAR_OK;
                    } else {
                        retryTime.setRetryTime(RetryCount[1]);
                        return ResultCode.SAR_FAIL;
                    }
                }
            }catch (Exception e){
                retryTime.setRetryTime(RetryCount[1]);
                return ResultCode.SAR_SERVERCOMMERR;
            }
        }
    }


    /**
     * Creates the container directory, opens it as an ILocalContainerimp and records it in
     * openContainerList. The directory exists on disk before the open-list limit is checked.
     */
    @Override
    public ILocalContainer SKF_CreateContainer(String containerName) throws SecureCoreException {
        File file_Container = null;
        // A closed application is refused with SAR_APPLICATIONALREADYOPENED.
        if (applicationDir == null)    //应用所在的目录
        {
            throw new SecureCoreException(ResultCode.SAR_APPLICATIONALREADYOPENED.value());
        }
        // A null name and a name rejected by parseContainerName both give SAR_INVALIDPARAMERR.
        boolean isLegalContainerName=applicationAndContainerUtils.parseContainerName(containerName);
        if (containerName == null || !isLegalContainerName)
            //---------------容器名称参数检验
        {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }
        file_Container = new File(applicationDir, containerName);

        PHlog.d(TAG, "SKF_CreateContainer: filePath："+ file_Container.getPath() + file_Container.getName());
        // Any existing file or directory with that name blocks creation, so create never reuses a
        // container.
        if (file_Container.exists()) {  //------容器已经存在
            throw new SecureCoreException(ResultCode.SAR_CONTAINERALREADYEXIST.value());
        }
        try {
            // An error thrown while making the directory becomes SAR_FILEERR, with the code's name
            // as the message.
            file_Container.mkdir();
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw	new SecureCoreException(ResultCode.SAR_FILEERR.value(), ResultCode.SAR_FILEERR.toString());
        }
        PHlog.d(TAG, "SKF_CreateContainer: 创建文件的路径为："+ file_Container.getAbsolutePath());
        returnObject = new ILocalContainerimp(containerName, applicationDir.getAbsolutePath(), context, serverInfo);    //-------打开创建的容器
        //-----将打开的容器添加到打开容器列表中
        if (openContainerList.size() > 16) {
            //----判断容器是否已经关闭
            Iterator<ILocalContainerimp> iterator = openContainerList.iterator();
            // The purge runs only when more than 16 entries are held, so with exactly 16 the new
            // container is added as the 17th. Closed entries are those whose containerDir is null.
            while (iterator.hasNext()) {
                if (iterator.next().containerDir == null) {
                    iterator.remove();
                }
            }
            // If the list is still over the limit after purging, the directory just made is
            // removed, so a failed create leaves no empty container behind.
            if (openContainerList.size() > 16) {
                file_Container.delete();
                throw new SecureCoreException(ResultCode.SAR_FILEERR.value());
            }
        }
        // The cast relies on returnObject having just been assigned an ILocalContainerimp above.
        openContainerList.add((ILocalContainerimp) returnObject);        //----将打开的容器添加到列表中

        return returnObject;
    }

    /**
     * Deletes a container directory and its files, first closing a matching open instance. A
     * container that stays open after SKF_CloseContainer blocks the deletion.
     */
    @Override
    public ResultCode SKF_DeleteContainer(String containerName) {
        File file_Container = null;
        PHlog.d(TAG, "SKF_DeleteContainer: 删除容器接口："+containerName);
        if (applicationDir == null) {
            return ResultCode.SAR_ALREADYCLOSED;
        }

        if (containerName == null) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        if(!applicationAndContainerUtils.parseContainerName(containerName)){
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        file_Container = new File(applicationDir, containerName);   //----------应用目录下的容器子目录

        if (!file_Container.exists()) {
            return ResultCode.SAR_CONTAINERNOTEXIST;   //----------容器不存在
        }
        //----------部分容器可能已经关闭，将其清除出列表
        Iterator<ILocalContainerimp> iterator = openContainerList.iterator();
        // Walks the open list once, purging closed entries met before the match. After the first
        // matching entry is closed and removed, the loop stops, so later entries wait for another
        // pass.
        while (iterator.hasNext()) {
            ILocalContainerimp container = iterator.next();
            if (container.containerDir == null) {
                iterator.remove();
            } else if (!container.containerDir.getName().equals(containerName)) {
                continue;
            } else {
                // Closing is expected to null containerDir. If it still names this container, the
                // delete aborts with SAR_CONTAINERALREADYOPENED and nothing is removed from disk.
                container.SKF_CloseContainer();
                if (container.containerDir == null) {
                    iterator.remove();
                    break;
                } else if (container.containerDir.getName().equals(containerName)) {
                    return ResultCode.SAR_CONTAINERALREADYOPENED;

                }
            }
        }
        try {
            //-------先将容器目录下的所有文件删除
            PHlog.d(TAG, "SKF_DeleteContainer: 删除目标："+file_Container.getAbsolutePath());
            // Only direct children are deleted. A nonempty subdirectory fails its delete and
            // returns SAR_FAIL, and the files already removed stay gone.
            File[] subFiles = file_Container.listFiles();
            for (File file : subFiles) {
                if (!file.delete()) {
                    return ResultCode.SAR_FAIL;
                }
            }
            // The directory itself can only be removed once it is empty, which is why its files
            // are deleted first.
            if (!file_Container.delete()) {
                PHlog.d(TAG, "SKF_DeleteContainer: 删除失败");
                return ResultCode.SAR_FAIL;
            }
            return ResultCode.SAR_OK;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return ResultCode.SAR_FAIL;
        }
    }

    /**
     * Appends the names of every subdirectory of the application directory to the caller's list.
     * Plain files are skipped and the list is not cleared first, so existing entries stay and
     * repeated calls add duplicates.
     */
    @Override
    public ResultCode SKF_EnumContainer(List<String> containerNameArr) {
        if (applicationDir == null) {
            return ResultCode.SAR_NOTINITIALIZEERR;
        }
        if (containerNameArr == null) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
        // Synchronized on this, the same lock SKF_OpenContainer holds while it updates
        // openContainerList.
        synchronized (this) {
            File applicationFile = new File(applicationDir.getAbsolutePath());
            for (File containerDir :
                    applicationFile.listFiles()) {
                if (containerDir.isDirectory())
                    containerNameArr.add(containerDir.getName());
            }
        }
        return ResultCode.SAR_OK;
    }

    /**
     * Opens an existing container without creating anything. Each call builds a new
     * ILocalContainerimp, so opening the same name twice gives two list entries.
     */
    @Override
    public ILocalContainer SKF_OpenContainer(String containerName) throws SecureCoreException {
        if (applicationDir == null) {
            throw new SecureCoreException(ResultCode.SAR_NOTINITIALIZEERR.value());
        }
        if (containerName == null) {
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }
        boolean isLegalContainerName=applicationAndContainerUtils.parseContainerName(containerName);
        if(!isLegalContainerName){
            throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR.value());
        }
        if (!(new File(applicationDir, containerName)).exists()) {
            throw new SecureCoreException(ResultCode.SAR_CONTAINERNOTEXIST.value());
        }
        // The container is built before the capacity check, so a SAR_REACHMAXCONTAINERCOUNT
        // failure discards an instance that was already constructed.
        returnObject = new ILocalContainerimp(containerName, applicationDir.getAbsolutePath(), context, serverInfo);
        synchronized (this) {
            // Same limit as SKF_CreateContainer: closed entries are purged when more than 16 are
            // held, and the open fails if more than 16 remain.
            if (openContainerList.size() > 16) {
                Iterator<ILocalContainerimp> iterator = openContainerList.iterator();
                while (iterator.hasNext()) {
                    //--------- 判断容器是否已经关闭
                    if (iterator.next().containerDir == null) {
                        iterator.remove();
                    }
                }
                if (openContainerList.size() > 16) {
                    throw new SecureCoreException(ResultCode.SAR_REACHMAXCONTAINERCOUNT.value());
                }
            }
            openContainerList.add((ILocalContainerimp) returnObject);
        }
        return returnObject;
    }
    /****
     * 调用CoreLib.SDF_GenerateKeyPair_ECC生成ECC密钥对（密钥模长256）
     * @param pEccKeyParams ecc密钥算法
     * @param pPrivateKey 私钥（仅检查是否已创建）
     * @param pPublicKey 公钥（仅检查是否已创建）
     *
     * @return SAR_OK:成功；其他：失败
     ********/
    public ResultCode SKF_GenECCKeyPair(Algorithm pEccKeyParams, ECCPrivateKeyBlob pPrivateKey, ECCPublicKeyBlob pPublicKey) {
        // Both blobs must be non-null objects; their contents are neither read nor written here.
        if (pPrivateKey == null || pPublicKey == null) {
            //-----参数对象未创建
            return ResultCode.SAR_OBJERR;
        }
        CoreLib coreLib = new CoreLib();
        PKI_DATA pubKey=new PKI_DATA();
        PKI_DATA priKey=new PKI_DATA();
        // The first argument is passed as 0 and the key size is fixed at 256. The generated keys
        // land in the local pubKey and priKey objects, and any nonzero return is reported as
        // SAR_GENRANDERR.
        long retVal = coreLib.SDF_GenerateKeyPair_ECC(0, pEccKeyParams.value(), 256, pubKey, priKey);
        if (retVal != 0) {
            return ResultCode.SAR_GENRANDERR;
        }
        // Logs the sizes of both keys and the public key as hex; the private key bytes themselves
        // are not logged.
        PHlog.d(TAG, "SDF_GenerateKeyPair_ECC_PartOne: 公钥原文：" + pubKey.getSize());
        PHlog.d(TAG, "SDF_GenerateKeyPair_ECC_PartOne: 私钥原文：" + priKey.getSize());
        PHlog.d(TAG, "SDF_GenerateKeyPair_ECC_PartOne: 公钥原文：" + HextoString.Bytes2HexString(pubKey.getValue()));
        return ResultCode.SAR_OK;
    }
}
