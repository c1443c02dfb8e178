/*
 * Describes an opened application as the owner of its PINs and of named containers. Container
 * operations hand back ILocalContainer objects for later key work. PIN operations take a PLong
 * out-parameter from the caller alongside the returned status, so the caller must allocate it.
 */
package com.melvinix.securecore.interfaces;

import com.melvinix.securecore.bean.PINInfo;
import com.melvinix.securecore.bean.PLong;
import com.melvinix.securecore.bean.ResultCode;
import com.melvinix.securecore.exception.SecureCoreException;

import java.util.List;

/**
 * Application-level operations: PINs and containers. Opening and creating a container report
 * failure by SecureCoreException; the other operations return a ResultCode.
 */
public interface ILocalApplication {
    public String getName();

    public ResultCode SKF_CloseApplication();

    public ResultCode SKF_ChangePIN(long ulPINType, String oldPIN, String newPIN, PLong retryTime);

    public ResultCode SKF_VerifyPIN(long userType, String PIN, PLong retryTime);

    public ResultCode SKF_ClearSecureState();

    public ResultCode SKF_GetPINInfo(long ulPINType, PINInfo pPINInfo);

    public ResultCode SKF_UnblockPIN(String adminPIN, String newPIN, PLong retryTime);

    public ILocalContainer SKF_CreateContainer(String containerName) throws SecureCoreException;

    public ResultCode SKF_DeleteContainer(String containerName);

    /**
     * Fills the caller's list with the names of the application's containers.
     */
    public ResultCode SKF_EnumContainer(List<String> containerNameArr);

    /**
     * Opening by name is how a container made earlier by SKF_CreateContainer is reached again;
     * failure arrives as SecureCoreException, not as a status.
     */
    public ILocalContainer SKF_OpenContainer(String containerName) throws SecureCoreException;
}
