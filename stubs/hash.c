/* Stand-in for the device's library MelsaTor: hashes (SM3, SHA-1, SHA-2, MD5), the SM2 Z value and
 * HMAC, their running states held in the session. */
#include <openssl/core_names.h>
#include "melsator.h"

const EVP_MD *md_of(unsigned int alg)
{
    switch (alg) {
    case 0x01: return EVP_sm3();
    case 0x02: return EVP_sha1();
    case 0x04: return EVP_sha256();
    case 0x08: return EVP_sha512();
    case 0x10: return EVP_sha384();
    case 0x20: return EVP_sha224();
    case 0x80: return EVP_md5();
    default: return NULL;
    }
}

void sm3(const unsigned char *data, size_t len, unsigned char out[32])
{
    EVP_Digest(data, len, out, NULL, EVP_sm3(), NULL);
}

int sm2_z(const ECCrefPublicKey *pub, const unsigned char *id, unsigned int idlen, unsigned char z[32])
{
    unsigned char buf[2 + 8192 / 8 + 6 * 32];
    unsigned char *p = buf + 2 + idlen;
    EC_GROUP *group;
    BIGNUM *a, *b, *x, *y;
    if (idlen > 8192 / 8)
        return 0;
    group = EC_GROUP_new_by_curve_name(NID_sm2);
    a = BN_new(), b = BN_new(), x = BN_new(), y = BN_new();
    buf[0] = (idlen * 8) >> 8;
    buf[1] = (idlen * 8) & 0xff;
    memcpy(buf + 2, id, idlen);
    EC_GROUP_get_curve(group, NULL, a, b, NULL);
    EC_POINT_get_affine_coordinates(group, EC_GROUP_get0_generator(group), x, y, NULL);
    BN_bn2binpad(a, p, 32);
    BN_bn2binpad(b, p + 32, 32);
    BN_bn2binpad(x, p + 64, 32);
    BN_bn2binpad(y, p + 96, 32);
    memcpy(p + 128, pub->x + 32, 32);
    memcpy(p + 160, pub->y + 32, 32);
    sm3(buf, p + 192 - buf, z);
    BN_free(a);
    BN_free(b);
    BN_free(x);
    BN_free(y);
    EC_GROUP_free(group);
    return 1;
}

int hmac(const EVP_MD *md, const unsigned char *key, size_t keylen, const unsigned char *data, size_t len,
         unsigned char *out, unsigned int *outlen)
{
    size_t n = 0;
    if (EVP_Q_mac(NULL, "HMAC", NULL, EVP_MD_get0_name(md), NULL, key, keylen, data, len, out, EVP_MAX_MD_SIZE, &n) == NULL)
        return SDR_MACERR;
    if (outlen != NULL)
        *outlen = n;
    return SDR_OK;
}

int SDF_HashInit(void *hSessionHandle, unsigned int uiAlgID, ECCrefPublicKey *pucPublicKey, unsigned char *pucID, unsigned int uiIDLength)
{
    SESSION *s = hSessionHandle;
    const EVP_MD *md = md_of(uiAlgID);
    unsigned char z[32];
    if (s == NULL)
        return SDR_INARGERR;
    if (md == NULL)
        return SDR_ALGNOTSUPPORT;
    EVP_MD_CTX_free(s->md);
    s->md = EVP_MD_CTX_new();
    EVP_DigestInit_ex(s->md, md, NULL);
    if (uiAlgID == SGD_SM3 && pucPublicKey != NULL && pucID != NULL) {
        if (!sm2_z(pucPublicKey, pucID, uiIDLength, z))
            return SDR_INARGERR;
        EVP_DigestUpdate(s->md, z, 32);
    }
    return SDR_OK;
}

int SDF_HashUpdate(void *hSessionHandle, unsigned char *pucData, unsigned int uiDataLength)
{
    SESSION *s = hSessionHandle;
    if (s == NULL || pucData == NULL)
        return SDR_INARGERR;
    if (s->md == NULL)
        return SDR_STEPERR;
    EVP_DigestUpdate(s->md, pucData, uiDataLength);
    return SDR_OK;
}

int SDF_HashFinal(void *hSessionHandle, unsigned char *pucHash, unsigned int *puiHashLength)
{
    SESSION *s = hSessionHandle;
    if (s == NULL || pucHash == NULL || puiHashLength == NULL)
        return SDR_INARGERR;
    if (s->md == NULL)
        return SDR_STEPERR;
    EVP_DigestFinal_ex(s->md, pucHash, puiHashLength);
    EVP_MD_CTX_free(s->md);
    s->md = NULL;
    return SDR_OK;
}

int SDF_Hash_OneStep(void *hSessionHandle, unsigned int uiAlgID, ECCrefPublicKey *pucPublicKey, unsigned char *pucID,
                     unsigned int uiIDLength, unsigned char *pucData, unsigned int uiDataLength, unsigned char *pucHash,
                     unsigned int *puiHashLength)
{
    int rv = SDF_HashInit(hSessionHandle, uiAlgID, pucPublicKey, pucID, uiIDLength);
    if (rv == SDR_OK)
        rv = SDF_HashUpdate(hSessionHandle, pucData, uiDataLength);
    if (rv == SDR_OK)
        rv = SDF_HashFinal(hSessionHandle, pucHash, puiHashLength);
    return rv;
}

int SDF_HmacInit(void *hSessionHandle, unsigned int uiAlgID, unsigned char *pucKey, unsigned int uiKeyLength)
{
    SESSION *s = hSessionHandle;
    const EVP_MD *md = md_of(uiAlgID);
    EVP_MAC *mac;
    OSSL_PARAM params[2];
    if (s == NULL || pucKey == NULL)
        return SDR_INARGERR;
    if (md == NULL)
        return SDR_ALGNOTSUPPORT;
    params[0] = OSSL_PARAM_construct_utf8_string(OSSL_MAC_PARAM_DIGEST, (char *)EVP_MD_get0_name(md), 0);
    params[1] = OSSL_PARAM_construct_end();
    mac = EVP_MAC_fetch(NULL, "HMAC", NULL);
    EVP_MAC_CTX_free(s->mac);
    s->mac = EVP_MAC_CTX_new(mac);
    EVP_MAC_free(mac);
    if (!EVP_MAC_init(s->mac, pucKey, uiKeyLength, params))
        return SDR_MACERR;
    return SDR_OK;
}

int SDF_HmacUpdate(void *hSessionHandle, unsigned char *pucData, unsigned int uiDataLength)
{
    SESSION *s = hSessionHandle;
    if (s == NULL || pucData == NULL)
        return SDR_INARGERR;
    if (s->mac == NULL)
        return SDR_STEPERR;
    return EVP_MAC_update(s->mac, pucData, uiDataLength) ? SDR_OK : SDR_MACERR;
}

int SDF_HmacFinal(void *hSessionHandle, unsigned char *pucMAC, unsigned int *puiMACLength)
{
    SESSION *s = hSessionHandle;
    size_t n = 0;
    int ok;
    if (s == NULL || pucMAC == NULL || puiMACLength == NULL)
        return SDR_INARGERR;
    if (s->mac == NULL)
        return SDR_STEPERR;
    ok = EVP_MAC_final(s->mac, pucMAC, &n, EVP_MAX_MD_SIZE);
    EVP_MAC_CTX_free(s->mac);
    s->mac = NULL;
    *puiMACLength = n;
    return ok ? SDR_OK : SDR_MACERR;
}

int SDF_Hmac_OneStep(void *hSessionHandle, unsigned int uiAlgID, unsigned char *pucKey, unsigned int uiKeyLength,
                     unsigned char *pucData, unsigned int uiDataLength, unsigned char *pucMAC, unsigned int *puiMACLength)
{
    const EVP_MD *md = md_of(uiAlgID);
    if (hSessionHandle == NULL || pucKey == NULL || pucData == NULL || pucMAC == NULL)
        return SDR_INARGERR;
    if (md == NULL)
        return SDR_ALGNOTSUPPORT;
    return hmac(md, pucKey, uiKeyLength, pucData, uiDataLength, pucMAC, puiMACLength);
}

int SDF_HmacInitCtx(void *hSessionHandle, unsigned int uiAlgID, unsigned char *pucKey, unsigned int uiKeyLength)
{
    return SDF_HmacInit(hSessionHandle, uiAlgID, pucKey, uiKeyLength);
}

int SDF_HmacUpdateCtx(void *hSessionHandle, unsigned char *pucData, unsigned int uiDataLength)
{
    return SDF_HmacUpdate(hSessionHandle, pucData, uiDataLength);
}

int SDF_HmacFinalCtx(void *hSessionHandle, unsigned char *pucMAC, unsigned int *puiMACLength)
{
    return SDF_HmacFinal(hSessionHandle, pucMAC, puiMACLength);
}

int SDF_HmacCtx_OneStep(void *hSessionHandle, unsigned int uiAlgID, unsigned char *pucKey, unsigned int uiKeyLength,
                        unsigned char *pucData, unsigned int uiDataLength, unsigned char *pucMAC, unsigned int *puiMACLength)
{
    return SDF_Hmac_OneStep(hSessionHandle, uiAlgID, pucKey, uiKeyLength, pucData, uiDataLength, pucMAC, puiMACLength);
}
