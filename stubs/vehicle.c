/* Stand-in for the device's library MelsaTor: the vehicle key calls (SM2 pairs whose private key
 * goes out SM2-encrypted to a caller's temporary key) and the certificate request and PKCS#12 of an
 * internal signing key. */
#include <stdlib.h>
#include <openssl/pkcs12.h>
#include "melsator.h"

/* x || y, 32 bytes each, to a public key struct. */
static EC_POINT *point_raw(const unsigned char *xy, unsigned int len)
{
    ECCrefPublicKey pub;
    if (xy == NULL || len != 64)
        return NULL;
    memset(&pub, 0, sizeof(pub));
    memcpy(pub.x + 32, xy, 32);
    memcpy(pub.y + 32, xy + 32, 32);
    return point_of(&pub);
}

/* A fresh SM2 pair: its public key into pubOut, its private key encrypted to tmpPub as C1 into
 * tmpCsp, C2 into ed1 and C3 into ed2. */
static int new_pair(void *hSessionHandle, const unsigned char *tmpPub, unsigned int tmpLen, unsigned char *ed1,
                    unsigned char *ed2, unsigned char *pubOut, unsigned char *tmpCsp)
{
    EC_POINT *tmp = point_raw(tmpPub, tmpLen);
    EC_KEY *pair = EC_KEY_new_by_curve_name(NID_sm2);
    unsigned char d[32];
    ECCCipher cipher;
    int rv = SDR_INARGERR;
    if (hSessionHandle != NULL && tmp != NULL && ed1 != NULL && ed2 != NULL && pubOut != NULL && tmpCsp != NULL) {
        EC_KEY_generate_key(pair);
        BN_bn2binpad(EC_KEY_get0_private_key(pair), d, 32);
        rv = sm2_encrypt(tmp, d, 32, &cipher);
    }
    if (rv == SDR_OK) {
        memcpy(tmpCsp, cipher.x + 32, 32);
        memcpy(tmpCsp + 32, cipher.y + 32, 32);
        memcpy(ed1, cipher.C, 32);
        memcpy(ed2, cipher.M, 32);
        point_xy(EC_KEY_get0_public_key(pair), pubOut);
    }
    EC_POINT_free(tmp);
    EC_KEY_free(pair);
    return rv;
}

int SDF_GuangQi_Car_Proxy(void *hSessionHandle, unsigned int u32TmpPubKeyLen, unsigned char *u8pTmpPubKey, unsigned char *u8pEd1Value,
                          unsigned char *u8pEd2Value, unsigned char *u8pAgentPubKey, unsigned char *u8pTmpCSPPubKey)
{
    return new_pair(hSessionHandle, u8pTmpPubKey, u32TmpPubKeyLen, u8pEd1Value, u8pEd2Value, u8pAgentPubKey, u8pTmpCSPPubKey);
}

int SDF_GuangQi_Car_Ecu(void *hSessionHandle, unsigned int u32TmpPubKeyLen, unsigned char *u8pTmpPubKey,
                        unsigned int u32AgentPubKeyLen, unsigned char *u8pAgentPubKey, unsigned char *u8pEd1Value,
                        unsigned char *u8pEd2Value, unsigned char *u8pECUPubkey, unsigned char *u8pTmpCSPPubKey)
{
    EC_POINT *agent = point_raw(u8pAgentPubKey, u32AgentPubKeyLen);
    if (agent == NULL)
        return SDR_INARGERR;
    EC_POINT_free(agent);
    return new_pair(hSessionHandle, u8pTmpPubKey, u32TmpPubKeyLen, u8pEd1Value, u8pEd2Value, u8pECUPubkey, u8pTmpCSPPubKey);
}

/* The internal signing key at index as an EVP_PKEY: SM2 for an SGD_SM2 type, RSA for an SGD_RSA one. */
static EVP_PKEY *signing_key(unsigned int type, unsigned int index)
{
    EVP_PKEY *k = EVP_PKEY_new();
    int ok = 0;
    if ((type & 0xffff0000) == 0x00020000 && ikey_sm2(index, 0) != NULL)
        ok = EVP_PKEY_set1_EC_KEY(k, ikey_sm2(index, 0));
    else if ((type & 0xffff0000) == SGD_RSA && ikey_rsa(index, 0) != NULL)
        ok = EVP_PKEY_set1_RSA(k, ikey_rsa(index, 0));
    if (!ok) {
        EVP_PKEY_free(k);
        k = NULL;
    }
    return k;
}

/* "CN=..,O=..,C=.." to a name. */
static X509_NAME *name_of(const char *dn)
{
    X509_NAME *name = X509_NAME_new();
    char *copy = strdup(dn), *save = NULL, *part, *eq;
    for (part = strtok_r(copy, ",", &save); part != NULL; part = strtok_r(NULL, ",", &save)) {
        if ((eq = strchr(part, '=')) == NULL)
            break;
        *eq = 0;
        if (!X509_NAME_add_entry_by_txt(name, part, MBSTRING_UTF8, (unsigned char *)eq + 1, -1, -1, 0))
            break;
    }
    if (part != NULL) {
        X509_NAME_free(name);
        name = NULL;
    }
    free(copy);
    return name;
}

int SDF_GuangQi_Cert_Get_CSR(void *hSessionHandle, unsigned char *s8pbDN, unsigned int s32type, unsigned int s32Index,
                             unsigned char *pCsr, unsigned int *u32pCsrLen)
{
    X509_REQ *req;
    X509_NAME *name;
    EVP_PKEY *key;
    unsigned char *der = NULL;
    int rv = ikey_right(hSessionHandle, s32Index);
    if (rv != SDR_OK)
        return rv;
    if (s8pbDN == NULL || (name = name_of((const char *)s8pbDN)) == NULL)
        return SDR_INARGERR;
    if ((key = signing_key(s32type, s32Index)) == NULL) {
        X509_NAME_free(name);
        return SDR_ALGNOTSUPPORT;
    }
    req = X509_REQ_new();
    X509_REQ_set_subject_name(req, name);
    X509_REQ_set_pubkey(req, key);
    rv = X509_REQ_sign(req, key, (s32type & 0xffff0000) == SGD_RSA ? EVP_sha256() : EVP_sm3()) > 0 ? SDR_OK : SDR_SIGNERR;
    if (rv == SDR_OK)
        rv = der_out(i2d_X509_REQ(req, &der), &der, pCsr, u32pCsrLen);
    X509_REQ_free(req), X509_NAME_free(name), EVP_PKEY_free(key);
    return rv;
}

int SDF_GuangQi_Cert_Get_pkcs12(void *hSessionHandle, unsigned char *s8pCert, unsigned int u32Index, unsigned char *s8pPass,
                                unsigned char *u8pPKCS12, unsigned int *u32PKCS12Len)
{
    X509 *cert;
    EVP_PKEY *key = NULL;
    PKCS12 *p12 = NULL;
    unsigned char *der = NULL;
    int rv = ikey_right(hSessionHandle, u32Index);
    if (rv != SDR_OK)
        return rv;
    if (s8pPass == NULL || (cert = cert_of(s8pCert, s8pCert == NULL ? 0 : strlen((char *)s8pCert))) == NULL)
        return SDR_INARGERR;
    key = signing_key(SGD_RSA, u32Index);
    if (!X509_check_private_key(cert, key)) {
        EVP_PKEY_free(key);
        key = signing_key(SGD_SM2, u32Index);
    }
    if (!X509_check_private_key(cert, key))
        rv = SDR_KEYERR;
    else if ((p12 = PKCS12_create((char *)s8pPass, NULL, key, cert, NULL, 0, 0, 0, 0, 0)) == NULL)
        rv = SDR_PKOPERR;
    else
        rv = der_out(i2d_PKCS12(p12, &der), &der, u8pPKCS12, u32PKCS12Len);
    X509_free(cert), EVP_PKEY_free(key), PKCS12_free(p12);
    return rv;
}
