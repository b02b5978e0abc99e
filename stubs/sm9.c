/* Stand-in for the device's library MelsaTor: SM9 calls. This is a plain stand-in, not SM9: no
 * package does SM9's pairings, and a real one would outgrow all its callers. Master public keys are
 * SM3("sign" || msk) and SM3("enc" || msk); the key of an identity is HMAC-SM3(master public key,
 * ID); a signature is HMAC-SM3(sign key, data); a ciphertext is a random 16-byte IV and SM4-CBC
 * with PKCS#7 under the first 16 bytes of the encryption key. */
#include <stdio.h>
#include <openssl/rand.h>
#include "melsator.h"

#define SGD_SM4_CBC 0x402

static int master_pub(unsigned int msk, int enc, unsigned char pub[32])
{
    unsigned char buf[4 + 32];
    const unsigned char *k = ikey_msk(msk);
    if (k == NULL)
        return SDR_KEYNOTEXIST;
    memcpy(buf, enc ? "enc" : "sign", 4);
    memcpy(buf + (enc ? 3 : 4), k, 32);
    sm3(buf, enc ? 35 : 36, pub);
    return SDR_OK;
}

static int key_for(const unsigned char *pub, unsigned int publen, const unsigned char *id, unsigned int idlen, unsigned char key[32])
{
    if (pub == NULL || id == NULL)
        return SDR_INARGERR;
    return hmac(EVP_sm3(), pub, publen, id, idlen, key, NULL);
}

static int msk_key(unsigned int msk, int enc, const unsigned char *id, unsigned int idlen, unsigned char key[32])
{
    unsigned char pub[32];
    int rv = master_pub(msk, enc, pub);
    return rv != SDR_OK ? rv : key_for(pub, 32, id, idlen, key);
}

static int pin_ok(const unsigned char *pin, unsigned int len)
{
    if (pin == NULL || g_device == NULL)
        return SDR_INARGERR;
    return len == strlen(g_device->password) && memcmp(pin, g_device->password, len) == 0 ? SDR_OK : SDR_PARDENY;
}

static const char *user_id(unsigned int user)
{
    return g_device == NULL || user < 1 || user > KEY_MAX ? NULL : g_device->sm9user[user];
}

/* The key of user N, whose identity the settings file names, under master key 1. */
static int user_key(unsigned int user, int enc, const unsigned char *pin, unsigned int pinlen, unsigned char key[32])
{
    const char *id = user_id(user);
    int rv = pin_ok(pin, pinlen);
    if (rv == SDR_OK && id == NULL)
        rv = SDR_KEYNOTEXIST;
    return rv != SDR_OK ? rv : msk_key(1, enc, (const unsigned char *)id, strlen(id), key);
}

static int sign_out(int rv, const unsigned char key[32], unsigned char *data, unsigned int len, unsigned char *sig, unsigned int *siglen)
{
    if (rv == SDR_OK && (data == NULL || sig == NULL || siglen == NULL))
        rv = SDR_INARGERR;
    return rv != SDR_OK ? rv : hmac(EVP_sm3(), key, 32, data, len, sig, siglen);
}

static int verify(int rv, const unsigned char key[32], unsigned char *data, unsigned int len, unsigned char *sig, unsigned int siglen)
{
    unsigned char mac[32];
    unsigned int n;
    rv = sign_out(rv, key, data, len, mac, &n);
    if (rv == SDR_OK && (sig == NULL || siglen != 32 || memcmp(mac, sig, 32) != 0))
        rv = SDR_VERIFYERR;
    return rv;
}

static int encrypt(int rv, const unsigned char key[32], const unsigned char *data, unsigned int len, unsigned char *out, unsigned int *outlen)
{
    unsigned int n;
    if (rv == SDR_OK && (out == NULL || outlen == NULL))
        rv = SDR_INARGERR;
    if (rv != SDR_OK)
        return rv;
    RAND_bytes(out, 16);
    rv = sym_crypt(key, 16, SGD_SM4_CBC, out, data, len, out + 16, &n, 1, 1);
    *outlen = n + 16;
    return rv;
}

static int decrypt(int rv, const unsigned char key[32], const unsigned char *in, unsigned int len, unsigned char *out, unsigned int *outlen)
{
    if (rv == SDR_OK && (in == NULL || len < 32))
        rv = SDR_INARGERR;
    return rv != SDR_OK ? rv : sym_crypt(key, 16, SGD_SM4_CBC, in, in + 16, len - 16, out, outlen, 0, 1);
}

static int wrap(int rv, const unsigned char key[32], unsigned char *out, unsigned int *outlen, void **handle)
{
    unsigned char fresh[16];
    RAND_bytes(fresh, 16);
    rv = encrypt(rv, key, fresh, 16, out, outlen);
    return rv != SDR_OK ? rv : new_key(fresh, 16, handle);
}

static int unwrap(int rv, const unsigned char key[32], const unsigned char *in, unsigned int len, void **handle)
{
    unsigned char fresh[32];
    unsigned int n;
    rv = decrypt(rv, key, in, len, fresh, &n);
    return rv != SDR_OK ? rv : new_key(fresh, n, handle);
}

static int export_pub(void *hSessionHandle, unsigned int msk, int enc, unsigned char *pub, unsigned int *len)
{
    if (hSessionHandle == NULL || pub == NULL || len == NULL)
        return SDR_INARGERR;
    *len = 32;
    return master_pub(msk, enc, pub);
}

int SDF_ExportSignPublicKey_SM9(void *hSessionHandle, unsigned int uiMskIndex, unsigned char *pucPubKey, unsigned int *puiPubKeyLen)
{
    return export_pub(hSessionHandle, uiMskIndex, 0, pucPubKey, puiPubKeyLen);
}

int SDF_ExportEncPublicKey_SM9(void *hSessionHandle, unsigned int uiMskIndex, unsigned char *pucPubKey, unsigned int *puiPubKeyLen)
{
    return export_pub(hSessionHandle, uiMskIndex, 1, pucPubKey, puiPubKeyLen);
}

int SDF_InternalSign_SM9_With_MSK(void *hSessionHandle, unsigned int uiMskIndex, unsigned char *pucID, unsigned int uiIDLen,
                                  unsigned char *pucPin, unsigned int uiPinLen, unsigned char *pucData, unsigned int uiDataLen,
                                  unsigned char *pucSign, unsigned int *puiSignLen)
{
    unsigned char key[32];
    int rv = hSessionHandle == NULL ? SDR_INARGERR : pin_ok(pucPin, uiPinLen);
    if (rv == SDR_OK)
        rv = msk_key(uiMskIndex, 0, pucID, uiIDLen, key);
    return sign_out(rv, key, pucData, uiDataLen, pucSign, puiSignLen);
}

int SDF_InternalSign_SM9_With_User(void *hSessionHandle, unsigned int uiUser, unsigned char *pucPin, unsigned int uiPinLen,
                                   unsigned char *pucData, unsigned int uiDataLen, unsigned char *pucSign, unsigned int *puiSignLen)
{
    unsigned char key[32];
    int rv = hSessionHandle == NULL ? SDR_INARGERR : user_key(uiUser, 0, pucPin, uiPinLen, key);
    return sign_out(rv, key, pucData, uiDataLen, pucSign, puiSignLen);
}

int SDF_ExternalVerify_SM9(void *hSessionHandle, unsigned char *pucPubKey, unsigned int uiPubKeyLen, unsigned char *pucID,
                           unsigned int uiIDLen, unsigned char *pucData, unsigned int uiDataLen, unsigned char *pucSign,
                           unsigned int uiSignLen)
{
    unsigned char key[32];
    int rv = hSessionHandle == NULL ? SDR_INARGERR : key_for(pucPubKey, uiPubKeyLen, pucID, uiIDLen, key);
    return verify(rv, key, pucData, uiDataLen, pucSign, uiSignLen);
}

int SDF_InternalVerify_SM9_With_MSK(void *hSessionHandle, unsigned int uiMskIndex, unsigned char *pucID, unsigned int uiIDLen,
                                    unsigned char *pucData, unsigned int uiDataLen, unsigned char *pucSign, unsigned int uiSignLen)
{
    unsigned char key[32];
    int rv = hSessionHandle == NULL ? SDR_INARGERR : msk_key(uiMskIndex, 0, pucID, uiIDLen, key);
    return verify(rv, key, pucData, uiDataLen, pucSign, uiSignLen);
}

int SDF_ExternalEncrypt_SM9(void *hSessionHandle, unsigned char *pucPubKey, unsigned int uiPubKeyLen, unsigned char *pucID,
                            unsigned int uiIDLen, unsigned char *pucData, unsigned int uiDataLen, unsigned char *pucCipher,
                            unsigned int *puiCipherLen)
{
    unsigned char key[32];
    int rv = hSessionHandle == NULL ? SDR_INARGERR : key_for(pucPubKey, uiPubKeyLen, pucID, uiIDLen, key);
    return encrypt(rv, key, pucData, uiDataLen, pucCipher, puiCipherLen);
}

int SDF_InternalEncrypt_SM9_With_MSK(void *hSessionHandle, unsigned int uiMskIndex, unsigned char *pucID, unsigned int uiIDLen,
                                     unsigned char *pucData, unsigned int uiDataLen, unsigned char *pucCipher, unsigned int *puiCipherLen)
{
    unsigned char key[32];
    int rv = hSessionHandle == NULL ? SDR_INARGERR : msk_key(uiMskIndex, 1, pucID, uiIDLen, key);
    return encrypt(rv, key, pucData, uiDataLen, pucCipher, puiCipherLen);
}

int SDF_InternalDecrypt_SM9_With_User(void *hSessionHandle, unsigned int uiUser, unsigned char *pucPin, unsigned int uiPinLen,
                                      unsigned char *pucCipher, unsigned int uiCipherLen, unsigned char *pucOutData,
                                      unsigned int *puiOutDataLen)
{
    unsigned char key[32];
    int rv = hSessionHandle == NULL ? SDR_INARGERR : user_key(uiUser, 1, pucPin, uiPinLen, key);
    return decrypt(rv, key, pucCipher, uiCipherLen, pucOutData, puiOutDataLen);
}

int SDF_InternalDecrypt_SM9_With_MSK(void *hSessionHandle, unsigned int uiMskIndex, unsigned char *pucPin, unsigned int uiPinLen,
                                     unsigned char *pucID, unsigned int uiIDLen, unsigned char *pucCipher, unsigned int uiCipherLen,
                                     unsigned char *pucOutData, unsigned int *puiOutDataLen)
{
    unsigned char key[32];
    int rv = hSessionHandle == NULL ? SDR_INARGERR : pin_ok(pucPin, uiPinLen);
    if (rv == SDR_OK)
        rv = msk_key(uiMskIndex, 1, pucID, uiIDLen, key);
    return decrypt(rv, key, pucCipher, uiCipherLen, pucOutData, puiOutDataLen);
}

int SDF_ExternalWrapKey_SM9(void *hSessionHandle, unsigned char *pucPubKey, unsigned int uiPubKeyLen, unsigned char *pucID,
                            unsigned int uiIDLen, unsigned char *pucKey, unsigned int *puiKeyLen, void **phKeyHandle)
{
    unsigned char key[32];
    int rv = hSessionHandle == NULL ? SDR_INARGERR : key_for(pucPubKey, uiPubKeyLen, pucID, uiIDLen, key);
    return wrap(rv, key, pucKey, puiKeyLen, phKeyHandle);
}

int SDF_InternalWrapKey_SM9_With_MSK(void *hSessionHandle, unsigned int uiMskIndex, unsigned char *pucID, unsigned int uiIDLen,
                                     unsigned char *pucKey, unsigned int *puiKeyLen, void **phKeyHandle)
{
    unsigned char key[32];
    int rv = hSessionHandle == NULL ? SDR_INARGERR : msk_key(uiMskIndex, 1, pucID, uiIDLen, key);
    return wrap(rv, key, pucKey, puiKeyLen, phKeyHandle);
}

int SDF_UnwrapWrapKey_SM9_With_User(void *hSessionHandle, unsigned int uiUser, unsigned char *pucPin, unsigned int uiPinLen,
                                    unsigned char *pucKey, unsigned int uiKeyLen, void **phKeyHandle)
{
    unsigned char key[32];
    int rv = hSessionHandle == NULL ? SDR_INARGERR : user_key(uiUser, 1, pucPin, uiPinLen, key);
    return unwrap(rv, key, pucKey, uiKeyLen, phKeyHandle);
}

int SDF_UnwrapWrapKey_SM9_With_MSK(void *hSessionHandle, unsigned int uiMskIndex, unsigned char *pucPin, unsigned int uiPinLen,
                                   unsigned char *pucID, unsigned int uiIDLen, unsigned char *pucKey, unsigned int uiKeyLen,
                                   void **phKeyHandle)
{
    unsigned char key[32];
    int rv = hSessionHandle == NULL ? SDR_INARGERR : pin_ok(pucPin, uiPinLen);
    if (rv == SDR_OK)
        rv = msk_key(uiMskIndex, 1, pucID, uiIDLen, key);
    return unwrap(rv, key, pucKey, uiKeyLen, phKeyHandle);
}

/* The user's identity after a pin check, for the key exchange. */
static int exchange_party(void *hSessionHandle, unsigned int user, const unsigned char *pin, unsigned int pinlen,
                          const unsigned char *peer, const char **id)
{
    int rv = hSessionHandle == NULL || peer == NULL ? SDR_INARGERR : pin_ok(pin, pinlen);
    if (rv == SDR_OK && (*id = user_id(user)) == NULL)
        rv = SDR_KEYNOTEXIST;
    return rv;
}

/* key = SM3(Penc || idA || idB || RA || RB)[0..16]; SB and S2 = SM3(0x82 or 0x83 || key || RA || RB). */
static int exchange_key(const char *ida, unsigned int alen, const char *idb, unsigned int blen, const unsigned char *ra,
                        const unsigned char *rb, unsigned char key[16], unsigned char sb[32], unsigned char s2[32])
{
    unsigned char buf[32 + 2 * 256 + 64], md[32];
    int rv = alen > 256 || blen > 256 ? SDR_INARGERR : master_pub(1, 1, buf);
    if (rv != SDR_OK)
        return rv;
    memcpy(buf + 32, ida, alen);
    memcpy(buf + 32 + alen, idb, blen);
    memcpy(buf + 32 + alen + blen, ra, 32);
    memcpy(buf + 64 + alen + blen, rb, 32);
    sm3(buf, 96 + alen + blen, md);
    memcpy(key, md, 16);
    buf[0] = 0x82;
    memcpy(buf + 1, key, 16);
    memcpy(buf + 17, ra, 32);
    memcpy(buf + 49, rb, 32);
    sm3(buf, 81, sb);
    buf[0] = 0x83;
    sm3(buf, 81, s2);
    return SDR_OK;
}

static int out32(const unsigned char *value, unsigned char *out, unsigned int *outlen)
{
    if (out == NULL || outlen == NULL)
        return SDR_INARGERR;
    memcpy(out, value, 32);
    *outlen = 32;
    return SDR_OK;
}

int SDF_ECDH_GenParamA_SM9(void *hSessionHandle, unsigned int uiUser, unsigned char *pucPin, unsigned int uiPinLen,
                           unsigned char *pucPeerID, unsigned int uiPeerIDLen, unsigned char *pucRA, unsigned int *puiRALen,
                           unsigned char *pucrA, unsigned int *puirALen, unsigned char *pucgA, unsigned int *puigALen)
{
    unsigned char ra[32], big_ra[32 + 256], ga[32];
    const char *id;
    int rv = exchange_party(hSessionHandle, uiUser, pucPin, uiPinLen, pucPeerID, &id);
    if (rv == SDR_OK && uiPeerIDLen > 256)
        rv = SDR_INARGERR;
    if (rv != SDR_OK)
        return rv;
    RAND_bytes(ra, 32);
    sm3(ra, 32, big_ra);
    memcpy(big_ra + 32, pucPeerID, uiPeerIDLen);
    sm3(big_ra, 32 + uiPeerIDLen, ga);
    rv = out32(big_ra, pucRA, puiRALen);
    if (rv == SDR_OK)
        rv = out32(ra, pucrA, puirALen);
    return rv != SDR_OK ? rv : out32(ga, pucgA, puigALen);
}

int SDF_ECDH_GetKeyB_SM9(void *hSessionHandle, unsigned int uiUser, unsigned char *pucPin, unsigned int uiPinLen,
                         unsigned char *pucPeerID, unsigned int uiPeerIDLen, unsigned char *pucRA, unsigned int uiRALen,
                         unsigned char *pucRB, unsigned int *puiRBLen, unsigned char *pucSB, unsigned int *puiSBLen,
                         unsigned char *pucS2, unsigned int *puiS2Len, void **phKeyHandle)
{
    unsigned char rb[32], key[16], sb[32], s2[32];
    const char *id;
    int rv = exchange_party(hSessionHandle, uiUser, pucPin, uiPinLen, pucPeerID, &id);
    if (rv == SDR_OK && (pucRA == NULL || uiRALen != 32))
        rv = SDR_INARGERR;
    if (rv != SDR_OK)
        return rv;
    RAND_bytes(rb, 32);
    rv = exchange_key((const char *)pucPeerID, uiPeerIDLen, id, strlen(id), pucRA, rb, key, sb, s2);
    if (rv == SDR_OK)
        rv = out32(rb, pucRB, puiRBLen);
    if (rv == SDR_OK)
        rv = out32(sb, pucSB, puiSBLen);
    if (rv == SDR_OK)
        rv = out32(s2, pucS2, puiS2Len);
    return rv != SDR_OK ? rv : new_key(key, 16, phKeyHandle);
}

int SDF_ECDH_GetKeyA_SM9(void *hSessionHandle, unsigned int uiUser, unsigned char *pucPin, unsigned int uiPinLen,
                         unsigned char *pucPeerID, unsigned int uiPeerIDLen, unsigned char *pucrA, unsigned int uirALen,
                         unsigned char *pucRB, unsigned int uiRBLen, unsigned char *pucSB, unsigned int uiSBLen,
                         unsigned char *pucgA, unsigned int uigALen, unsigned char *pucS2, unsigned int uiS2Len,
                         unsigned char *pucRA, unsigned int uiRALen, void **phKeyHandle)
{
    unsigned char big_ra[32 + 256], ga[32], key[16], sb[32], s2[32];
    const char *id;
    int rv = exchange_party(hSessionHandle, uiUser, pucPin, uiPinLen, pucPeerID, &id);
    if (rv == SDR_OK && (pucrA == NULL || uirALen != 32 || pucRB == NULL || uiRBLen != 32 || pucSB == NULL || uiSBLen != 32
                         || pucgA == NULL || uigALen != 32 || pucS2 == NULL || uiS2Len != 32 || pucRA == NULL
                         || uiRALen != 32 || uiPeerIDLen > 256))
        rv = SDR_INARGERR;
    if (rv != SDR_OK)
        return rv;
    sm3(pucrA, 32, big_ra);
    memcpy(big_ra + 32, pucPeerID, uiPeerIDLen);
    sm3(big_ra, 32 + uiPeerIDLen, ga);
    rv = exchange_key(id, strlen(id), (const char *)pucPeerID, uiPeerIDLen, pucRA, pucRB, key, sb, s2);
    if (rv == SDR_OK && (memcmp(big_ra, pucRA, 32) != 0 || memcmp(ga, pucgA, 32) != 0 || memcmp(sb, pucSB, 32) != 0
                         || memcmp(s2, pucS2, 32) != 0))
        rv = SDR_VERIFYERR;
    return rv != SDR_OK ? rv : new_key(key, 16, phKeyHandle);
}
