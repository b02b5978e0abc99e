package MelsaTor;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA binding to the native library MelsaTor. The name is mapped by JNA to the platform file
 * name, such as libMelsaTor.so or MelsaTor.dll. The library loads when this interface is first
 * initialized. If loading fails, an UnsatisfiedLinkError is thrown at that first use, and later
 * uses fail with NoClassDefFoundError. Every method returns an int status, which is never turned
 * into an exception here. SOF_OpenSession writes the session into the PointerByReference; its
 * getValue() is the Pointer every other method takes. Each byte[] reaches native code only as
 * memory, without its size, so each length argument must not exceed the array's length. Text such
 * as file names, XML or OIDs goes in as byte[], so the caller chooses its encoding. Outputs are
 * written into caller-supplied byte[] arrays, with the length reported through the paired
 * IntByReference.
 */
public interface TopSvsSdk0020Interface extends Library {
    //加载动态库
    public static TopSvsSdk0020Interface TopCspSdk0020Inter = Native.loadLibrary("MelsaTor",
            TopSvsSdk0020Interface.class);

    //初始化
    public int SOF_OpenSession(PointerByReference pSessionHandle,byte[] pszDir,int nDirLen);

    //关闭会话
    public int SOF_CloseSession(Pointer sessionHandle);

    //SOF_SetCertTrustList 增加可信根证书
    public int SOF_SetCertTrustList(Pointer sessionHandle,byte[] p7SignedData,byte[] pszRootSub,int nDataLen);

    //SOF_GetCertTrustListAltNames 获取可信证书列表
    public int SOF_GetCertTrustListAltNames(Pointer sessionHandle,byte[] pszAltNames,IntByReference pnAltNamesLen);

    //SOF_GetCertTrustList 获取可信证书列表
    public int SOF_GetCertTrustList(Pointer sessionHandle,byte[] pszAltNames,byte[] p7SignCert,IntByReference pnSignCertLen);

    //删除证书
    public int SOF_DelCertTrustList(Pointer sessionHandle,byte[] pszAltNames,int nAltNamesLen);

    //初始化证书应用策略
    public int SOF_InitCertAppPolicy(Pointer sessionHandle,byte[] pszOIDs,int nOIDsLen);

    //设置签名方式
    public int SOF_SetSignMethod(Pointer sessionHandle,int nAsymmAlgID);

    //获取签名方式
    public int SOF_GetSignMethod(Pointer sessionHandle,IntByReference pnAsymmAlgID);

    //设置加解密方式
    public int SOF_SetEncryptMethod(Pointer sessionHandle,int nAsymmAlgID);

    //获取加解密方式
    public int SOF_GetEncryptMethod(Pointer sessionHandle,IntByReference pnAsymmAlgID);

    //获取服务器证书
    public int SOF_GetServerCertificate(Pointer sessionHandle,int nKeyIndex,byte[] pCertBuff,IntByReference pnCertBuffLen);

    //生成随机数
    public int SOF_GenRandom(Pointer sessionHandle,int nRandomLength,byte[] pbRandom,IntByReference pnRandomLen);

    //获取证书信息
    public int SOF_GetCertInfo(Pointer sessionHandle,byte[] pbCert,int nCertLen,int nInfoType,byte[] pInfoValue,IntByReference pnInfoValueLen);

    //获取证书信息根据OID
    public int SOF_GetCertInfoByOid(Pointer sessionHandle,byte[] pbCert,int nCertLen,byte[] pbOid,int nOidLen,byte[] pValueBuff,IntByReference pnValueBuffLen);

    //验证证书
    public int SOF_ValidateCert(Pointer sessionHandle,byte[] pbCert,int nCertLen,IntByReference pnResult);

    //签名数据
    public int SOF_SignData(Pointer sessionHandle,byte[] szData,int nDataLen,byte[] pbSignedValue,IntByReference pnSignedValueLen);

    //验证签名
    public int SOF_VerifySignedData(Pointer sessionHandle,byte[] szData,int nDataLen,byte[] pbCert,int nCertLen,
                                    byte[] pbSignedValue,int nSignedValueLen);

    //签名文件
    public int SOF_SignFile(Pointer sessionHandle,byte[] szFileName,int nFileNameLen,byte[] pbSignedValue,IntByReference pnSignedValueLen);

    //验证文件
    public int SOF_VerifySignedFile(Pointer sessionHandle,byte[] szFileName,int nFileNameLen,byte[] pbCert,int nCertLen,
                                    byte[] pbSignedValue,int nSignedValueLen);

    //加密数据
    public int SOF_EncryptData(Pointer sessionHandle,byte[] pbRecipientCert,int nRecipientCertLen,byte[] pbOriginalData,int nOriginalDataLen,
                               byte[] pbEnvelopedData,IntByReference pnEnvelopedDataLen);

    //解密数据
    public int SOF_DecryptData(Pointer sessionHandle,byte[]pbPassword,int nPasswordLen,byte[] pbEnvelopedData,int nEnvelopedDataLen,
                               byte[]pbOriginalData,IntByReference pnOriginalDataLen);

    //加密文件
    public int SOF_EncryptFile(Pointer sessionHandle,byte[] pszFileName,int nFileNameLen,byte[] pbCert,int nCertLen,
                               byte[] pszEnvelopedFileName,int nEnvelopedFileNameLen);

    //解密文件
    public int SOF_DecryptFile(Pointer sessionHandle,byte[]pbPassword,int nPasswordLen,byte[] pszEnvelopedFileName,
                               int nEnvelopedFileNameLen,byte[] pszFileName,int nFileNameLen);

    //签名原文-普通签名
    public int SOF_SignMessage(Pointer sessionHandle,byte[] pbOriginalData,int nOriginalDataLen,byte[] pbSignedMessage,
                               IntByReference pnSignedMessageLen);

    //验证签名原文-普通签名
    public int SOF_VerifySignedMessage(Pointer sessionHandle,byte[] pbSignedMessage,int nSignedMessageLen);

    //签名原文-分离签名
    public int SOF_SignMessageDetach(Pointer sessionHandle,byte[] pbOriginalData,int nOriginalDataLen,byte[] pbSignedMessage,
                                     IntByReference pnSignedMessageLen);

    //验证签名原文-分离签名
    public int SOF_VerifySignedMessageDetach(Pointer sessionHandle,byte[] pbSignedMessage,int nSignedMessageLen,
                                             byte[] pbOriginalData,int nOriginalDataLen);

    //从签名消息中获取信息
    public int SOF_GetInfoFromSignedMessage(Pointer sessionHandle,byte[] pbSignedMessage,int nSignedMessageLen,
                                            int nInfoType,byte[] pInfoValue,IntByReference pnInfoValueLen);

    //签名XML
    /**
     * SOF_SignDataXML
     * @param sessionHandle    会话
     * @param pszinXML         输入的原XML字符串
     * @param nInXMLLen        对应 pszinXML长度
     * @param pOutSignedXML    签名后的XML
     * @param pnOutSignedXMLLen 对应 pOutSignedXML长度
     */
    public int SOF_SignDataXML(Pointer sessionHandle,byte[] pszinXML,int nInXMLLen,byte[] pOutSignedXML,IntByReference pnOutSignedXMLLen);

    //验证XML签名
    public int SOF_VerifySignedDataXML(Pointer sessionHandle,byte[] pbSignedXML,int nSignedXMLLen);

    //从签名XML中获取信息
    public int SOF_GetXMLSignatureInfo(Pointer sessionHandle,byte[] pbSignedXML,int nSignedXMLLen,int nInfoType,
                                       byte[] pInfoValue,IntByReference pnInfoValueLen);

    //创建时间戳请求
    public int SOF_CreateTimeStampRequest(Pointer sessionHandle,byte[] pbDigestValue,int nDigestValueLen,byte[] pbTimeStampRequest,
                                          IntByReference pnTimeStampRequestLen);

    //创建时间戳响应
    public int SOF_CreateTimeStampResponse(Pointer sessionHandle,byte[] pbTimeStampRequest,int nTimeStampRequestLen,
                                           byte[] pbTimeStampResponse,IntByReference pnTimeStampResponseLen);

    //验证时间戳
    public int SOF_VerifyTimeStamp(Pointer sessionHandle,byte[] pbTimeStampResponse,int nTimeStampResponseLen,
                                   byte[] pbDigestValue,int nDigestValueLen);

    //从时间戳中解析信息
    public int SOF_GetTimeStampInfo(Pointer sessionHandle,byte[] pbTimeStampResponse,int nTimeStampResponseLen,
                                    int nInfoType,byte[] pInfoValue,IntByReference pnInfoValueLen);

    /**
     * SOF_VerifySignedData_ex 根据签名数据、原文及证书验证签名
     * @param sessionHandle     连接的会话句柄
     * @param pbCert            签名证书信息
     * @param nCertLen          签名证书信息长度
     * @param pbSignedValue     签名值
     * @param nSignedValueLen   签名长度
     * @param szData            明文
     * @param nDataLen          明文长度
     */
    public int SOF_VerifySignedData_ex(Pointer sessionHandle,byte[] pbCert,int nCertLen,byte[] pbSignedValue,int nSignedValueLen,byte[] szData,int nDataLen);

    /**
     * Takes no session handle, so nothing in its arguments ties the value it returns to a
     * particular session.
     */
    public int SOF_GetLastError();
}
