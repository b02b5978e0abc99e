/*
 * Exposes a cryptographic device function set to Java by forwarding each call to a native binding
 * held in one static field that all instances share. The constructor copies that binding from
 * TopCspSdk0018Interface, and the forwarding methods then use it without any state of their own.
 * By parameter type, a device handle from SDF_OpenDevice goes to SDF_OpenSession. The session
 * handle that call writes is the first argument of every later method, and key, agreement and hash
 * state is identified by further handles or carried by that session. Results come back through JNA
 * by-reference objects and caller-allocated byte arrays, while the int return is the native
 * status. Apart from a 128-length check on file names and two list helpers that run
 * SDF_Encrypt_KEK or SDF_Decrypt_KEK over every map value, each method passes its arguments
 * straight through.
 */
package MelsaTor;

import MelsaTor.TopCspSdk0018Def.ClibECDSASignature;
import MelsaTor.TopCspSdk0018Def.ClibECDSArefPrivateKey;
import MelsaTor.TopCspSdk0018Def.ClibECDSArefPublicKey;
import MelsaTor.TopCspSdk0018Def.DeviceInfo;
import MelsaTor.TopCspSdk0018Def.ECCCipher;
import MelsaTor.TopCspSdk0018Def.ECCSignature;
import MelsaTor.TopCspSdk0018Def.ECCrefPrivateKey;
import MelsaTor.TopCspSdk0018Def.ECCrefPublicKey;
import MelsaTor.TopCspSdk0018Def.EnvelopedKeyBlob;
import MelsaTor.TopCspSdk0018Def.ManageKey;
import MelsaTor.TopCspSdk0018Def.RSArefPrivateKey;
import MelsaTor.TopCspSdk0018Def.RSArefPublicKey;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instances hold no fields of their own; every call goes through the static binding, so any
 * instance behaves the same as any other and several can coexist.
 */
public class TopCspSdk0018Api {

    /**
     * Set by the first constructor that finds it null and read by every forwarding method; later
     * constructors leave it as it is.
     */
    private static TopCspSdk0018Interface CspSdk0018Inter = null; //接口实例

    /**
     * Creating an instance is what binds the native interface; since all other members are
     * instance methods, a constructor has always run before any of them can be called.
     */
    public TopCspSdk0018Api() {

        try {
            // The binding is copied from the interface only while this field is still null. An
            // Error raised while resolving it is printed and rethrown, so no instance is left
            // without a binding.
            if (CspSdk0018Inter == null)
                CspSdk0018Inter = TopCspSdk0018Interface.CspSdk0018Inter;
        }
        catch (Error e) {
            // Only the message goes to standard output; the stack trace stays with the Error for
            // whoever catches it.
            System.out.println(e.getMessage());
            throw e;
        }
    }

    //获取设备handle
    public int SDF_OpenDevice(PointerByReference phDeviceHandle) {
        // The device handle is read afterwards with phDeviceHandle.getValue(); the returned int is
        // the native status, and the list helpers below treat 0 as success.
        return CspSdk0018Inter.SDF_OpenDevice(phDeviceHandle);
    }

    //根据配置文件获取设备handle
    public int SDF_OpenDevice_WithConfFile(PointerByReference phDeviceHandle, byte[] pConfFile) {
        // The length passed to native code is pConfFile.length, so the whole array is always used;
        // a null array throws NullPointerException here before any native call.
        return CspSdk0018Inter.SDF_OpenDevice_WithConfFile(phDeviceHandle, pConfFile, pConfFile.length);
    }

    //关闭设备
    public int SDF_CloseDevice(Pointer hDeviceHandle) {
        // hDeviceHandle is the Pointer read from SDF_OpenDevice's PointerByReference; the class
        // keeps no record of open sessions, so closing them first is left to the caller.
        return CspSdk0018Inter.SDF_CloseDevice(hDeviceHandle);
    }

    //创建会话
    public int SDF_OpenSession(Pointer hDeviceHandle, PointerByReference phSessionHandle) {
        // The new session handle is written into phSessionHandle; that Pointer becomes the first
        // argument of every later method in the class.
        return CspSdk0018Inter.SDF_OpenSession(hDeviceHandle, phSessionHandle);
    }

    //关闭会话
    public int SDF_CloseSession(Pointer hSessionHandle) {
        return CspSdk0018Inter.SDF_CloseSession(hSessionHandle);
    }

    //获取设备信息
    public int SDF_GetDeviceInfo(Pointer hSessionHandle, DeviceInfo.ByReference pstDeviceInfo) {
        // Passing a ByReference structure makes JNA hand native code the struct's address and read
        // the fields back into the Java object once the call returns.
        return CspSdk0018Inter.SDF_GetDeviceInfo(hSessionHandle, pstDeviceInfo);
    }


    //产生随机数
    public int SDF_GenerateRandom(Pointer hSessionHandle, int uiLength, byte[] pucRandom) {
        // uiLength is forwarded as given and never compared with pucRandom.length, so the caller
        // must allocate pucRandom with at least uiLength bytes.
        return CspSdk0018Inter.SDF_GenerateRandom(hSessionHandle, uiLength, pucRandom);
    }

    //获取私钥使用权
    public int SDF_GetPrivateKeyAccessRight(Pointer hSessionHandle, int uiKeyIndex, byte[] pucPassword, int uiPwdLength) {
        // The password length comes from uiPwdLength rather than pucPassword.length, so the two
        // must agree; the right is tied to uiKeyIndex, the same index
        // SDF_ReleasePrivateKeyAccessRight takes.
        return CspSdk0018Inter.SDF_GetPrivateKeyAccessRight(hSessionHandle, uiKeyIndex, pucPassword, uiPwdLength);
    }

    //释放私钥使用权
    public int SDF_ReleasePrivateKeyAccessRight(Pointer hSessionHandle, int uiKeyIndex) {
        return CspSdk0018Inter.SDF_ReleasePrivateKeyAccessRight(hSessionHandle, uiKeyIndex);
    }

    //导出 RSA 运算签名公钥
    public int SDF_ExportSignPublicKey_RSA(Pointer hSessionHandle, int uiKeyIndex, RSArefPublicKey.ByReference pucPublicKey) {
        return CspSdk0018Inter.SDF_ExportSignPublicKey_RSA(hSessionHandle, uiKeyIndex, pucPublicKey);
    }

    //导出 RSA 运算加密公钥
    public int SDF_ExportEncPublicKey_RSA(Pointer hSessionHandle, int uiKeyIndex, RSArefPublicKey.ByReference pucPublicKey) {
        // Identical in arguments and output struct to the sign-key export above; only the native
        // entry point differs.
        return CspSdk0018Inter.SDF_ExportEncPublicKey_RSA(hSessionHandle, uiKeyIndex, pucPublicKey);
    }

    //产生非对称算法密钥对并输出 RSA
    public int SDF_GenerateKeyPair_RSA(Pointer hSessionHandle, int uiKeyBits, RSArefPublicKey.ByReference pucPublicKey, RSArefPrivateKey.ByReference pucPrivateKey) {
        // Both structs are allocated by the caller and written by native code; nothing here checks
        // uiKeyBits.
        return CspSdk0018Inter.SDF_GenerateKeyPair_RSA(hSessionHandle, uiKeyBits, pucPublicKey, pucPrivateKey);
    }

    //生成密钥并用内部 RSA 公钥输出
    public int SDF_GenerateKeyWithIPK_RSA(Pointer hSessionHandle, int uiIPKIndex, int uiKeyBits, byte[] pucKey, IntByReference puiKeyLength, PointerByReference phKeyHandle) {
        // Two results: the wrapped key bytes in pucKey with their count in puiKeyLength, and a
        // Pointer in phKeyHandle, the same type SDF_Encrypt, SDF_Decrypt and SDF_DestroyKey take
        // as hKeyHandle.
        return CspSdk0018Inter.SDF_GenerateKeyWithIPK_RSA(hSessionHandle, uiIPKIndex, uiKeyBits, pucKey, puiKeyLength, phKeyHandle);
    }

    //生成会话密钥并用外部 RSA 公钥加密输出
    public int SDF_GenerateKeyWithEPK_RSA(Pointer hSessionHandle, int uiKeyBits, RSArefPublicKey.ByReference pucPublicKey, byte[] pucKey, IntByReference puiKeyLength, PointerByReference phKeyHandle) {
        // pucPublicKey is read as input here, though it uses the same ByReference type the export
        // calls fill as output.
        return CspSdk0018Inter.SDF_GenerateKeyWithEPK_RSA(hSessionHandle, uiKeyBits, pucPublicKey, pucKey, puiKeyLength, phKeyHandle);
    }

    //导入会话密钥并用内部 RSA 私钥解密
    public int SDF_ImportKeyWithISK_RSA(Pointer hSessionHandle, int uiISKIndex, byte[] pucKey, int puiKeyLength, PointerByReference phKeyHandle) {
        // puiKeyLength is a plain int here, so it carries the input length of pucKey and nothing
        // is written back to it.
        return CspSdk0018Inter.SDF_ImportKeyWithISK_RSA(hSessionHandle, uiISKIndex, pucKey, puiKeyLength, phKeyHandle);
    }

    //基于 RSA 算法的数字信封转换
    public int SDF_ExchangeDigitEnvelopeBaseOnRSA(Pointer hSessionHandle, int uiKeyIndex, RSArefPublicKey.ByReference pucPublicKey, byte[] pucDEInput, int uiDELength, byte[] pucDEOutput, IntByReference puiDELength) {
        // uiDELength gives the input length; the output length returns through puiDELength, which
        // tells how much of pucDEOutput is valid.
        return CspSdk0018Inter.SDF_ExchangeDigitEnvelopeBaseOnRSA(hSessionHandle, uiKeyIndex, pucPublicKey, pucDEInput, uiDELength, pucDEOutput, puiDELength);
    }

    //导出 ECC 签名公钥
    public int SDF_ExportSignPublicKey_ECC(Pointer hSessionHandle, int uiKeyIndex, ECCrefPublicKey.ByReference pucPublicKey) {
        return CspSdk0018Inter.SDF_ExportSignPublicKey_ECC(hSessionHandle, uiKeyIndex, pucPublicKey);
    }

    //导出 ECC 加密公钥
    public int SDF_ExportEncPublicKey_ECC(Pointer hSessionHandle, int uiKeyIndex, ECCrefPublicKey.ByReference pucPublicKey) {
        return CspSdk0018Inter.SDF_ExportEncPublicKey_ECC(hSessionHandle, uiKeyIndex, pucPublicKey);
    }

    //产生非对称算法密钥对并输出 ECC
    public int SDF_GenerateKeyPair_ECC(Pointer hSessionHandle, int uiAlgID, int uiKeyBits, ECCrefPublicKey.ByReference pucPublicKey, ECCrefPrivateKey.ByReference pucPrivateKey) {
        // uiAlgID is forwarded untouched; which identifiers are accepted is decided by the native
        // library, not here.
        return CspSdk0018Inter.SDF_GenerateKeyPair_ECC(hSessionHandle, uiAlgID, uiKeyBits, pucPublicKey, pucPrivateKey);
    }

    //生成会话密钥并用内部 ECC 公钥加密输出
    public int SDF_GenerateKeyWithIPK_ECC(Pointer hSessionHandle, int uiIPKIndex, int uiKeyBits, ECCCipher.ByReference pucKey, PointerByReference phKeyHandle) {
        // The encrypted key comes back as an ECCCipher struct, unlike the RSA form, so there is no
        // separate length out-parameter.
        return CspSdk0018Inter.SDF_GenerateKeyWithIPK_ECC(hSessionHandle, uiIPKIndex, uiKeyBits, pucKey, phKeyHandle);
    }

    //生成会话密钥并用外部 ECC 公钥加密输出
    public int SDF_GenerateKeyWithEPK_ECC(Pointer hSessionHandle, int uiKeyBits, int uiAlgID, ECCrefPublicKey.ByReference pucPublicKey, ECCCipher.ByReference pucKey, PointerByReference phKeyHandle) {
        // uiKeyBits precedes uiAlgID here, the reverse of SDF_GenerateKeyPair_ECC, and the wrapper
        // passes them in the order received, so positional mix-ups are not caught.
        return CspSdk0018Inter.SDF_GenerateKeyWithEPK_ECC(hSessionHandle, uiKeyBits, uiAlgID, pucPublicKey, pucKey, phKeyHandle);
    }

    //导入密钥并用内部 ECC 密钥解密
    public int SDF_ImportKeyWithISK_ECC(Pointer hSessionHandle, int uiISKIndex, ECCCipher.ByReference pucKey, PointerByReference phKeyHandle) {
        // pucKey is read as input; the ciphers written by SDF_GenerateKeyWithIPK_ECC and
        // SDF_GenerateKeyWithEPK_ECC have this same struct type.
        return CspSdk0018Inter.SDF_ImportKeyWithISK_ECC(hSessionHandle, uiISKIndex, pucKey, phKeyHandle);
    }

    //生成密钥协商参数并输出
    public int SDF_GenerateAgreementDataWithECC(Pointer hSessionHandle, int uiISKIndex, int uiKeyBits, byte[] pucSponsorID, int uiSponsorIDLength, ECCrefPublicKey.ByReference pucSponsorPublicKey, ECCrefPublicKey.ByReference pucSponsorTmpPublicKey, PointerByReference phAgreementHandle) {
        // Starts a two-call agreement: the Pointer written to phAgreementHandle is the
        // hAgreementHandle that SDF_GenerateKeyWithECC takes, so that call comes after this one.
        return CspSdk0018Inter.SDF_GenerateAgreementDataWithECC(hSessionHandle, uiISKIndex, uiKeyBits, pucSponsorID, uiSponsorIDLength, pucSponsorPublicKey, pucSponsorTmpPublicKey, phAgreementHandle);
    }

    //计算会话密钥
    public int SDF_GenerateKeyWithECC(Pointer hSessionHandle, byte[] pucResponseID, int uiResponseIDLength, ECCrefPublicKey.ByReference pucResponsePublicKey, ECCrefPublicKey.ByReference pucResponseTmpPublicKey, Pointer hAgreementHandle, PointerByReference phKeyHandle) {
        // Completes the agreement begun by SDF_GenerateAgreementDataWithECC; the resulting key
        // handle is written to phKeyHandle.
        return CspSdk0018Inter.SDF_GenerateKeyWithECC(hSessionHandle, pucResponseID, uiResponseIDLength, pucResponsePublicKey, pucResponseTmpPublicKey, hAgreementHandle, phKeyHandle);
    }

    //产生协商参数并计算会话密钥
    public int SDF_GenerateAgreementDataAndKeyWithECC(Pointer hSessionHandle, int uiISKIndex, int uiKeyBits, byte[] pucResponseID, int uiResponseIDLength, byte[] pucSponsorID, int uiSponsorIDLength, ECCrefPublicKey.ByReference pucSponsorPublicKey, ECCrefPublicKey.ByReference pucSponsorTmpPublicKey, ECCrefPublicKey.ByReference pucResponsePublicKey, ECCrefPublicKey.ByReference pucResponseTmpPublicKey, PointerByReference phKeyHandle) {
        // Covers both agreement steps in one native call; no agreement handle is passed in or
        // returned, and the key handle arrives directly in phKeyHandle.
        return CspSdk0018Inter.SDF_GenerateAgreementDataAndKeyWithECC(hSessionHandle, uiISKIndex, uiKeyBits, pucResponseID, uiResponseIDLength, pucSponsorID, uiSponsorIDLength, pucSponsorPublicKey, pucSponsorTmpPublicKey, pucResponsePublicKey, pucResponseTmpPublicKey, phKeyHandle);
    }

    //基于 ECC 算法的数字信封转换
    public int SDF_ExchangeDigitEnvelopeBaseOnECC(Pointer hSessionHandle, int uiKeyIndex, int uiAlgID, ECCrefPublicKey.ByReference pucPublicKey, ECCCipher.ByReference pucEncDataIn, ECCCipher.ByReference pucEncDataOut) {
        // pucEncDataIn and pucEncDataOut are separate structs, both supplied by the caller.
        return CspSdk0018Inter.SDF_ExchangeDigitEnvelopeBaseOnECC(hSessionHandle, uiKeyIndex, uiAlgID, pucPublicKey, pucEncDataIn, pucEncDataOut);
    }

    //产生会话密钥并用密钥加密密钥加密输出
    public int SDF_GenerateKeyWithKEK(Pointer hSessionHandle, int uiKeyBits, int uiAlgID, int uiKEKIndex, byte[] pucKey, IntByReference puiKeyLength, PointerByReference phKeyHandle) {
        // The stored key-encryption key is chosen by uiKEKIndex; wrapped bytes go to pucKey with
        // their count in puiKeyLength, and the handle to phKeyHandle.
        return CspSdk0018Inter.SDF_GenerateKeyWithKEK(hSessionHandle, uiKeyBits, uiAlgID, uiKEKIndex, pucKey, puiKeyLength, phKeyHandle);
    }


    //导入会话密钥并用密钥加密密钥解密
    public int SDF_ImportKeyWithKEK(Pointer hSessionHandle, int uiAlgID, int uiKEKIndex, byte[] pucKey, int puiKeyLength, PointerByReference phKeyHandle) {
        // As in SDF_ImportKeyWithISK_RSA, puiKeyLength is a plain int input giving the length of
        // pucKey.
        return CspSdk0018Inter.SDF_ImportKeyWithKEK(hSessionHandle, uiAlgID, uiKEKIndex, pucKey, puiKeyLength, phKeyHandle);
    }

    //销毁会话密钥
    public int SDF_DestroyKey(Pointer hSessionHandle, Pointer hKeyHandle) {
        // Handles written to phKeyHandle by the generate, import and agreement calls all have this
        // Pointer type; the class keeps no list of them, so the caller tracks and destroys each.
        return CspSdk0018Inter.SDF_DestroyKey(hSessionHandle, hKeyHandle);
    }

    //外部 RSA 公钥运算
    public int SDF_ExternalPublicKeyOperation_RSA(Pointer hSessionHandle, RSArefPublicKey.ByReference pucPublicKey, byte[] pucDataInput, int uiInputLength, byte[] pucDataOutput, IntByReference puiOutputLength) {
        // The output length comes back through puiOutputLength; copy only that many bytes out of
        // pucDataOutput, as the list helpers below do with Arrays.copyOf.
        return CspSdk0018Inter.SDF_ExternalPublicKeyOperation_RSA(hSessionHandle, pucPublicKey, pucDataInput, uiInputLength, pucDataOutput, puiOutputLength);
    }

    //内部 RSA 公钥运算
    public int SDF_InternalPublicKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex, byte[] pucDataInput, int uiInputLength, byte[] pucDataOutput, IntByReference puiOutputLength) {
        return CspSdk0018Inter.SDF_InternalPublicKeyOperation_RSA(hSessionHandle, uiKeyIndex, pucDataInput, uiInputLength, pucDataOutput, puiOutputLength);
    }

    //内部 RSA 私钥运算
    public int SDF_InternalPrivateKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex, byte[] pucDataInput, int uiInputLength, byte[] pucDataOutput, IntByReference puiOutputLength) {
        // Same argument shape as the public-key operation above; only the native entry point
        // differs.
        return CspSdk0018Inter.SDF_InternalPrivateKeyOperation_RSA(hSessionHandle, uiKeyIndex, pucDataInput, uiInputLength, pucDataOutput, puiOutputLength);
    }

    //外部 ECC 验证
    public int SDF_ExternalVerify_ECC(Pointer hSessionHandle, int uiAlgID, ECCrefPublicKey.ByReference pucPublicKey, byte[] pucDataInput, int uiInputLength, ECCSignature.ByReference pucSignature) {
        // The verification result is the returned int itself; there is no separate boolean
        // out-parameter, so callers compare the status with 0.
        return CspSdk0018Inter.SDF_ExternalVerify_ECC(hSessionHandle, uiAlgID, pucPublicKey, pucDataInput, uiInputLength, pucSignature);
    }

    //内部 ECC 签名
    public int SDF_InternalSign_ECC(Pointer hSessionHandle, int uiISKIndex, byte[] pucData, int uiDataLength, ECCSignature.ByReference pucSignature) {
        // pucSignature is an output struct filled by native code; SDF_InternalVerify_ECC and
        // SDF_ExternalVerify_ECC take the same struct type as input.
        return CspSdk0018Inter.SDF_InternalSign_ECC(hSessionHandle, uiISKIndex, pucData, uiDataLength, pucSignature);
    }

    //内部 ECC 验证
    public int SDF_InternalVerify_ECC(Pointer hSessionHandle, int uiISKIndex, byte[] pucData, int uiDataLength, ECCSignature.ByReference pucSignature) {
        return CspSdk0018Inter.SDF_InternalVerify_ECC(hSessionHandle, uiISKIndex, pucData, uiDataLength, pucSignature);
    }

    //外部 ECC 加密，用于单包数据的 ECC 数据运算加密
    public int SDF_ExternalEncrypt_ECC(Pointer hSessionHandle, int uiAlgID, ECCrefPublicKey.ByReference pucPublicKey, byte[] pucData, int uiDataLength, ECCCipher.ByReference pucEncData) {
        // uiDataLength is forwarded as given, not derived from pucData.length.
        return CspSdk0018Inter.SDF_ExternalEncrypt_ECC(hSessionHandle, uiAlgID, pucPublicKey, pucData, uiDataLength, pucEncData);
    }

    //对称加密
    public int SDF_Encrypt(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucData, int uiDataLength, byte[] pucEncData, IntByReference puiEncDataLength) {
        // JNA copies byte arrays such as pucIV into native memory for the call and back
        // afterwards, so any change native code makes appears in the caller's array.
        return CspSdk0018Inter.SDF_Encrypt(hSessionHandle, hKeyHandle, uiAlgID, pucIV, pucData, uiDataLength, pucEncData, puiEncDataLength);
    }

    //对称解密
    public int SDF_Decrypt(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucEncData, int uiEncDataLength, byte[] pucData, IntByReference puiDataLength) {
        // Mirrors SDF_Encrypt with input and output roles swapped; puiDataLength receives the
        // plaintext length.
        return CspSdk0018Inter.SDF_Decrypt(hSessionHandle, hKeyHandle, uiAlgID, pucIV, pucEncData, uiEncDataLength, pucData, puiDataLength);
    }

    //计算 MAC
    public int SDF_CalculateMAC(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucData, int uiDataLength, byte[] pucMAC, IntByReference puiMACLength) {
        // pucMAC is allocated by the caller, and the MAC length arrives through puiMACLength.
        return CspSdk0018Inter.SDF_CalculateMAC(hSessionHandle, hKeyHandle, uiAlgID, pucIV, pucData, uiDataLength, pucMAC, puiMACLength);
    }

    //杂凑初始化
    public int SDF_HashInit(Pointer hSessionHandle, int uiAlgID, ECCrefPublicKey.ByReference pucPublicKey, byte[] pucID, int uiIDLength) {
        // Begins a hash for the session; SDF_HashUpdate and SDF_HashFinal continue it, and all
        // three take only the session handle, not a hash handle, to identify it.
        return CspSdk0018Inter.SDF_HashInit(hSessionHandle, uiAlgID, pucPublicKey, pucID, uiIDLength);
    }

    //多包杂凑
    public int SDF_HashUpdate(Pointer hSessionHandle, byte[] pucData, int uiDataLength) {
        // Can be called repeatedly between SDF_HashInit and SDF_HashFinal; uiDataLength is
        // forwarded without comparison to pucData.length.
        return CspSdk0018Inter.SDF_HashUpdate(hSessionHandle, pucData, uiDataLength);
    }

    //杂凑结束
    public int SDF_HashFinal(Pointer hSessionHandle, byte[] pucHash, IntByReference puiHashLength) {
        // The digest length arrives through puiHashLength.
        return CspSdk0018Inter.SDF_HashFinal(hSessionHandle, pucHash, puiHashLength);
    }

    //创建文件（文件名长度超过 128 时返回错误码）
    public int SDF_CreateFile(Pointer hSessionHandle, String pucFileName, int uiNameLen, int uiFileSize) {
        // The check uses uiNameLen as supplied, not the encoded length of pucFileName, so callers
        // pass the byte count of the name; uiNameLen 129 returns at once, 128 goes on to native
        // code.
        if (uiNameLen > 128) {
            // Returned without calling native code; all four file methods use this same fixed
            // value for an over-long name.
            return 16777247;
        }
        // getBytes() uses the platform default charset, so for a non-ASCII name the byte count
        // uiNameLen should match can vary by system; a null name throws NullPointerException.
        return CspSdk0018Inter.SDF_CreateFile(hSessionHandle, pucFileName.getBytes(), uiNameLen, uiFileSize);
    }

    //读取文件
    public int SDF_ReadFile(Pointer hSessionHandle, String pucFileName, int uiNameLen, int uiOffset, IntByReference puiFileLength, byte[] pucBuffer) {
        if (uiNameLen > 128) {
            return 16777247;
        }
        // puiFileLength is by reference, so native code can write a count back; reading starts at
        // uiOffset.
        return CspSdk0018Inter.SDF_ReadFile(hSessionHandle, pucFileName.getBytes(), uiNameLen, uiOffset, puiFileLength, pucBuffer);
    }

    //写入文件
    public int SDF_WriteFile(Pointer hSessionHandle, String pucFileName, int uiNameLen, int uiOffset, int uiFileLength, byte[] pucBuffer) {
        if (uiNameLen > 128) {
            return 16777247;
        }
        // uiFileLength is a plain int telling how many bytes of pucBuffer to write at uiOffset;
        // nothing here checks it against pucBuffer.length.
        return CspSdk0018Inter.SDF_WriteFile(hSessionHandle, pucFileName.getBytes(), uiNameLen, uiOffset, uiFileLength, pucBuffer);
    }

    //删除文件
    public int SDF_DeleteFile(Pointer hSessionHandle, String pucFileName, int uiNameLen) {
        if (uiNameLen > 128) {
            return 16777247;
        }
        return CspSdk0018Inter.SDF_DeleteFile(hSessionHandle, pucFileName.getBytes(), uiNameLen);
    }

    //外部 ECC 签名，用于单包数据的 ECC 数据运算签名
    public int SDF_ExternalSign_ECC(Pointer hSessionHandle, int uiAlgID, ECCrefPrivateKey.ByReference pucPrivateKey, byte[] pucDataInput, int uiInputLength, ECCSignature.ByReference signature) {
        // Signs with a private key the caller supplies in a struct, whereas SDF_InternalSign_ECC
        // picks a stored key by index.
        return CspSdk0018Inter.SDF_ExternalSign_ECC(hSessionHandle, uiAlgID, pucPrivateKey, pucDataInput, uiInputLength, signature);
    }

    //内部公钥加密
    public int SDF_InternalEncrypt_ECC_Ex(Pointer hSessionHandle, int uiIPKIndex, int uiAlgID, byte[] pucData, int uiDataLength, ECCCipher.ByReference pucEncData) {
        return CspSdk0018Inter.SDF_InternalEncrypt_ECC_Ex(hSessionHandle, uiIPKIndex, uiAlgID, pucData, uiDataLength, pucEncData);
    }

    //内部私钥解密
    public int SDF_InternalDecrypt_ECC_Ex(Pointer hSessionHandle, int uiISKIndex, int uiAlgID, ECCCipher.ByReference pucEncData, byte[] pucData, IntByReference puiDataLength) {
        // pucEncData has the struct type SDF_InternalEncrypt_ECC_Ex writes; the plaintext length
        // returns through puiDataLength.
        return CspSdk0018Inter.SDF_InternalDecrypt_ECC_Ex(hSessionHandle, uiISKIndex, uiAlgID, pucEncData, pucData, puiDataLength);
    }

    //外部私钥解密
    public int SDF_ExternalDecrypt_ECC(Pointer hSessionHandle, int uiAlgID, ECCrefPrivateKey.ByReference pucPrivateKey, ECCCipher.ByReference pucEncData, byte[] pucData, IntByReference puiDataLength) {
        return CspSdk0018Inter.SDF_ExternalDecrypt_ECC(hSessionHandle, uiAlgID, pucPrivateKey, pucEncData, pucData, puiDataLength);
    }

    //导入对称密钥
    public int SDF_ImportKey(Pointer hSessionHandle, byte[] pucKey, int uKeyLen, PointerByReference phKeyHandle) {
        // Raw key bytes go in and a key handle comes out in phKeyHandle; uKeyLen is forwarded as
        // given.
        return CspSdk0018Inter.SDF_ImportKey(hSessionHandle, pucKey, uKeyLen, phKeyHandle);
    }

    //内部 RSA 私钥签名
    public int SDF_InternalSign_RSA(Pointer hSessionHandle, int uiISKIndex, int uiAlgID, byte[] pucData, int uiDataLength, byte[] Sign, IntByReference SignLength) {
        // Sign and SignLength receive the signature and its length; to verify with
        // SDF_ExternalVerify_RSA, read SignLength.getValue() first, since that call takes a plain
        // int.
        return CspSdk0018Inter.SDF_InternalSign_RSA(hSessionHandle, uiISKIndex, uiAlgID, pucData, uiDataLength, Sign, SignLength);
    }

    //外部 RSA 验证
    public int SDF_ExternalVerify_RSA(Pointer hSessionHandle, int uiAlgID, RSArefPublicKey.ByReference pucPublicKey, byte[] pucData, int uiDataLength, byte[] Sign, int SignLength) {
        return CspSdk0018Inter.SDF_ExternalVerify_RSA(hSessionHandle, uiAlgID, pucPublicKey, pucData, uiDataLength, Sign, SignLength);
    }

    //内部 ECC 签名
    public int SDF_InternalSign_ECC_Ex(Pointer hSessionHandle, int uiISKIndex, int uiType, byte[] pId, int uiIdLen, byte[] pucData,
                                  int uiDataLength, ECCSignature.ByReference pucSignature) {
        // Adds uiType, pId and uiIdLen to the arguments of the plain internal ECC sign call; their
        // meaning is left to the native library.
        return CspSdk0018Inter.SDF_InternalSign_ECC_Ex(hSessionHandle, uiISKIndex, uiType, pId, uiIdLen, pucData,
                uiDataLength, pucSignature);
    }

    //外部 ECC 验证
    public int SDF_ExternalVerify_ECC_Ex(Pointer hSessionHandle, int uiAlgID, ECCrefPublicKey.ByReference pucPublicKey, int uiType,
                                    byte[] pId, int uiIdLen, byte[] pucDataInput, int uiInputLength, ECCSignature.ByReference pucSignature) {
        return CspSdk0018Inter.SDF_ExternalVerify_ECC_Ex(hSessionHandle, uiAlgID, pucPublicKey, uiType, pId, uiIdLen,
                pucDataInput, uiInputLength, pucSignature);
    }

    /**** 双签名 *****/
    public int SDF_CoSignGetPQ_ECC_Ex(Pointer hSessionHandle, int K1_LEN, byte[] K1, ECCrefPrivateKey.ByReference D1, ECCrefPublicKey.ByReference Q1, ECCrefPublicKey.ByReference P1) {
        // The co-sign steps share struct types so one step's results can feed the next; by
        // parameter name, P1 from here goes to SDF_CoSignGetPublicKey_ECC_Ex, and Q1 to
        // SDF_CoSignGetMidResult_ECC_Ex.
        return CspSdk0018Inter.SDF_CoSignGetPQ_ECC_Ex(hSessionHandle, K1_LEN, K1, D1, Q1, P1);
    }

    /**
     * Q2 written here is, by name, the Q2 argument of SDF_CoSignGetMidResult_ECC_Ex.
     */
    public int SDF_CoSignGetQ_ECC_Ex(Pointer hSessionHandle, int K2_LEN, byte[] K2, ECCrefPublicKey.ByReference Q2) {
        return CspSdk0018Inter.SDF_CoSignGetQ_ECC_Ex(hSessionHandle, K2_LEN, K2, Q2);
    }

    public int SDF_CoSignGetPublicKey_ECC_Ex(Pointer hSessionHandle, ECCrefPrivateKey.ByReference D2, ECCrefPublicKey.ByReference P1, ECCrefPublicKey.ByReference pub) {
        return CspSdk0018Inter.SDF_CoSignGetPublicKey_ECC_Ex(hSessionHandle, D2, P1, pub);
    }

    /**
     * The result is the byte buffer data with its length in datalen; SDF_CoSign_ECC_Ex takes data
     * and datalen as inputs, with datalen as a plain int, so read datalen.getValue() first.
     */
    public int SDF_CoSignGetMidResult_ECC_Ex(Pointer hSessionHandle, ECCrefPublicKey.ByReference Q1, ECCrefPublicKey.ByReference Q2, ECCrefPrivateKey.ByReference D2, int K2_len,
                                             byte[] K2, int K3_len, byte[] K3, int e_len, byte[] e, IntByReference datalen, byte[] data) {
        return CspSdk0018Inter.SDF_CoSignGetMidResult_ECC_Ex(hSessionHandle, Q1, Q2, D2, K2_len, K2, K3_len, K3, e_len,
                e, datalen, data);
    }

    /**
     * Final co-sign step; the signature is written into the caller's sign struct.
     */
    public int SDF_CoSign_ECC_Ex(Pointer hSessionHandle, int K1_len, byte[] K1, int datalen, byte[] data,
                                 ECCrefPrivateKey.ByReference D1, ECCSignature.ByReference sign) {
        return CspSdk0018Inter.SDF_CoSign_ECC_Ex(hSessionHandle, K1_len, K1, datalen, data, D1, sign);
    }

    public int SDF_CoDecryptGetT1_ECC_Ex(Pointer hSessionHandle, ECCrefPrivateKey.ByReference D1, ECCCipher.ByReference EncData, ECCrefPublicKey.ByReference T1) {
        return CspSdk0018Inter.SDF_CoDecryptGetT1_ECC_Ex(hSessionHandle, D1, EncData, T1);
    }

    /**
     * By name, T1 is the struct SDF_CoDecryptGetT1_ECC_Ex wrote, and T2 written here goes on to
     * SDF_CoDecryptEnd_ECC_Ex.
     */
    public int SDF_CoDecryptGetT2_ECC_Ex(Pointer hSessionHandle, ECCrefPrivateKey.ByReference D2, ECCrefPublicKey.ByReference T1, ECCrefPublicKey.ByReference T2) {
        return CspSdk0018Inter.SDF_CoDecryptGetT2_ECC_Ex(hSessionHandle, D2, T1, T2);
    }

    /**
     * Takes the same EncData given to SDF_CoDecryptGetT1_ECC_Ex plus T2; the plaintext and its
     * length return through OutData and OutDataLen.
     */
    public int SDF_CoDecryptEnd_ECC_Ex(Pointer hSessionHandle, ECCCipher.ByReference EncData, ECCrefPublicKey.ByReference T2, byte[] OutData, IntByReference OutDataLen) {
        return CspSdk0018Inter.SDF_CoDecryptEnd_ECC_Ex(hSessionHandle, EncData, T2, OutData, OutDataLen);
    }


//SM9
    // 导出SM9签名公钥
    public int SDF_ExportSignPublicKey_SM9(Pointer hSessionHandle, int mskIndex, byte[] PubKey, IntByReference PubKeyLen) {
        // SM9 public keys come back as raw bytes with a returned length rather than a struct, so
        // the caller sizes PubKey.
        return CspSdk0018Inter.SDF_ExportSignPublicKey_SM9(hSessionHandle, mskIndex, PubKey, PubKeyLen);
    }

    //导出SM9加密公钥
    public int SDF_ExportEncPublicKey_SM9(Pointer hSessionHandle, int mskIndex, byte[] PubKey, IntByReference PubKeyLen) {
        return CspSdk0018Inter.SDF_ExportEncPublicKey_SM9(hSessionHandle, mskIndex, PubKey, PubKeyLen);
    }

    //使用sm9的msk进行签名
    public int SDF_InternalSign_SM9_With_MSK(Pointer hSessionHandle, int mskIndex, byte[] pucID, int uiIDLen, byte[] pucPin,
                                         int uiPinLen, byte[] pucData, int uiDataLen, byte[] pucSign, IntByReference puiSignLen) {
        // pucPin and uiPinLen are forwarded unchecked; the signature and its length return through
        // pucSign and puiSignLen.
        return CspSdk0018Inter.SDF_InternalSign_SM9_With_MSK(hSessionHandle, mskIndex, pucID, uiIDLen, pucPin, uiPinLen, pucData, uiDataLen, pucSign, puiSignLen);
    }

    //使用用户sm9私钥进行签名
    public int SDF_InternalSign_SM9_With_User(Pointer hSessionHandle, int uiSm9Index, byte[] pucPin, int uiPinLen, byte[] pucData,
                                          int uiDataLen, byte[] pucSign, IntByReference puiSignLen) {
        return CspSdk0018Inter.SDF_InternalSign_SM9_With_User(hSessionHandle, uiSm9Index, pucPin, uiPinLen, pucData, uiDataLen, pucSign, puiSignLen);
    }

    //外部验签
    public int SDF_ExternalVerify_SM9(Pointer hSessionHandle, byte[] pucPubKey, int uiPubKeyLen, byte[] pucID, int uiIDLen, byte[] pucData, int uiDataLen,
                                  byte[] pucSign, int uiSignLen) {
        // Every length here is a plain int input, and the verification result is the returned
        // status.
        return CspSdk0018Inter.SDF_ExternalVerify_SM9(hSessionHandle, pucPubKey, uiPubKeyLen, pucID, uiIDLen, pucData, uiDataLen, pucSign, uiSignLen);
    }

    //使用msk验签
    public int SDF_InternalVerify_SM9_With_MSK(Pointer hSessionHandle, int uiMskIndex, byte[] pucID, int uiIDLen, byte[] pucData, int uiDataLen,
                                           byte[] pucSign, int uiSignLen) {
        return CspSdk0018Inter.SDF_InternalVerify_SM9_With_MSK(hSessionHandle, uiMskIndex, pucID, uiIDLen, pucData, uiDataLen, pucSign, uiSignLen);
    }

    //用外部sm9公钥进行加密
    public int SDF_ExternalEncrypt_SM9(Pointer hSessionHandle, byte[] pucPubKey, int uiPubKeyLen, byte[] pucID, int uiIDLen, byte[] pucData,
                                   int uiDataLen, byte[] pucCipher, IntByReference puiCipherLen) {
        return CspSdk0018Inter.SDF_ExternalEncrypt_SM9(hSessionHandle, pucPubKey, uiPubKeyLen, pucID, uiIDLen, pucData,
                uiDataLen, pucCipher, puiCipherLen);
    }

    //用msk的加密公钥加密
    public int SDF_InternalEncrypt_SM9_With_MSK(Pointer hSessionHandle, int uiMskIndex, byte[] pucID, int uiIDLen, byte[] pucData, int uiDataLen,
                                            byte[] pucCipher, IntByReference puiCipherLen) {
        return CspSdk0018Inter.SDF_InternalEncrypt_SM9_With_MSK(hSessionHandle, uiMskIndex, pucID, uiIDLen, pucData, uiDataLen, pucCipher, puiCipherLen);
    }

    //用用户私钥解密
    public int SDF_InternalDecrypt_SM9_With_User(Pointer hSessionHandle, int uiSM9PriKeyIndex, byte[] pucPin, int uiPinLen, byte[] pucCipher,
                                             int puiCipherLen, byte[] pucOutData, IntByReference puiOutDataLen) {
        // puiCipherLen is a plain int input here, the length of pucCipher, although other
        // out-lengths in this group are IntByReference.
        return CspSdk0018Inter.SDF_InternalDecrypt_SM9_With_User(hSessionHandle, uiSM9PriKeyIndex, pucPin, uiPinLen, pucCipher, puiCipherLen, pucOutData, puiOutDataLen);
    }

    //用msk解密
    public int SDF_InternalDecrypt_SM9_With_MSK(Pointer hSessionHandle, int uiMskIndex, byte[] pucPin, int uiPinLen, byte[] pucID, int uiIDLen,
                                            byte[] pucCipher, int puiCipherLen, byte[] pucOutData, IntByReference puiOutDataLen) {
        return CspSdk0018Inter.SDF_InternalDecrypt_SM9_With_MSK(hSessionHandle, uiMskIndex, pucPin, uiPinLen, pucID,
                uiIDLen, pucCipher, puiCipherLen, pucOutData, puiOutDataLen);
    }

    //用外部公钥加密封包密钥
    public int SDF_ExternalWrapKey_SM9(Pointer hSessionHandle, byte[] pucPubKey, int uiPubKeyLen, byte[] pucID, int uiIDLen, byte[] pucKey,
                                   IntByReference puiKeyLen, PointerByReference phKeyHandle) {
        // Writes wrapped key bytes with their length and a key handle, the same output pattern as
        // the RSA and ECC key-generation calls.
        return CspSdk0018Inter.SDF_ExternalWrapKey_SM9(hSessionHandle, pucPubKey, uiPubKeyLen, pucID, uiIDLen, pucKey,
                puiKeyLen, phKeyHandle);
    }

    //内部msk加密密钥
    public int SDF_InternalWrapKey_SM9_With_MSK(Pointer hSessionHandle, int uiMskIndex, byte[] pucID, int uiIDLen, byte[] pucKey,
                                            IntByReference puiKeyLen, PointerByReference phKeyHandle) {
        return CspSdk0018Inter.SDF_InternalWrapKey_SM9_With_MSK(hSessionHandle, uiMskIndex, pucID, uiIDLen, pucKey, puiKeyLen, phKeyHandle);
    }

    // 用用户私钥解密
    public int SDF_UnwrapWrapKey_SM9_With_User(Pointer hSessionHandle, int uiSM9priIndex, byte[] pucPin, int uiPinLen, byte[] pucKey,
                                           int uiKeyLen, PointerByReference phKeyHandle) {
        // uiKeyLen is a plain int input giving the size of the wrapped key in pucKey.
        return CspSdk0018Inter.SDF_UnwrapWrapKey_SM9_With_User(hSessionHandle, uiSM9priIndex, pucPin, uiPinLen, pucKey,
                uiKeyLen, phKeyHandle);
    }

    // 用msk解密密钥
    public int SDF_UnwrapWrapKey_SM9_With_MSK(Pointer hSessionHandle, int uiMskIndex, byte[] pucPin, int uiPinLen, byte[] pucID, int uiIDLen,
                                          byte[] pucKey, int uiKeyLen, PointerByReference phKeyHandle) {
        return CspSdk0018Inter.SDF_UnwrapWrapKey_SM9_With_MSK(hSessionHandle, uiMskIndex, pucPin, uiPinLen, pucID, uiIDLen,
                pucKey, uiKeyLen, phKeyHandle);
    }

    //SM9 密钥交换：A 方生成交换参数
    public int SDF_ECDH_GenParamA_SM9(Pointer hSessionHandle, int uiSM9priIndex, byte[] pucPin, int uiPinLen, byte[] pucPeerID,
                                  int uiPeerIDLen, byte[] pucRA, IntByReference puiRALen, byte[] pucrA, IntByReference puirALen,
                                  byte[] pucgA, IntByReference puigALen) {
        // Party A's first step writes three byte outputs, each with its own by-reference length;
        // by name, all three go to SDF_ECDH_GetKeyA_SM9 later, and pucRA also goes to
        // SDF_ECDH_GetKeyB_SM9.
        return CspSdk0018Inter.SDF_ECDH_GenParamA_SM9(hSessionHandle, uiSM9priIndex, pucPin, uiPinLen, pucPeerID,
                uiPeerIDLen, pucRA, puiRALen, pucrA, puirALen, pucgA, puigALen);
    }

    //SM9 密钥交换：B 方计算会话密钥
    public int SDF_ECDH_GetKeyB_SM9(Pointer hSessionHandle, int uiSM9priIndex, byte[] pucPin, int uiPinLen,
                                byte[] pucPeerID, int uiPeerIDLen, byte[] pucRA, int uiRALen,
                                byte[] pucRB, IntByReference puiRBLen,
                                byte[] pucSB, IntByReference puiSBLen,
                                byte[] pucS2, IntByReference puiS2Len, PointerByReference phKeyHandle) {
        // Party B takes A's pucRA with a plain-int length and returns pucRB, pucSB and pucS2, each
        // with a by-reference length, plus B's key handle.
        return CspSdk0018Inter.SDF_ECDH_GetKeyB_SM9(hSessionHandle, uiSM9priIndex, pucPin, uiPinLen,
                pucPeerID, uiPeerIDLen, pucRA, uiRALen,
                pucRB, puiRBLen, pucSB, puiSBLen,
                pucS2, puiS2Len, phKeyHandle);
    }

    //SM9 密钥交换：A 方计算会话密钥
    public int SDF_ECDH_GetKeyA_SM9(Pointer hSessionHandle, int uiSM9priIndex, byte[] pucPin, int uiPinLen,
                                byte[] pucPeerID, int uiPeerIDLen, byte[] pucrA, int uirALen,
                                byte[] pucRB, int uiRBLen,
                                byte[] pucSB, int uiSBLen,
                                byte[] pucgA, int uigALen,
                                byte[] pucS2, int uiS2Len,
                                byte[] pucRA, int uiRALen, PointerByReference phKeyHandle) {
        // Party A finishes with every earlier value passed back as plain-int lengths: its own rA,
        // gA and RA and B's RB, SB and S2; the pairs appear in a different order than they were
        // produced, so match them by name.
        return CspSdk0018Inter.SDF_ECDH_GetKeyA_SM9(hSessionHandle, uiSM9priIndex, pucPin, uiPinLen,
                pucPeerID, uiPeerIDLen, pucrA, uirALen,
                pucRB, uiRBLen,
                pucSB, uiSBLen,
                pucgA, uigALen,
                pucS2, uiS2Len,
                pucRA, uiRALen, phKeyHandle);
    }

    /**
     * 对称加密
     * Pointer hSessionHandle  会话句柄
     * Pointer hKeyHandle  密钥句柄
     * int uiAlgID
     * byte[] pucIV  指向初始化向量的指针
     * byte[] pucData  待加密数据缓冲区
     * int uiDataLength  待加密数据长度
     * byte[] pucEncData  加密后数据缓冲区
     * IntByReference puiEncDataLength  加密后数据长度
     */
    public int SDF_Encrypt_Ex(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID,
                           byte[] pucIV, byte[] pucData, int uiDataLength,
                           byte[] pucEncData, IntByReference puiEncDataLength) {
        // Forwarded like SDF_Encrypt but to a separate native entry point; the two have the same
        // parameter list, so using one in place of the other still compiles.
        return CspSdk0018Inter.SDF_Encrypt_Ex(hSessionHandle, hKeyHandle, uiAlgID, pucIV, pucData,
                uiDataLength, pucEncData, puiEncDataLength);
    }

    /**
     * 对称解密
     * Pointer hSessionHandle  会话句柄
     * Pointer hKeyHandle  密钥句柄
     * int uiAlgID  对称算法标识
     * byte[] pucIV  指向初始化向量的指针
     * byte[] pucEncData  待解密数据缓冲区
     * int uiEncDataLength  待解密数据长度
     * byte[] pucData  解密后数据缓冲区
     * IntByReference puiDataLength  解密后数据长度
     */
    public int SDF_Decrypt_Ex(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID,
                           byte[] pucIV, byte[] pucEncData, int uiEncDataLength,
                           byte[] pucData, IntByReference puiDataLength) {
        return CspSdk0018Inter.SDF_Decrypt_Ex(hSessionHandle, hKeyHandle, uiAlgID, pucIV, pucEncData,
                uiEncDataLength, pucData, puiDataLength);
    }

    /**
     * 使用密钥加密密钥对数据进行加密
     *
     * @param hSessionHandle
     * @param uiAlgID
     * @param uiIndex
     * @param pucIV
     * @param pucData
     * @param uiDataLength
     * @param pucEncData
     * @param puiEncDataLength
     * @return
     */
    public int SDF_Encrypt_KEK(Pointer hSessionHandle, int uiAlgID, int uiIndex, byte[] pucIV, byte[] pucData,
                               int uiDataLength, byte[] pucEncData, IntByReference puiEncDataLength) {
        // A stored key-encryption key chosen by uiIndex is used instead of a key handle;
        // SDF_EncryptKEK_MulField below calls this same native function for every map value.
        return CspSdk0018Inter.SDF_Encrypt_KEK(hSessionHandle, uiAlgID, uiIndex, pucIV, pucData, uiDataLength,
                pucEncData, puiEncDataLength);
    }

    /**
     * 使用密钥加密密钥对数据进行解密
     *
     * @param hSessionHandle
     * @param uiAlgID
     * @param uiIndex
     * @param pucIV
     * @param pucEncData
     * @param uiEncDataLength
     * @param pucDecData
     * @param puiDecDataLength
     * @return
     */
    public int SDF_Decrypt_KEK(Pointer hSessionHandle, int uiAlgID, int uiIndex, byte[] pucIV, byte[] pucEncData,
                               int uiEncDataLength, byte[] pucDecData, IntByReference puiDecDataLength) {
        // SDF_DecryptKEK_MulField below calls this same native function for every map value.
        return CspSdk0018Inter.SDF_Decrypt_KEK(hSessionHandle, uiAlgID, uiIndex, pucIV, pucEncData, uiEncDataLength,
                pucDecData, puiDecDataLength);
    }

    /**
     * 使用密钥加密密钥对数据进行无填充加密
     *
     * @param hSessionHandle
     * @param uiAlgID
     * @param uiIndex
     * @param pucIV
     * @param pucData
     * @param uiDataLength
     * @param pucEncData
     * @param puiEncDataLength
     * @return
     */
    public int SDF_Encrypt_KEK_NoPad(Pointer hSessionHandle, int uiAlgID, int uiIndex, byte[] pucIV, byte[] pucData,
                                     int uiDataLength, byte[] pucEncData, IntByReference puiEncDataLength) {
        return CspSdk0018Inter.SDF_Encrypt_KEK_NoPad(hSessionHandle, uiAlgID, uiIndex, pucIV, pucData, uiDataLength,
                pucEncData, puiEncDataLength);
    }

    /**
     * 使用密钥加密密钥对数据进行无填充解密
     *
     * @param hSessionHandle
     * @param uiAlgID
     * @param uiIndex
     * @param pucIV
     * @param pucEncData
     * @param uiEncDataLength
     * @param pucDecData
     * @param puiDecDataLength
     * @return
     */
    public int SDF_Decrypt_KEK_NoPad(Pointer hSessionHandle, int uiAlgID, int uiIndex, byte[] pucIV, byte[] pucEncData,
                                     int uiEncDataLength, byte[] pucDecData, IntByReference puiDecDataLength) {
        // Same arguments as SDF_Decrypt_KEK; only the native entry point differs, and
        // SDF_Encrypt_KEK_NoPad above pairs with SDF_Encrypt_KEK the same way.
        return CspSdk0018Inter.SDF_Decrypt_KEK_NoPad(hSessionHandle, uiAlgID, uiIndex, pucIV, pucEncData, uiEncDataLength,
                pucDecData, puiDecDataLength);
    }

    /**
     * 将内部密钥加密密钥转换成内部会话密钥
     *
     * @param hSessionHandle
     * @param uiIndex
     * @param phKeyHandle
     * @return
     */
    public int SDF_KEK_To_SessionKey(Pointer hSessionHandle, int uiIndex, PointerByReference phKeyHandle) {
        // Writes to phKeyHandle a handle of the type hKeyHandle parameters take, for the key at
        // uiIndex.
        return CspSdk0018Inter.SDF_KEK_To_SessionKey(hSessionHandle, uiIndex, phKeyHandle);
    }

    /**
     * 导入以数字信封形式保护的 ECC 密钥对
     * @param hSessionHandle
     * @param index
     * @param pKeyBlob
     * @return
     */
    public int SDF_Import_Keypair_ECC(Pointer hSessionHandle, int index,EnvelopedKeyBlob.ByReference pKeyBlob){
        return CspSdk0018Inter.SDF_Import_Keypair_ECC(hSessionHandle,index,pKeyBlob);
    }

    public int SDF_HmacInit(Pointer hSessionHandle, int s32AlgId, byte[] pU8Key, int s32KeyLen) {
        // SDF_HmacUpdate and SDF_HmacFinal continue this HMAC with the same session handle; the
        // Ctx methods further down call different native functions.
        return CspSdk0018Inter.SDF_HmacInit(hSessionHandle, s32AlgId, pU8Key, s32KeyLen);
    }

    public int SDF_HmacUpdate(Pointer hSessionHandle, byte[] pU8Data, int u32Len) {
        return CspSdk0018Inter.SDF_HmacUpdate(hSessionHandle, pU8Data, u32Len);
    }

    public int SDF_HmacFinal(Pointer hSessionHandle, byte[] pU8Mac, IntByReference pU32MacLen) {
        // The MAC length arrives through pU32MacLen.
        return CspSdk0018Inter.SDF_HmacFinal(hSessionHandle, pU8Mac, pU32MacLen);
    }

    public int SDF_EncryptInit(Pointer hSessionHandle, int uiAlgID, int uiPad, byte[] pIv, Pointer hKeyHandle) {
        // uiPad is forwarded untouched, and hKeyHandle comes last here, unlike SDF_Encrypt where
        // it is second.
        return CspSdk0018Inter.SDF_EncryptInit(hSessionHandle, uiAlgID, uiPad, pIv, hKeyHandle);
    }

    public int SDF_EncryptUpdate(Pointer hSessionHandle, byte[] pu8Data, int u32DataLen,
                                 byte[] pu8EncData, IntByReference puiEncDataLength) {
        // The by-reference length lets native code report how many bytes of pu8EncData this update
        // produced.
        return CspSdk0018Inter.SDF_EncryptUpdate(hSessionHandle, pu8Data, u32DataLen, pu8EncData, puiEncDataLength);
    }

    public int SDF_EncryptFinal(Pointer hSessionHandle, byte[] pu8EncData, IntByReference puiEncDataLength) {
        return CspSdk0018Inter.SDF_EncryptFinal(hSessionHandle, pu8EncData, puiEncDataLength);
    }

    public int SDF_DecryptInit(Pointer hSessionHandle, int uiAlgID, int uiPad, byte[] pIv, Pointer hKeyHandle) {
        // Same argument order as SDF_EncryptInit, with hKeyHandle last.
        return CspSdk0018Inter.SDF_DecryptInit(hSessionHandle, uiAlgID, uiPad, pIv, hKeyHandle);
    }

    public int SDF_DecryptUpdate(Pointer hSessionHandle, byte[] pu8EncData, int puiEncDataLength,
                                 byte[] pu8Data, IntByReference u32DataLen) {
        // The input length is a plain int named puiEncDataLength, while u32DataLen is the
        // by-reference output length.
        return CspSdk0018Inter.SDF_DecryptUpdate(hSessionHandle, pu8EncData, puiEncDataLength, pu8Data, u32DataLen);
    }

    public int SDF_DecryptFinal(Pointer hSessionHandle, byte[] pu8Data, IntByReference u32DataLen) {
        return CspSdk0018Inter.SDF_DecryptFinal(hSessionHandle, pu8Data, u32DataLen);
    }


    public int SDF_SignAndEnveloped_P7(Pointer hSessionHandle, byte[] uuid, byte[] data, int data_len, int alg_id,
                                       byte[] recip_x509, int recip_x509_len, byte[] sign_x509, int sign_x509_len,
                                       byte[] pkey, int pkey_len,
                                       byte[] cipher, IntByReference cipher_len, byte[] env_p7, IntByReference env_p7_len) {
        // Certificate and key bytes go in, each with an int length; two outputs, cipher and
        // env_p7, come back with by-reference lengths.
        return CspSdk0018Inter.SDF_SignAndEnveloped_P7(hSessionHandle, uuid, data, data_len, alg_id, recip_x509,
                recip_x509_len, sign_x509, sign_x509_len,
                pkey, pkey_len,
                cipher, cipher_len, env_p7, env_p7_len);
    }

    public int SDF_VerifyAndDenveloped_P7(Pointer hSessionHandle, byte[] uuid, byte[] cipher, int cipher_len, byte[] env_p7, int env_p7_len,
                                          byte[] sign_x509, int sign_x509_len,
                                          byte[] recip_pkey, int recip_pkey_len,
                                          byte[] data, IntByReference data_len) {
        // cipher and env_p7 are inputs with plain-int lengths, matching the outputs of
        // SDF_SignAndEnveloped_P7 once their lengths are read; the recovered data length returns
        // through data_len.
        return CspSdk0018Inter.SDF_VerifyAndDenveloped_P7(hSessionHandle, uuid, cipher, cipher_len, env_p7, env_p7_len,
                sign_x509, sign_x509_len,
                recip_pkey, recip_pkey_len,
                data, data_len);
    }

    public int SDF_ManageKeK(Pointer hSessionHandle, int uiType,
                             ManageKey.ByReference pIn, int pInLen,
                             ManageKey.ByReference pOut, IntByReference pOutSize) {
        // Four overloads share this native name and differ only in how pIn and pOut are typed;
        // Java picks one from the static argument types, so a bare null for pOut with a byte[] pIn
        // does not compile as ambiguous.
        return CspSdk0018Inter.SDF_ManageKeK(hSessionHandle, uiType,
                 pIn,  pInLen,
                 pOut,  pOutSize);
    }

    public int SDF_ManageKeK(Pointer hSessionHandle, int uiType,
                             byte[] pIn, int pInLen,
                             byte[] pOut, IntByReference pOutSize) {
        return CspSdk0018Inter.SDF_ManageKeK(hSessionHandle, uiType,
                pIn,  pInLen,
                pOut,  pOutSize);
    }

    public int SDF_ManageKeK(Pointer hSessionHandle, int uiType,
                             byte[] pIn, int pInLen,
                             ManageKey.ByReference pOut, IntByReference pOutSize) {
        return CspSdk0018Inter.SDF_ManageKeK(hSessionHandle, uiType,
                pIn,  pInLen,
                pOut,  pOutSize);
    }
    public int SDF_ManageKeK(Pointer hSessionHandle, int uiType,
                             byte[] pIn, int pInLen,
                             ManageKey[] pOut, IntByReference pOutSize) {
        // JNA expects an array of Structure to occupy contiguous memory, as Structure.toArray
        // allocates it.
        return CspSdk0018Inter.SDF_ManageKeK(hSessionHandle, uiType,
                pIn,  pInLen,
                pOut,  pOutSize);
    }
    //车载sdk接口
    public int SDF_GuangQi_Car_Proxy(Pointer hSessionHandle, int u32TmpPubKeyLen, byte[] u8pTmpPubKey, byte[] u8pEd1Value,
                                     byte[] u8pEd2Value, byte[] u8pAgentPubKey, byte[] u8pTmpCSPPubKey){
        // Only the first key and, in the next call, the agent key carry a length; the other
        // buffers have none, so the caller must size them as the native function expects.
        return CspSdk0018Inter.SDF_GuangQi_Car_Proxy(hSessionHandle,u32TmpPubKeyLen,u8pTmpPubKey,u8pEd1Value,
                u8pEd2Value,u8pAgentPubKey,u8pTmpCSPPubKey);
    }
    public int SDF_GuangQi_Car_Ecu(Pointer hSessionHandle, int u32TmpPubKeyLen, byte[] u8pTmpPubKey, int u32AgentPubKeyLen, byte[] u8pAgentPubKey,
                                   byte[] u8pEd1Value, byte[] u8pEd2Value, byte[] u8pECUPubkey, byte[] u8pTmpCSPPubKey){
        return CspSdk0018Inter.SDF_GuangQi_Car_Ecu(hSessionHandle,u32TmpPubKeyLen,u8pTmpPubKey,u32AgentPubKeyLen,u8pAgentPubKey,
                u8pEd1Value,u8pEd2Value,u8pECUPubkey,u8pTmpCSPPubKey);
    }
    public int SDF_GuangQi_Cert_Get_pkcs12(Pointer hSessionHandle, byte[] s8pCert, int u32Index, byte[] s8pPass,
                                           byte[] u8pPKCS12, IntByReference u32PKCS12Len){
        // The output and its length return through u8pPKCS12 and u32PKCS12Len; s8pCert and s8pPass
        // have no length argument.
        return CspSdk0018Inter.SDF_GuangQi_Cert_Get_pkcs12(hSessionHandle,s8pCert,u32Index,s8pPass,u8pPKCS12,u32PKCS12Len);
    }
    public int SDF_GuangQi_Cert_Get_CSR(Pointer hSessionHandle, byte[] s8pbDN, int s32type, int s32Index, byte[] pCsr, IntByReference u32pCsrLen){
        return CspSdk0018Inter.SDF_GuangQi_Cert_Get_CSR(hSessionHandle,s8pbDN,s32type,s32Index, pCsr, u32pCsrLen);
    }

    /**
     * @breif       产生非对称算法密钥对并输出
     * @param[in]   hSessionHandle [I]会话句柄
     * @param[in]   algId   [I]密钥算法
     * @param[in]   pub[O]公钥地址
     * @param[in]   pri[O]私钥地址
     * @return      0               执行成功
     * @return      其他值         详见错误码
     */
    public int SDF_GenerateKeyPair_ECDSA(Pointer hSessionHandle, int algId, ClibECDSArefPublicKey.ByReference pub, ClibECDSArefPrivateKey.ByReference pri) {
        // The Clib ECDSA struct types are distinct Java types from the ECCref ones used by the
        // *_ECC calls, so the compiler rejects passing keys from one family to the other.
        return CspSdk0018Inter.SDF_GenerateKeyPair_ECDSA(hSessionHandle,algId,pub,pri);
    }

    public int SDF_ExportSignPublicKey_ECDSA(Pointer hSessionHandle, int index, ClibECDSArefPublicKey.ByReference pub){
        return CspSdk0018Inter.SDF_ExportSignPublicKey_ECDSA(hSessionHandle,index,pub);
    }


    /**
     * @breif       内部 ECDSA 签名
     * @param[in]   hSessionHandle [I]会话句柄
     * @param[in]   index   [I]内部密钥索引
     * @param[in]   data   [I]签名数据
     * @param[in]   dataLen[I]签名数据长度
     * @param[out]  signature[O]签名值
     * @return      0               执行成功
     * @return      其他值         详见错误码
     */
    public int SDF_InternalSign_ECDSA(Pointer hSessionHandle, int index, byte[]data, int dataLen, ClibECDSASignature.ByReference signature){
        return CspSdk0018Inter.SDF_InternalSign_ECDSA(hSessionHandle,index,data,dataLen,signature);
    }

    public int SDF_InternalVerify_ECDSA(Pointer hSessionHandle, int index, byte[] data, int dataLen, ClibECDSASignature.ByReference signature){
        // The verification result is the returned status itself.
        return CspSdk0018Inter.SDF_InternalVerify_ECDSA(hSessionHandle,index,data,dataLen,signature);
    }

    public int SDF_ExternalSign_ECDSA(Pointer hSessionHandle, ClibECDSArefPrivateKey.ByReference pri, byte[] data, int dataLen, ClibECDSASignature.ByReference signature){
        return CspSdk0018Inter.SDF_ExternalSign_ECDSA(hSessionHandle,pri,data,dataLen,signature);
    }

    public int SDF_ExternalVerify_ECDSA(Pointer hSessionHandle,ClibECDSArefPublicKey.ByReference pub, byte[]data, int dataLen, ClibECDSASignature.ByReference signature ){
        return CspSdk0018Inter.SDF_ExternalVerify_ECDSA(hSessionHandle,pub,data,dataLen,signature );
    }


    /**
     * HMAC
     *
     * @param        hSessionHandle    [I]会话句柄
     * @param[in]    s32AlgId          [I]MAC算法标识
     * @param[in]    pU8Key            [I]HMAC密钥
     * @param[in]    s32KeyLen         [I]HMAC密钥长度
     * @param[in]    data              [I]MAC数据
     * @param[in]    dataLen           [I]MAC数据长度
     * @param[out]   md                [O]MAC结果
     * @param[out]   mdLen             [O]MAC结果长度
     * @return 0                       成功
     * @return 其它值                  详见错误码
     */
    public int SDF_Hmac_OneStep(Pointer hSessionHandle, int s32AlgId, byte[] pU8Key, int s32KeyLen,
                                   byte[] data, int dataLen, byte[] md, IntByReference mdLen){
        // Takes the key arguments of SDF_HmacInit and the data of SDF_HmacUpdate in one call; md
        // and mdLen take the place of pU8Mac and pU32MacLen.
        return CspSdk0018Inter.SDF_Hmac_OneStep(hSessionHandle,s32AlgId,pU8Key,s32KeyLen,data,dataLen,md,mdLen );
    }


    /**
     * Encrypts every string value in a list of maps while keeping keys and list positions. Each
     * value is encoded as UTF-8 and encrypted by SDF_Encrypt_KEK with the same uiAlgID, uiIndex
     * and pucIV, then stored as the string CspUtils.bytesToHex gives. An empty list returns an
     * empty list, and any nonzero status returns null.
     */
    public List<Map<String,String>> SDF_EncryptKEK_MulField(Pointer hSessionHandle, int uiAlgID, int uiIndex, byte[] pucIV,
                          List<Map<String,String>> data) throws UnsupportedEncodingException {

        // Holds only the latest status; it is tested after each call, so the first failure ends
        // the whole method.
        int ret = 0;
        List<Map<String,String>> dataEnc = new ArrayList<>();
        // Output map i is always built from input map i, so list order is kept.
        for(Map<String,String> dataMap:data){
            Iterator<Map.Entry<String,String>> dataSetIt = dataMap.entrySet().iterator();
            // A new HashMap per input map: the key set matches the input but iteration order need
            // not.
            Map<String,String> dataEncMap = new HashMap<>();
            while (dataSetIt.hasNext()){
                Map.Entry<String,String> dataEnt = dataSetIt.next();
                // A fresh 8192-byte buffer per value; the length reference starts at that same
                // 8192 before native code writes the real ciphertext length.
                byte[] dataEncValue = new byte[8192];
                IntByReference dataEncValueLen = new IntByReference(8192);
                // The value is encoded twice, once for the bytes and once for their count, which
                // is in bytes: "héllo" passes 6, not 5. A null value throws NullPointerException
                // here.
                ret = CspSdk0018Inter.SDF_Encrypt_KEK(hSessionHandle,uiAlgID,uiIndex,pucIV,dataEnt.getValue().getBytes("utf-8"),
                        dataEnt.getValue().getBytes("utf-8").length ,dataEncValue,dataEncValueLen);
                if(ret != 0 ){
                    System.out.println("SDF_Encrypt_KEK err : " + ret);
                    // Results of maps already processed are dropped; callers must test for null,
                    // and the status reaches only standard output.
                    return null;
                }
                // Only the first dataEncValueLen bytes are kept: if native code reports 16 for
                // "abc", bytes 0 to 15 are converted. A reported length above 8192 makes
                // Arrays.copyOf pad with zeros, and a negative one throws.
                dataEncMap.put(dataEnt.getKey(), CspUtils.bytesToHex(Arrays.copyOf(dataEncValue,dataEncValueLen.getValue())));

            }
            dataEnc.add(dataEncMap);
        }

        return dataEnc;
    }

    /**
     * Inverse of SDF_EncryptKEK_MulField: each value goes back to bytes via
     * CspUtils.hexToByteArray, is decrypted by SDF_Decrypt_KEK with the given uiAlgID, uiIndex and
     * pucIV, and is decoded as UTF-8. List positions and keys are kept, an empty list gives an
     * empty list, and any nonzero status returns null.
     */
    public List<Map<String,String>> SDF_DecryptKEK_MulField(Pointer hSessionHandle, int uiAlgID, int uiIndex, byte[] pucIV,
                                                            List<Map<String,String>> dataEnc) throws UnsupportedEncodingException {

        int ret = 0;
        List<Map<String,String>> dataDec = new ArrayList<>();
        for(Map<String,String> dataEncMap:dataEnc){
            Iterator<Map.Entry<String,String>> dataEncSetIt = dataEncMap.entrySet().iterator();
            Map<String,String> dataDecMap = new HashMap<>();
            while (dataEncSetIt.hasNext()){
                Map.Entry<String,String> dataEncEnt = dataEncSetIt.next();
                byte[] dataDecValue = new byte[8192];
                IntByReference dataDecValueLen = new IntByReference(8192);
                // The length passed on is the decoded byte count, not the text length; text the
                // helper cannot convert is handled however CspUtils.hexToByteArray handles it.
                byte[] dataEncValue = CspUtils.hexToByteArray(dataEncEnt.getValue());
                ret = CspSdk0018Inter.SDF_Decrypt_KEK(hSessionHandle,uiAlgID,uiIndex,pucIV,dataEncValue,
                        dataEncValue.length ,dataDecValue,dataDecValueLen);
                if(ret != 0 ){
                    System.out.println("SDF_Decrypt_KEK err : " + ret);
                    // As in the encrypt helper, everything decoded so far is discarded and only
                    // the status is printed.
                    return null;
                }
                // Only the reported bytes are decoded; a length above 8192 or below 0 throws
                // IndexOutOfBoundsException, and byte runs that are not valid UTF-8 become
                // replacement characters.
                dataDecMap.put(dataEncEnt.getKey(), new String(dataDecValue,0,dataDecValueLen.getValue(),"utf-8"));
            }
            dataDec.add(dataDecMap);
        }

        return dataDec;
    }


    public int SDF_Hash_OneStep(Pointer hSessionHandle, int uiAlgID, ECCrefPublicKey.ByReference pucPublicKey, byte[] pucID,
                                   int uiIDLength, byte[] data, int dataLen, byte[] md, IntByReference mdLen ) {
        // Takes the SDF_HashInit arguments plus the data in one call; the digest goes to md and
        // its length to mdLen.
        return CspSdk0018Inter.SDF_Hash_OneStep(hSessionHandle,uiAlgID, pucPublicKey, pucID,
                uiIDLength, data,  dataLen,  md,  mdLen );
    }

    public int SDF_HmacInitCtx(Pointer hSessionHandle, int s32AlgId, byte[] pU8Key, int s32KeyLen) {
        // The Ctx methods call their own native functions rather than SDF_HmacInit and its
        // partners; by name, a sequence started here continues with SDF_HmacUpdateCtx and
        // SDF_HmacFinalCtx.
        return CspSdk0018Inter.SDF_HmacInitCtx( hSessionHandle,  s32AlgId,  pU8Key,  s32KeyLen);
    }

    public int SDF_HmacUpdateCtx(Pointer hSessionHandle, byte[] pU8Data, int u32Len) {
        return CspSdk0018Inter.SDF_HmacUpdateCtx( hSessionHandle,  pU8Data,  u32Len);
    }

    public int SDF_HmacFinalCtx(Pointer hSessionHandle, byte[] pU8Mac, IntByReference pU32MacLen) {
        return CspSdk0018Inter.SDF_HmacFinalCtx( hSessionHandle,  pU8Mac,  pU32MacLen);
    }

    public int SDF_HmacCtx_OneStep(Pointer hSessionHandle, int s32AlgId, byte[] pU8Key, int s32KeyLen,
                                   byte[] data, int dataLen, byte[] md, IntByReference mdLen) {
        // Same parameter list as SDF_Hmac_OneStep, but a different native entry point.
        return CspSdk0018Inter.SDF_HmacCtx_OneStep( hSessionHandle,  s32AlgId,  pU8Key,  s32KeyLen,
                 data,  dataLen,  md,  mdLen);
    }

}
