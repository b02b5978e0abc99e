/*
 * Binds Java to a native cryptographic device library through JNA: each method matches a C
 * function of the same name in the library loaded into CspSdk0018Inter, and returns that
 * function's int status unchanged. Calls form a chain of opaque handles: SDF_OpenDevice or
 * SDF_OpenDevice_WithConfFile fills a device handle, and SDF_OpenSession turns it into a session
 * handle, which is the first argument of every remaining call except SDF_CloseDevice. Key and
 * agreement handles come back through PointerByReference and go into later calls as plain Pointer
 * values. Results return through caller-allocated byte arrays, IntByReference lengths and
 * Structure.ByReference values, which JNA copies to native memory before each call and back
 * afterwards.
 */
package MelsaTor;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Extending JNA's Library lets Native.loadLibrary build a proxy for this interface. No function
 * mapper is given, so each Java method name must equal the exported C symbol exactly. A symbol
 * that is absent is only found missing on the first call of that method, which then throws
 * UnsatisfiedLinkError.
 */
public interface TopCspSdk0018Interface extends Library {

    /**
     * Interface fields are static final, so this loads once, when the interface is first
     * initialized. If the library cannot be found, that initialization fails and so does every
     * later use of the interface. All threads share this single proxy, so any thread safety comes
     * from the native library.
     */
    TopCspSdk0018Interface CspSdk0018Inter = Native.loadLibrary("MelsaTor", TopCspSdk0018Interface.class);

    // Functions for basic functions
    public int SDF_OpenDevice(PointerByReference phDeviceHandle);

    /**
     * pConfigs crosses as a bare pointer, so uiCfgLength is the only size the native side sees and
     * must not exceed pConfigs.length. The new handle is read from deviceHandle.getValue().
     */
    public int SDF_OpenDevice_WithConfFile(PointerByReference deviceHandle, byte[] pConfigs, int uiCfgLength);

    /**
     * Takes the Pointer read from the reference filled at open, not the PointerByReference itself.
     */
    public int SDF_CloseDevice(Pointer hDeviceHandle);

    /**
     * The device handle goes in by value and the new session comes back in phSessionHandle. Hash,
     * HMAC and streaming cipher state kept between Init and Final calls belongs to the session
     * made here.
     */
    public int SDF_OpenSession(Pointer hDeviceHandle, PointerByReference phSessionHandle);

    public int SDF_CloseSession(Pointer hSessionHandle);

    /**
     * JNA writes pdi's fields to native memory before the call and reads them back after it, so
     * the fields hold the native answer once this returns.
     */
    public int SDF_GetDeviceInfo(Pointer session, TopCspSdk0018Def.DeviceInfo.ByReference pdi);

    /**
     * JNA hands over native memory the size of pRandom and copies back only that many bytes, so
     * len must not exceed pRandom.length; for example, len 32 needs an array of at least 32 bytes.
     */
    public int SDF_GenerateRandom(Pointer session, int len, byte[] pRandom);

    /**
     * Pairs with SDF_ReleasePrivateKeyAccessRight on the same keyindex. uiPwdLength is the only
     * count of password bytes the native side gets, because no array length crosses the boundary.
     */
    public int SDF_GetPrivateKeyAccessRight(Pointer session, int keyindex, byte[] pucPassword, int uiPwdLength);

    public int SDF_ReleasePrivateKeyAccessRight(Pointer session, int keyindex);

    // Function for RSA key pair management
    public int SDF_ExportSignPublicKey_RSA(Pointer hSessionHandle, int uiKeyIndex, TopCspSdk0018Def.RSArefPublicKey.ByReference pucPublicKey);

    public int SDF_ExportEncPublicKey_RSA(Pointer hSessionHandle, int uiKeyIndex, TopCspSdk0018Def.RSArefPublicKey.ByReference pucPublicKey);

    /**
     * Both structures are synced both ways: their current fields are written before the call, and
     * the generated key pair is read back afterwards.
     */
    public int SDF_GenerateKeyPair_RSA(Pointer hSessionHandle, int uiKeyBits, TopCspSdk0018Def.RSArefPublicKey.ByReference pucPublicKey, TopCspSdk0018Def.RSArefPrivateKey.ByReference pucPrivateKey);

    /**
     * Gives two outputs: the wrapped key bytes in pucKey with their length in puiKeyLength, and a
     * key handle in phKeyHandle. That handle has the type that SDF_Encrypt, SDF_Decrypt,
     * SDF_CalculateMAC and SDF_DestroyKey accept as hKeyHandle.
     */
    public int SDF_GenerateKeyWithIPK_RSA(Pointer hSessionHandle, int uiIPKIndex, int uiKeyBits, byte[] pucKey, IntByReference puiKeyLength, PointerByReference phKeyHandle);

    public int SDF_GenerateKeyWithEPK_RSA(Pointer hSessionHandle, int uiKeyBits, TopCspSdk0018Def.RSArefPublicKey.ByReference pucPublicKey, byte[] pucKey, IntByReference puiKeyLength, PointerByReference phKeyHandle);

    /**
     * puiKeyLength is an int passed by value, unlike the IntByReference of the generate calls, so
     * it only tells the native side how many bytes of pucKey to read.
     */
    public int SDF_ImportKeyWithISK_RSA(Pointer hSessionHandle, int uiISKIndex, byte[] pucKey, int puiKeyLength, PointerByReference phKeyHandle);

    /**
     * Input length goes by value and output length comes back through puiDELength. pucDEOutput
     * must be allocated up front, because the native side cannot grow a Java array.
     */
    public int SDF_ExchangeDigitEnvelopeBaseOnRSA(Pointer hSessionHandle, int uiKeyIndex, TopCspSdk0018Def.RSArefPublicKey.ByReference pucPublicKey, byte[] pucDEInput, int uiDELength, byte[] pucDEOutput, IntByReference puiDELength);

    // Function for ECC key pair management
    public int SDF_ExportSignPublicKey_ECC(Pointer hSessionHandle, int uiKeyIndex, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucPublicKey);

    public int SDF_ExportEncPublicKey_ECC(Pointer hSessionHandle, int uiKeyIndex, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucPublicKey);

    /**
     * Argument order differs across the ECC calls: here uiAlgID comes before uiKeyBits, while
     * SDF_GenerateKeyWithEPK_ECC takes uiKeyBits first. Both are plain ints, so swapping them
     * still compiles.
     */
    public int SDF_GenerateKeyPair_ECC(Pointer hSessionHandle, int uiAlgID, int uiKeyBits, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucPublicKey, TopCspSdk0018Def.ECCrefPrivateKey.ByReference pucPrivateKey);

    /**
     * The wrapped key comes back as an ECCCipher structure instead of bytes plus a length, so the
     * structure's layout fixes its size.
     */
    public int SDF_GenerateKeyWithIPK_ECC(Pointer hSessionHandle, int uiIPKIndex, int uiKeyBits, TopCspSdk0018Def.ECCCipher.ByReference pucKey, PointerByReference phKeyHandle);

    public int SDF_GenerateKeyWithEPK_ECC(Pointer hSessionHandle, int uiKeyBits, int uiAlgID, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucPublicKey, TopCspSdk0018Def.ECCCipher.ByReference pucKey, PointerByReference phKeyHandle);

    /**
     * Takes an ECCCipher of the same type that the IPK and EPK generate calls fill, and returns a
     * new key handle.
     */
    public int SDF_ImportKeyWithISK_ECC(Pointer hSessionHandle, int uiISKIndex, TopCspSdk0018Def.ECCCipher.ByReference pucKey, PointerByReference phKeyHandle);

    /**
     * Fills the agreement handle that SDF_GenerateKeyWithECC takes as hAgreementHandle, so the two
     * calls run in this order on one session.
     */
    public int SDF_GenerateAgreementDataWithECC(Pointer hSessionHandle, int uiISKIndex, int uiKeyBits, byte[] pucSponsorID, int uiSponsorIDLength, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucSponsorPublicKey, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucSponsorTmpPublicKey, PointerByReference phAgreementHandle);

    /**
     * Takes the agreement handle by value, via getValue() on the reference filled above, and
     * yields a separate key handle. Only uiResponseIDLength bytes of pucResponseID are passed.
     */
    public int SDF_GenerateKeyWithECC(Pointer hSessionHandle, byte[] pucResponseID, int uiResponseIDLength, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucResponsePublicKey, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucResponseTmpPublicKey, Pointer hAgreementHandle, PointerByReference phKeyHandle);

    /**
     * Takes both IDs and four public key structures in one call and returns a key handle directly,
     * with no agreement handle in between.
     */
    public int SDF_GenerateAgreementDataAndKeyWithECC(Pointer hSessionHandle, int uiISKIndex, int uiKeyBits, byte[] pucResponseID, int uiResponseIDLength, byte[] pucSponsorID, int uiSponsorIDLength, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucSponsorPublicKey, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucSponsorTmpPublicKey, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucResponsePublicKey, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucResponseTmpPublicKey, PointerByReference phKeyHandle);

    public int SDF_ExchangeDigitEnvelopeBaseOnECC(Pointer hSessionHandle, int uiKeyIndex, int uiAlgID, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucPublicKey, TopCspSdk0018Def.ECCCipher.ByReference pucEncDataIn, TopCspSdk0018Def.ECCCipher.ByReference pucEncDataOut);

    // Function for symmetric key and wrapped key management
    public int SDF_GenerateKeyWithKEK(Pointer hSessionHandle, int uiKeyBits, int uiAlgID, int uiKEKIndex, byte[] pucKey, IntByReference puiKeyLength, PointerByReference phKeyHandle);

    /**
     * Order here is uiAlgID then uiKEKIndex, with no uiKeyBits as in SDF_GenerateKeyWithKEK. The
     * key length is input only.
     */
    public int SDF_ImportKeyWithKEK(Pointer hSessionHandle, int uiAlgID, int uiKEKIndex, byte[] pucKey, int puiKeyLength, PointerByReference phKeyHandle);

    /**
     * Takes both the session and the key handle that a generate or import call produced.
     */
    public int SDF_DestroyKey(Pointer hSessionHandle, Pointer hKeyHandle);

    // Functions for external key DE operation
    public int SDF_ExternalPublicKeyOperation_RSA(Pointer hSessionHandle, TopCspSdk0018Def.RSArefPublicKey.ByReference pucPublicKey, byte[] pucDataInput, int uiInputLength, byte[] pucDataOutput, IntByReference puiOutputLength);

    // Functions for internal key DE operation
    public int SDF_InternalPublicKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex, byte[] pucDataInput, int uiInputLength, byte[] pucDataOutput, IntByReference puiOutputLength);

    /**
     * pucDataOutput must be sized for the result before the call. The native side writes into it
     * without seeing its length and reports the count through puiOutputLength.
     */
    public int SDF_InternalPrivateKeyOperation_RSA(Pointer hSessionHandle, int uiKeyIndex, byte[] pucDataInput, int uiInputLength, byte[] pucDataOutput, IntByReference puiOutputLength);

    // External DE operation based on ECC algorithm
    public int SDF_ExternalVerify_ECC(Pointer hSessionHandle, int uiAlgID, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucPublicKey, byte[] pucDataInput, int uiInputLength, TopCspSdk0018Def.ECCSignature.ByReference pucSignature);

    // Internal DE operation based on ECC algorithm
    public int SDF_InternalSign_ECC(Pointer hSessionHandle, int uiIPKIndex, byte[] pucData, int uiDataLength, TopCspSdk0018Def.ECCSignature.ByReference pucSignature);

    /**
     * No boolean comes back; the verification outcome is read only from the int status.
     */
    public int SDF_InternalVerify_ECC(Pointer hSessionHandle, int uiIPKIndex, byte[] pucData, int uiDataLength, TopCspSdk0018Def.ECCSignature.ByReference pucSignature);

    public int SDF_ExternalEncrypt_ECC(Pointer hSessionHandle, int uiAlgID, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucPublicKey, byte[] pucData, int uiDataLength, TopCspSdk0018Def.ECCCipher.ByReference pucEncData);

    // Encryption and decryption calculation
    public int SDF_Encrypt(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucData, int uiDataLength, byte[] pucEncData, IntByReference puiEncDataLength);

    /**
     * Mirrors SDF_Encrypt with the same argument order. pucIV is copied back after the call, so
     * any change the native side makes to it shows up in the Java array.
     */
    public int SDF_Decrypt(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucEncData, int uiEncDataLength, byte[] pucData, IntByReference puiDataLength);

    /**
     * One-shot MAC over the key handle; pucMAC must be allocated up front, and its written length
     * returns in puiMACLength.
     */
    public int SDF_CalculateMAC(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucData, int uiDataLength, byte[] pucMAC, IntByReference puiMACLength);

    /**
     * Starts a hash whose running state lives in the session. SDF_HashUpdate and SDF_HashFinal
     * take no context of their own, so they continue whatever this call began, and these
     * signatures allow one such hash per session at a time.
     */
    public int SDF_HashInit(Pointer hSessionHandle, int uiAlgID, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucPublicKey, byte[] pucID, int uiIDLength);

    /**
     * Can be called any number of times between Init and Final; each call passes only uiDataLength
     * bytes of pucData.
     */
    public int SDF_HashUpdate(Pointer hSessionHandle, byte[] pucData, int uiDataLength);

    /**
     * pucHash must be allocated up front; puiHashLength reports how many bytes were written.
     */
    public int SDF_HashFinal(Pointer hSessionHandle, byte[] pucHash, IntByReference puiHashLength);

    // File management
    public int SDF_CreateFile(Pointer hSessionHandle, byte[] pucFileName, int uiNameLen, int uiFileSize);

    /**
     * puiReadLength is a reference, so its value before the call reaches the native side and any
     * value written back replaces it. pucBuffer must be at least as long as the bytes read at
     * uiOffset.
     */
    public int SDF_ReadFile(Pointer hSessionHandle, byte[] pucFileName, int uiNameLen, int uiOffset, IntByReference puiReadLength, byte[] pucBuffer);

    /**
     * File names cross as bare byte pointers in all four file calls, so uiNameLen must match the
     * bytes of pucFileName meant as the name.
     */
    public int SDF_WriteFile(Pointer hSessionHandle, byte[] pucFileName, int uiNameLen, int uiOffset, int uiWriteLength, byte[] pucBuffer);

    public int SDF_DeleteFile(Pointer hSessionHandle, byte[] pucFileName, int uiNameLen);

    // ECC DE operation based on ECC algorithm
    public int SDF_ExternalSign_ECC(Pointer hSessionHandle, int uiAlgID, TopCspSdk0018Def.ECCrefPrivateKey.ByReference pucPrivateKey, byte[] pucData, int uiDataLength, TopCspSdk0018Def.ECCSignature.ByReference pucSignature);

    /**
     * Writes an ECCCipher that SDF_InternalDecrypt_ECC_Ex, given the same key index, takes back to
     * give plain bytes and a length.
     */
    public int SDF_InternalEncrypt_ECC_Ex(Pointer hSessionHandle, int uiIPKIndex, int uiAlgID, byte[] pucData, int uiDataLength, TopCspSdk0018Def.ECCCipher.ByReference pucEncData);

    public int SDF_InternalDecrypt_ECC_Ex(Pointer hSessionHandle, int uiIPKIndex, int uiAlgID, TopCspSdk0018Def.ECCCipher.ByReference pucEncData, byte[] pucData, IntByReference puiDataLength);

    /**
     * The private key structure is written to native memory before the call, so its fields must be
     * filled in; pucData must be allocated up front.
     */
    public int SDF_ExternalDecrypt_ECC(Pointer hSessionHandle, int uiAlgID, TopCspSdk0018Def.ECCrefPrivateKey.ByReference pucPrivateKey, TopCspSdk0018Def.ECCCipher.ByReference pucEncData, byte[] pucData, IntByReference puiDataLength);

    /**
     * Takes no algorithm or wrapping key index, only key bytes and a length by value, and returns
     * a key handle.
     */
    public int SDF_ImportKey(Pointer sessionHandle, byte[] pucKey, int puiKeyLength, PointerByReference phKeyHandle);

    /**
     * pucSignature must be allocated up front; its written length returns in puiSignatureLength.
     */
    public int SDF_InternalSign_RSA(Pointer hSessionHandle, int uiKeyIndex, int uiAlgID, byte[] pucData, int uiDataLength, byte[] pucSignature, IntByReference puiSignatureLength);

    /**
     * The signature length goes by value here, and the outcome is read only from the int status.
     */
    public int SDF_ExternalVerify_RSA(Pointer sessionHandle, int uiAlgID, TopCspSdk0018Def.RSArefPublicKey.ByReference pucPublicKey, byte[] pucData, int uiDataLength, byte[] pucSignature, int uiSignatureLength);

    // SM2 DR operation
    public int SDF_InternalSign_ECC_Ex(Pointer hSessionHandle, int uiKeyIndex, int uiType, byte[] pucID, int uiIDLength, byte[] pucData, int uiDataLength, TopCspSdk0018Def.ECCSignature.ByReference pucSignature);

    /**
     * Takes an ID with its length alongside the data, unlike SDF_ExternalVerify_ECC.
     */
    public int SDF_ExternalVerify_ECC_Ex(Pointer hSessionHandle, int uiAlgID, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucPublicKey, int uiType, byte[] pucID, int uiIDLength, byte[] pucData, int uiDataLength, TopCspSdk0018Def.ECCSignature.ByReference pucSignature);

    /**
     * Q1 and P1 have the same types as the Q1 that SDF_CoSignGetMidResult_ECC_Ex takes and the P1
     * that SDF_CoSignGetPublicKey_ECC_Ex takes. All three structures are synced both ways around
     * the call.
     */
    public int SDF_CoSignGetPQ_ECC_Ex(Pointer hSessionHandle, int K1_LEN, byte[] K1, TopCspSdk0018Def.ECCrefPrivateKey.ByReference D1, TopCspSdk0018Def.ECCrefPublicKey.ByReference Q1, TopCspSdk0018Def.ECCrefPublicKey.ByReference P1);

    /**
     * Fills Q2, of the type the mid-result call takes beside Q1.
     */
    public int SDF_CoSignGetQ_ECC_Ex(Pointer hSessionHandle, int K2_LEN, byte[] K2, TopCspSdk0018Def.ECCrefPublicKey.ByReference Q2);

    public int SDF_CoSignGetPublicKey_ECC_Ex(Pointer hSessionHandle, TopCspSdk0018Def.ECCrefPrivateKey.ByReference D2, TopCspSdk0018Def.ECCrefPublicKey.ByReference P1, TopCspSdk0018Def.ECCrefPublicKey.ByReference pub);

    /**
     * data is a raw output buffer with no length of its own. Only datalen reports a length, so
     * it must be allocated large enough beforehand.
     */
    public int SDF_CoSignGetMidResult_ECC_Ex(Pointer hSessionHandle, TopCspSdk0018Def.ECCrefPublicKey.ByReference Q1, TopCspSdk0018Def.ECCrefPublicKey.ByReference Q2, TopCspSdk0018Def.ECCrefPrivateKey.ByReference D2, int K2_len, byte[] K2, int K3_len, byte[] K3, int e_len, byte[] e, IntByReference datalen, byte[] data);

    /**
     * datalen and data here match the buffer and length that SDF_CoSignGetMidResult_ECC_Ex fills;
     * datalen passes by value.
     */
    public int SDF_CoSign_ECC_Ex(Pointer hSessionHandle, int K1_len, byte[] K1, int datalen, byte[] data, TopCspSdk0018Def.ECCrefPrivateKey.ByReference D1, TopCspSdk0018Def.ECCSignature.ByReference sign);

    /**
     * Starts a three-step decrypt: the T1 key filled here is the input of
     * SDF_CoDecryptGetT2_ECC_Ex.
     */
    public int SDF_CoDecryptGetT1_ECC_Ex(Pointer hSessionHandle, TopCspSdk0018Def.ECCrefPrivateKey.ByReference pulSessionEncKey, TopCspSdk0018Def.ECCCipher.ByReference pucEncData, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucT1PublicKey);

    /**
     * Its T2 output is what SDF_CoDecryptEnd_ECC_Ex takes.
     */
    public int SDF_CoDecryptGetT2_ECC_Ex(Pointer hSessionHandle, TopCspSdk0018Def.ECCrefPrivateKey.ByReference pulSessionEncKey, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucT1PublicKey, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucT2PublicKey);

    /**
     * Takes the same ECCCipher given to the T1 step plus the T2 key; pucData must be allocated up
     * front.
     */
    public int SDF_CoDecryptEnd_ECC_Ex(Pointer hSessionHandle, TopCspSdk0018Def.ECCCipher.ByReference pucEncData, TopCspSdk0018Def.ECCrefPublicKey.ByReference pucT2PublicKey, byte[] pucData, IntByReference puiDataLength);

    // SM9 function
    public int SDF_ExportSignPublicKey_SM9(Pointer hSessionHandle, int uiKeyIndex, byte[] pucPublicKey, IntByReference puiPublicKeyLength);

    /**
     * Public keys come back as raw bytes with a length through a reference, not as a structure
     * like the RSA and ECC exports.
     */
    public int SDF_ExportEncPublicKey_SM9(Pointer hSessionHandle, int uiKeyIndex, byte[] pucPublicKey, IntByReference puiPublicKeyLength);

    /**
     * PIN, ID and data each travel as a byte array with its own length; the signature buffer must
     * be allocated up front.
     */
    public int SDF_InternalSign_SM9_With_MSK(Pointer hSessionHandle, int mskIndex, byte[] pucID, int uiIDLen, byte[] pucPin, int uiPinLen, byte[] pucData, int uiDataLen, byte[] pucSign, IntByReference puiSignLen);

    public int SDF_InternalSign_SM9_With_User(Pointer hSessionHandle, int uiSm9Index, byte[] pucPin, int uiPinLen, byte[] pucData, int uiDataLen, byte[] pucSign, IntByReference puiSignLen);

    /**
     * Takes every input by value with an explicit length, and the outcome is read only from the
     * int status.
     */
    public int SDF_ExternalVerify_SM9(Pointer hSessionHandle, byte[] pucPublicKey, int uiPublicKeyLength, byte[] pucHid, int uiHidLength, byte[] pucData, int uiDataLength, byte[] pucSignature, int uiSignatureLength);

    public int SDF_InternalVerify_SM9_With_MSK(Pointer hSessionHandle, int uiMKIndex, byte[] pucHid, int uiHidLength, byte[] pucData, int uiDataLength, byte[] pucSignature, int uiSignatureLength);

    /**
     * pucEncData must be allocated up front; the written size returns in puiEncDataLength.
     */
    public int SDF_ExternalEncrypt_SM9(Pointer hSessionHandle, byte[] pucPublicKey, int uiPublicKeyLength, byte[] pucHid, int uiHidLength, byte[] pucData, int uiDataLength, byte[] pucEncData, IntByReference puiEncDataLength);

    public int SDF_InternalEncrypt_SM9_With_MSK(Pointer hSessionHandle, int uiMKIndex, byte[] pucHid, int uiHidLength, byte[] pucData, int uiDataLength, byte[] pucEncData, IntByReference puiEncDataLength);

    /**
     * puiCipherLen is an int by value, so it only gives the input length; the output length
     * returns through puiOutDataLen.
     */
    public int SDF_InternalDecrypt_SM9_With_User(Pointer hSessionHandle, int uiSM9PriKeyIndex, byte[] pucPin, int uiPinLen, byte[] pucCipher, int puiCipherLen, byte[] pucOutData, IntByReference puiOutDataLen);

    public int SDF_InternalDecrypt_SM9_With_MSK(Pointer hSessionHandle, int uiMskIndex, byte[] pucPin, int uiPinLen, byte[] pucID, int uiIDLen, byte[] pucCipher, int puiCipherLen, byte[] pucOutData, IntByReference puiOutDataLen);

    /**
     * Returns both the wrapped key bytes with their length and a key handle.
     */
    public int SDF_ExternalWrapKey_SM9(Pointer hSessionHandle, byte[] pucPublicKey, int uiPublicKeyLength, byte[] pucHid, int uiHidLength, byte[] pucKey, IntByReference puiKeyLength, PointerByReference phKeyHandle);

    public int SDF_InternalWrapKey_SM9_With_MSK(Pointer hSessionHandle, int uiMKIndex, byte[] pucHid, int uiHidLength, byte[] pucKey, IntByReference puiKeyLength, PointerByReference phKeyHandle);

    /**
     * uiKeyLen is by value, so it gives only how many bytes of pucKey the native side reads.
     */
    public int SDF_UnwrapWrapKey_SM9_With_User(Pointer hSessionHandle, int uiSM9priIndex, byte[] pucPin, int uiPinLen, byte[] pucKey, int uiKeyLen, PointerByReference phKeyHandle);

    /**
     * The same as the user variant, plus an ID with its length.
     */
    public int SDF_UnwrapWrapKey_SM9_With_MSK(Pointer hSessionHandle, int uiMskIndex, byte[] pucPin, int uiPinLen, byte[] pucID, int uiIDLen, byte[] pucKey, int uiKeyLen, PointerByReference phKeyHandle);

    /**
     * First step of the SM9 exchange. The RA written here is what SDF_ECDH_GetKeyB_SM9 takes as
     * input. The RB, SB and S2 returned by that call, with rA, gA and RA from here, then feed
     * SDF_ECDH_GetKeyA_SM9.
     */
    public int SDF_ECDH_GenParamA_SM9(Pointer hSessionHandle, int uiSM9priIndex, byte[] pucPin, int uiPinLen, byte[] pucPeerID, int uiPeerIDLen, byte[] pucRA, IntByReference puiRALen, byte[] pucrA, IntByReference puirALen, byte[] pucgA, IntByReference puigALen);

    /**
     * The RA array must hold uiRALen bytes, the length reported by the first step. RB, SB and S2
     * each need an allocated array whose written length returns through its reference.
     */
    public int SDF_ECDH_GetKeyB_SM9(Pointer hSessionHandle, int uiSM9priIndex, byte[] pucPin, int uiPinLen, byte[] pucPeerID, int uiPeerIDLen, byte[] pucRA, int uiRALen, byte[] pucRB, IntByReference puiRBLen, byte[] pucSB, IntByReference puiSBLen, byte[] pucS2, IntByReference puiS2Len, PointerByReference phKeyHandle);

    /**
     * Every input here has an explicit int length, so the lengths reported through the
     * IntByReference outputs of the first two steps are the values to pass.
     */
    public int SDF_ECDH_GetKeyA_SM9(Pointer hSessionHandle, int uiSM9priIndex, byte[] pucPin, int uiPinLen, byte[] pucPeerID, int uiPeerIDLen, byte[] pucrA, int uirALen, byte[] pucRB, int uiRBLen, byte[] pucSB, int uiSBLen, byte[] pucgA, int uigALen, byte[] pucS2, int uiS2Len, byte[] pucRA, int uiRALen, PointerByReference phKeyHandle);

    /**
     * The key blob is written to native memory before the call, so every field must be set.
     */
    public int SDF_Import_Keypair_ECC(Pointer hSessionHandle, int uiKeyIndex, TopCspSdk0018Def.EnvelopedKeyBlob.ByReference pucEncryptedKeyPair);

    /**
     * Starts an HMAC that SDF_HmacUpdate and SDF_HmacFinal continue on the same session; the key
     * arrives as bytes with an explicit length.
     */
    public int SDF_HmacInit(Pointer hSessionHandle, int uiAlgID, byte[] puiKey, int uiKeyLength);

    public int SDF_HmacUpdate(Pointer hSessionHandle, byte[] pucData, int uiDataLength);

    public int SDF_HmacFinal(Pointer hSessionHandle, byte[] pucMAC, IntByReference puiMACLength);

    // Encryption and decryption calculation
    public int SDF_Encrypt_Ex(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucData, int uiDataLength, byte[] pucEncData, IntByReference puiEncDataLength);

    /**
     * Same argument order as SDF_Decrypt; pucData must be allocated up front.
     */
    public int SDF_Decrypt_Ex(Pointer hSessionHandle, Pointer hKeyHandle, int uiAlgID, byte[] pucIV, byte[] pucEncData, int uiEncDataLength, byte[] pucData, IntByReference puiDataLength);

    /**
     * Uses a key index where SDF_Encrypt uses a handle, so no key handle is needed.
     */
    public int SDF_Encrypt_KEK(Pointer hSessionHandle, int uiAlgID, int uiKEKIndex, byte[] pucIV, byte[] pucData, int uiDataLength, byte[] pucEncData, IntByReference puiEncDataLength);

    public int SDF_Decrypt_KEK(Pointer hSessionHandle, int uiAlgID, int uiKEKIndex, byte[]pucIV, byte[] pucEncData, int uiEncDataLength, byte[] pucData, IntByReference puiDataLength);

    /**
     * Same signature as SDF_Encrypt_KEK, so only the symbol name tells the two apart.
     */
    public int SDF_Encrypt_KEK_NoPad(Pointer hSessionHandle, int uiAlgID, int uiKEKIndex, byte[] pucIV, byte[] pucData, int uiDataLength, byte[] pucEncData, IntByReference puiEncDataLength);

    public int SDF_Decrypt_KEK_NoPad(Pointer hSessionHandle, int uiAlgID, int uiKEKIndex, byte[]pucIV, byte[] pucEncData, int uiEncDataLength, byte[] pucData, IntByReference puiDataLength);

    /**
     * Returns a key handle for the given KEK index, usable wherever hKeyHandle is taken.
     */
    public int SDF_KEK_To_SessionKey(Pointer hSessionHandle, int uiKEKIndex, PointerByReference phKeyHandle);

    /**
     * The key handle comes last here, unlike SDF_Encrypt. Each SDF_EncryptUpdate writes its own
     * output and length, and SDF_EncryptFinal writes what remains.
     */
    public int SDF_EncryptInit(Pointer hSessionHandle, int uiAlgID, int uiPad, byte[] pucIV, Pointer hKeyHandle);

    public int SDF_EncryptUpdate(Pointer hSessionHandle, byte[] pucData, int uiDataLength, byte[] pucEncData, IntByReference puiEncDataLength);

    public int SDF_EncryptFinal(Pointer hSessionHandle, byte[] pucEncData, IntByReference puiEncDataLength);

    /**
     * Mirrors SDF_EncryptInit; SDF_DecryptUpdate and SDF_DecryptFinal continue it on the same
     * session.
     */
    public int SDF_DecryptInit(Pointer hSessionHandle, int uiAlgID, int uiPad, byte[] pucIV, Pointer hKeyHandle);

    public int SDF_DecryptUpdate(Pointer hSessionHandle, byte[] pucEncData, int uiEncDataLength, byte[] pucData, IntByReference puiDataLength);

    public int SDF_DecryptFinal(Pointer hSessionHandle, byte[] pucData, IntByReference puiDataLength);

    // Improve function
    public int SDF_VerifyAndDenveloped_P7(Pointer hSessionHandle, byte[] uuid, byte[] cipher, int cipher_len, byte[] env_p7, int env_p7_len, byte[] sign_x509, int sign_x509_len, byte[] recip_pkey, int recip_pkey_len, byte[] data, IntByReference data_len);

    /**
     * Same shape as SDF_VerifyAndDenveloped_P7: the cipher and env_p7 filled here, with their
     * lengths, are the kinds of input that call takes. Both outputs need arrays allocated up
     * front. uuid has no length argument.
     */
    public int SDF_SignAndEnveloped_P7(Pointer hSessionHandle, byte[] uuid, byte[] data, int data_len, int alg_id, byte[] recip_x509, int recip_x509_len, byte[] sign_x509, int sign_x509_len, byte[] pkey, int pkey_len, byte[] cipher, IntByReference cipher_len, byte[] env_p7, IntByReference env_p7_len);

    /**
     * All four overloads bind to the same native symbol SDF_ManageKeK; JNA picks a signature by
     * Java types but calls one C function. Which overload is correct depends on what that function
     * expects for the given uiType and arguments.
     */
    public int SDF_ManageKeK(Pointer hSessionHandle, int uiType, TopCspSdk0018Def.ManageKey.ByReference pIn, int pInLen, TopCspSdk0018Def.ManageKey.ByReference pOut, IntByReference pOutSize);

    /**
     * In this byte-array form, both buffers cross as bare pointers: pInLen is the only input size
     * and pOutSize the only output size.
     */
    public int SDF_ManageKeK(Pointer hSessionHandle, int uiType, byte[] pIn, int pInLen, byte[] pOut, IntByReference pOutSize);

    /**
     * Raw input bytes go in, and one ManageKey structure is read back from native memory after the
     * call.
     */
    public int SDF_ManageKeK(Pointer hSessionHandle, int uiType, byte[] pIn, int pInLen, TopCspSdk0018Def.ManageKey.ByReference pOut, IntByReference pOutSize);

    /**
     * JNA passes a Structure array as one block, so the elements must be contiguous, as
     * Structure.toArray makes them, and the first must be non-null. Every element is read back
     * after the call.
     */
    public int SDF_ManageKeK(Pointer hSessionHandle, int uiType, byte[] pIn, int pInLen, TopCspSdk0018Def.ManageKey[] pOut, IntByReference pOutSize);


    // Vehicle and certificate functions
    public int SDF_GuangQi_Car_Proxy(Pointer hSessionHandle, int u32TmpPubKeyLen, byte[] u8pTmpPubKey, byte[] u8pEd1Value, byte[] u8pEd2Value, byte[] u8pAgentPubKey,byte[] u8pTmpCSPPubKey);

    /**
     * Only the two public key inputs carry lengths. The Ed1, Ed2, ECU and temporary key buffers
     * carry none, so the native side sets their sizes and they must be allocated at least that
     * large beforehand; the proxy call above follows the same rule.
     */
    public int SDF_GuangQi_Car_Ecu(Pointer hSessionHandle, int u32TmpPubKeyLen, byte[] u8pTmpPubKey, int u32AgentPubKeyLen, byte[] u8pAgentPubKey, byte[] u8pEd1Value, byte[] u8pEd2Value, byte[] u8pECUPubkey, byte[] u8pTmpCSPPubKey);

    /**
     * s8pbDN has no length argument, and JNA adds no terminator, so the array itself must mark its
     * end in the form the native side expects.
     */
    public int SDF_GuangQi_Cert_Get_CSR(Pointer hSessionHandle, byte[] s8pbDN, int s32type, int s32Index, byte[] pCsr, IntByReference u32pCsrLen);

    /**
     * s8pCert and s8pPass likewise carry no lengths; u8pPKCS12 must be allocated up front.
     */
    public int SDF_GuangQi_Cert_Get_pkcs12(Pointer hSessionHandle, byte[] s8pCert, int u32Index, byte[] s8pPass, byte[] u8pPKCS12, IntByReference u32PKCS12Len);

    /**
     * Uses the ClibECDSA structures rather than the ECCref ones, so at the Java type level these
     * keys cannot go into the ECC calls.
     */
    public int SDF_GenerateKeyPair_ECDSA(Pointer hSessionHandle, int algId, TopCspSdk0018Def.ClibECDSArefPublicKey.ByReference pucPublicKey, TopCspSdk0018Def.ClibECDSArefPrivateKey.ByReference pucPrivateKey);

    public int SDF_ExportSignPublicKey_ECDSA(Pointer hSessionHandle, int uiKeyIndex, TopCspSdk0018Def.ClibECDSArefPublicKey.ByReference pucPublicKey);

    /**
     * Fills the signature structure that SDF_InternalVerify_ECDSA takes with the same key index.
     */
    public int SDF_InternalSign_ECDSA(Pointer hSessionHandle, int uiIPKIndex, byte[] pucData, int uiDataLength, TopCspSdk0018Def.ClibECDSASignature.ByReference pucSignature);

    public int SDF_InternalVerify_ECDSA(Pointer hSessionHandle, int uiIPKIndex, byte[] pucData, int uiDataLength, TopCspSdk0018Def.ClibECDSASignature.ByReference pucSignature);

    /**
     * The private key structure must be filled before the call; the resulting signature is the
     * type SDF_ExternalVerify_ECDSA takes.
     */
    public int SDF_ExternalSign_ECDSA(Pointer hSessionHandle, TopCspSdk0018Def.ClibECDSArefPrivateKey.ByReference pucPrivateKey, byte[] pucData, int uiDataLength, TopCspSdk0018Def.ClibECDSASignature.ByReference pucSignature);

    public int SDF_ExternalVerify_ECDSA(Pointer hSessionHandle, TopCspSdk0018Def.ClibECDSArefPublicKey.ByReference pucPublicKey, byte[] pucData, int uiDataLength, TopCspSdk0018Def.ClibECDSASignature.ByReference pucSignature);

    /**
     * Takes the key, data and output of the three HMAC calls in one call, so no Init or Final is
     * needed.
     */
    public int SDF_Hmac_OneStep(Pointer hSessionHandle, int uiAlgID, byte[] pucKey, int uiKeyLength, byte[] pucData, int uiDataLength, byte[] pucMAC, IntByReference puiMACLength);

    /**
     * Takes HashInit's inputs together with the data and output buffers in one call, so it needs
     * no separate Update or Final.
     */
    public int SDF_Hash_OneStep(Pointer hSessionHandle,int uiAlgID,
            TopCspSdk0018Def.ECCrefPublicKey.ByReference pucPublicKey,byte[] pucID,int uiIDLength,byte[] pucData,int uiDataLength,byte[] pucHash,IntByReference puiHashLength);

    /**
     * Like the other Init, Update and Final families, this one shares state through the session
     * handle alone.
     */
    public int SDF_HmacInitCtx(Pointer hSessionHandle,int uiAlgID, byte[] puiKey,int uiKeyLength);

    /**
     * Can repeat between SDF_HmacInitCtx and SDF_HmacFinalCtx; only uiDataLength bytes pass each
     * time.
     */
    public int SDF_HmacUpdateCtx(Pointer hSessionHandle,byte[] pucData, int uiDataLength);

    /**
     * pucMAC must be allocated up front; its written length returns in puiMACLength.
     */
    public int SDF_HmacFinalCtx(Pointer hSessionHandle,byte[] pucMAC,IntByReference puiMACLength);

    /**
     * Same signature as SDF_Hmac_OneStep, so only the symbol name picks between them.
     */
    public int SDF_HmacCtx_OneStep(Pointer hSessionHandle,int uiAlgID,byte[] pucKey, int uiKeyLength,byte[] pucData, int uiDataLength,byte[] pucMAC,IntByReference puiMACLength);
}
