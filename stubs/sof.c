/* Stand-in for the signature server's library MelsaTor (GM/T 0020 SOF calls), part 1: the
 * session on a folder of the server's PEM files, the trust list, the policy, the methods and the
 * certificate calls, over OpenSSL. */
#include <stdio.h>
#include <stdlib.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/x509v3.h>
#include "melsator.h"

#define TRUST_MAX 64

static SERVER server;
static char *trust_name[TRUST_MAX];
static X509 *trust_cert[TRUST_MAX];
static char policy[1024];
static int last_error;

int sof_status(int code)
{
    if (code != 0)
        last_error = code;
    return code;
}

int sof_put(const void *data, int len, unsigned char *out, unsigned int *outlen)
{
    if (len < 0)
        return SOR_NOTFOUND;
    if (out == NULL || outlen == NULL)
        return SOR_PARAMERR;
    memcpy(out, data, len);
    *outlen = len;
    return 0;
}

/* Puts the len bytes of *der, which it frees. */
static int put_der(int len, unsigned char **der, unsigned char *out, unsigned int *outlen)
{
    int rv = sof_put(*der, len, out, outlen);
    OPENSSL_free(*der);
    return rv;
}

static int put_text(const char *text, unsigned char *out, unsigned int *outlen)
{
    int rv = text == NULL ? SOR_NOTFOUND : sof_put(text, strlen(text) + 1, out, outlen);
    if (rv == 0)
        (*outlen)--;
    return rv;
}

static void *read_pem(const char *name, int key)
{
    char path[1100];
    FILE *f;
    void *v;
    snprintf(path, sizeof(path), "%s/%s", server.dir, name);
    if ((f = fopen(path, "r")) == NULL)
        return NULL;
    v = key ? (void *)PEM_read_PrivateKey(f, NULL, NULL, NULL) : (void *)PEM_read_X509(f, NULL, NULL, NULL);
    fclose(f);
    return v;
}

const EVP_MD *sign_md(const SERVER *s)
{
    return (s->sign_method & 0xff) == 0x02 ? EVP_sha1() : (s->sign_method & 0xff) == 0x01 ? EVP_sm3() : EVP_sha256();
}

static int is_sm2(void)
{
    return EVP_PKEY_is_a(server.sign_key, "SM2");
}

int SOF_OpenSession(void **pSessionHandle, unsigned char *pszDir, unsigned int nDirLen)
{
    if (pSessionHandle == NULL || pszDir == NULL || nDirLen >= sizeof(server.dir))
        return sof_status(SOR_PARAMERR);
    memcpy(server.dir, pszDir, nDirLen);
    server.dir[nDirLen] = 0;
    X509_free(server.sign_cert), X509_free(server.enc_cert), X509_free(server.tsa_cert);
    EVP_PKEY_free(server.sign_key), EVP_PKEY_free(server.tsa_key);
    server.sign_cert = read_pem("sign.crt", 0);
    server.sign_key = read_pem("sign.key", 1);
    server.enc_cert = read_pem("enc.crt", 0);
    server.tsa_cert = read_pem("tsa.crt", 0);
    server.tsa_key = read_pem("tsa.key", 1);
    if (server.sign_cert == NULL || server.sign_key == NULL)
        return sof_status(SOR_FILEERR);
    server.sign_method = is_sm2() ? 0x00020201 : SGD_RSA | 0x04;
    server.enc_method = 0x402;
    *pSessionHandle = &server;
    return 0;
}

int SOF_CloseSession(void *sessionHandle)
{
    return sof_status(sessionHandle == &server ? 0 : SOR_PARAMERR);
}

/* The slot of a name in the trust list, or with name NULL the first free slot; -1 where none. */
static int find_trust(const char *name)
{
    int i;
    for (i = 0; i < TRUST_MAX; i++)
        if (name == NULL ? trust_name[i] == NULL : trust_name[i] != NULL && strcmp(trust_name[i], name) == 0)
            return i;
    return -1;
}

int SOF_SetCertTrustList(void *sessionHandle, unsigned char *pCert, unsigned char *pszAltName, unsigned int nCertLen)
{
    X509 *cert = cert_of(pCert, nCertLen);
    int i = pszAltName == NULL ? -1 : find_trust((char *)pszAltName);
    if (i < 0)
        i = find_trust(NULL);
    if (sessionHandle == NULL || pszAltName == NULL || cert == NULL || i < 0) {
        X509_free(cert);
        return sof_status(SOR_PARAMERR);
    }
    free(trust_name[i]);
    X509_free(trust_cert[i]);
    trust_name[i] = strdup((char *)pszAltName);
    trust_cert[i] = cert;
    return 0;
}

int SOF_GetCertTrustListAltNames(void *sessionHandle, unsigned char *pszAltNames, unsigned int *pnAltNamesLen)
{
    char names[TRUST_MAX * 256] = "";
    int i;
    if (sessionHandle == NULL)
        return sof_status(SOR_PARAMERR);
    for (i = 0; i < TRUST_MAX; i++)
        if (trust_name[i] != NULL && strlen(names) + strlen(trust_name[i]) + 2 < sizeof(names))
            strcat(strcat(names, *names ? "|" : ""), trust_name[i]);
    return sof_status(put_text(names, pszAltNames, pnAltNamesLen));
}

int SOF_GetCertTrustList(void *sessionHandle, unsigned char *pszAltName, unsigned char *pCert, unsigned int *pnCertLen)
{
    unsigned char *der = NULL;
    int i = pszAltName == NULL ? -1 : find_trust((char *)pszAltName);
    if (sessionHandle == NULL)
        return sof_status(SOR_PARAMERR);
    if (i < 0)
        return sof_status(SOR_NOTFOUND);
    return sof_status(put_der(i2d_X509(trust_cert[i], &der), &der, pCert, pnCertLen));
}

int SOF_DelCertTrustList(void *sessionHandle, unsigned char *pszAltName, unsigned int nAltNameLen)
{
    char name[256];
    int i;
    if (sessionHandle == NULL || pszAltName == NULL || nAltNameLen >= sizeof(name))
        return sof_status(SOR_PARAMERR);
    memcpy(name, pszAltName, nAltNameLen);
    name[nAltNameLen] = 0;
    if ((i = find_trust(name)) < 0)
        return sof_status(SOR_NOTFOUND);
    free(trust_name[i]);
    X509_free(trust_cert[i]);
    trust_name[i] = NULL;
    trust_cert[i] = NULL;
    return 0;
}

int SOF_InitCertAppPolicy(void *sessionHandle, unsigned char *pszOIDs, unsigned int nOIDsLen)
{
    if (sessionHandle == NULL || pszOIDs == NULL || nOIDsLen >= sizeof(policy))
        return sof_status(SOR_PARAMERR);
    memcpy(policy, pszOIDs, nOIDsLen);
    policy[nOIDsLen] = 0;
    return 0;
}

int SOF_SetSignMethod(void *sessionHandle, unsigned int nAlgID)
{
    int ok = is_sm2() ? nAlgID == 0x00020201 : nAlgID == (SGD_RSA | 0x02) || nAlgID == (SGD_RSA | 0x04);
    if (sessionHandle == NULL || !ok)
        return sof_status(SOR_NOTSUPPORT);
    server.sign_method = nAlgID;
    return 0;
}

int SOF_GetSignMethod(void *sessionHandle, unsigned int *pnAlgID)
{
    if (sessionHandle == NULL || pnAlgID == NULL)
        return sof_status(SOR_PARAMERR);
    *pnAlgID = server.sign_method;
    return 0;
}

int SOF_SetEncryptMethod(void *sessionHandle, unsigned int nAlgID)
{
    if (sessionHandle == NULL || (nAlgID != 0x402 && nAlgID != 0x8002 && nAlgID != 0x10002 && nAlgID != 0x20002 && nAlgID != 0x802))
        return sof_status(SOR_NOTSUPPORT);
    server.enc_method = nAlgID;
    return 0;
}

int SOF_GetEncryptMethod(void *sessionHandle, unsigned int *pnAlgID)
{
    if (sessionHandle == NULL || pnAlgID == NULL)
        return sof_status(SOR_PARAMERR);
    *pnAlgID = server.enc_method;
    return 0;
}

int SOF_GetServerCertificate(void *sessionHandle, unsigned int nIndex, unsigned char *pCert, unsigned int *pnCertLen)
{
    X509 *cert = nIndex == 1 ? server.sign_cert : nIndex == 2 ? server.enc_cert : NULL;
    unsigned char *der = NULL;
    if (sessionHandle == NULL || cert == NULL)
        return sof_status(SOR_PARAMERR);
    return sof_status(put_der(i2d_X509(cert, &der), &der, pCert, pnCertLen));
}

int SOF_GenRandom(void *sessionHandle, unsigned int nLength, unsigned char *pRandom, unsigned int *pnRandomLen)
{
    if (sessionHandle == NULL || pRandom == NULL || pnRandomLen == NULL || nLength == 0)
        return sof_status(SOR_PARAMERR);
    RAND_bytes(pRandom, nLength);
    *pnRandomLen = nLength;
    return 0;
}

static int put_name(const X509_NAME *name, unsigned char *out, unsigned int *outlen)
{
    BIO *b = BIO_new(BIO_s_mem());
    char *text;
    int rv;
    X509_NAME_print_ex(b, name, 0, XN_FLAG_RFC2253);
    BIO_write(b, "", 1);
    BIO_get_mem_data(b, &text);
    rv = put_text(text, out, outlen);
    BIO_free(b);
    return rv;
}

static int put_entry(const X509_NAME *name, int nid, unsigned char *out, unsigned int *outlen)
{
    int i = X509_NAME_get_index_by_NID(name, nid, -1);
    ASN1_STRING *value = i < 0 ? NULL : X509_NAME_ENTRY_get_data(X509_NAME_get_entry(name, i));
    unsigned char *text = NULL;
    int rv = value == NULL ? SOR_NOTFOUND : put_der(ASN1_STRING_to_UTF8(&text, value), &text, out, outlen);
    if (rv == 0)
        out[*outlen] = 0;
    return rv;
}

static void add_time(const ASN1_TIME *t, char *text)
{
    ASN1_GENERALIZEDTIME *g = ASN1_TIME_to_generalizedtime(t, NULL);
    strcat(text, (const char *)ASN1_STRING_get0_data(g));
    ASN1_GENERALIZEDTIME_free(g);
}

static int cert_info(X509 *cert, int type, unsigned char *out, unsigned int *outlen)
{
    char text[128] = "";
    unsigned char *der = NULL;
    BIGNUM *bn;
    char *hex;
    int rv;
    switch (type) {
    case 1:
        snprintf(text, sizeof(text), "%ld", X509_get_version(cert) + 1);
        return put_text(text, out, outlen);
    case 2:
        bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(cert), NULL);
        hex = BN_bn2hex(bn);
        rv = put_text(hex, out, outlen);
        BN_free(bn);
        OPENSSL_free(hex);
        return rv;
    case 5: return put_name(X509_get_issuer_name(cert), out, outlen);
    case 6:
        add_time(X509_get0_notBefore(cert), text);
        add_time(X509_get0_notAfter(cert), strcat(text, "|"));
        return put_text(text, out, outlen);
    case 7: return put_name(X509_get_subject_name(cert), out, outlen);
    case 8: return put_der(i2d_PUBKEY(X509_get0_pubkey(cert), &der), &der, out, outlen);
    case 0x21: return put_entry(X509_get_issuer_name(cert), NID_commonName, out, outlen);
    case 0x31: return put_entry(X509_get_subject_name(cert), NID_commonName, out, outlen);
    case 0x32: return put_entry(X509_get_subject_name(cert), NID_organizationName, out, outlen);
    case 0x33: return put_entry(X509_get_subject_name(cert), NID_organizationalUnitName, out, outlen);
    default: return SOR_NOTSUPPORT;
    }
}

int SOF_GetCertInfo(void *sessionHandle, unsigned char *pCert, unsigned int nCertLen, unsigned int nType, unsigned char *pValue,
                    unsigned int *pnValueLen)
{
    X509 *cert = cert_of(pCert, nCertLen);
    int rv = sessionHandle == NULL || cert == NULL ? SOR_CERTERR : cert_info(cert, nType, pValue, pnValueLen);
    X509_free(cert);
    return sof_status(rv);
}

int SOF_GetCertInfoByOid(void *sessionHandle, unsigned char *pCert, unsigned int nCertLen, unsigned char *pOid, unsigned int nOidLen,
                         unsigned char *pValue, unsigned int *pnValueLen)
{
    X509 *cert = cert_of(pCert, nCertLen);
    char oid[128];
    ASN1_OBJECT *obj = NULL;
    int i, rv = SOR_PARAMERR;
    if (sessionHandle != NULL && cert != NULL && pOid != NULL && nOidLen < sizeof(oid)) {
        memcpy(oid, pOid, nOidLen);
        oid[nOidLen] = 0;
        obj = OBJ_txt2obj(oid, 1);
    }
    if (obj != NULL) {
        rv = put_entry(X509_get_subject_name(cert), OBJ_obj2nid(obj), pValue, pnValueLen);
        if (rv == SOR_NOTFOUND && (i = X509_get_ext_by_OBJ(cert, obj, -1)) >= 0) {
            ASN1_OCTET_STRING *value = X509_EXTENSION_get_data(X509_get_ext(cert, i));
            rv = sof_put(ASN1_STRING_get0_data(value), ASN1_STRING_length(value), pValue, pnValueLen);
        }
    }
    ASN1_OBJECT_free(obj);
    X509_free(cert);
    return sof_status(rv);
}

X509_STORE *trust_store(void)
{
    X509_STORE *store = X509_STORE_new();
    int i;
    X509_STORE_set_purpose(store, X509_PURPOSE_ANY);
    for (i = 0; i < TRUST_MAX; i++)
        if (trust_cert[i] != NULL)
            X509_STORE_add_cert(store, trust_cert[i]);
    return store;
}

/* Whether the certificate names one of the policy's OIDs among its extended key usages. */
static int meets_policy(X509 *cert)
{
    EXTENDED_KEY_USAGE *eku = X509_get_ext_d2i(cert, NID_ext_key_usage, NULL, NULL);
    char oid[128], list[sizeof(policy) + 2];
    int i, ok = policy[0] == 0;
    for (i = 0; !ok && i < sk_ASN1_OBJECT_num(eku); i++) {
        OBJ_obj2txt(oid + 1, sizeof(oid) - 2, sk_ASN1_OBJECT_value(eku, i), 1);
        oid[0] = '|';
        strcat(oid, "|");
        snprintf(list, sizeof(list), "|%s|", policy);
        ok = strstr(list, oid) != NULL;
    }
    EXTENDED_KEY_USAGE_free(eku);
    return ok;
}

int SOF_ValidateCert(void *sessionHandle, unsigned char *pCert, unsigned int nCertLen, int *pnResult)
{
    X509 *cert = cert_of(pCert, nCertLen);
    X509_STORE *store;
    X509_STORE_CTX *ctx;
    if (sessionHandle == NULL || cert == NULL || pnResult == NULL) {
        X509_free(cert);
        return sof_status(SOR_CERTERR);
    }
    store = trust_store();
    ctx = X509_STORE_CTX_new();
    X509_STORE_CTX_init(ctx, store, cert, NULL);
    *pnResult = X509_verify_cert(ctx) == 1 ? (meets_policy(cert) ? 0 : -1) : X509_STORE_CTX_get_error(ctx);
    X509_STORE_CTX_free(ctx);
    X509_STORE_free(store);
    X509_free(cert);
    return 0;
}

int SOF_GetLastError(void)
{
    return last_error;
}
