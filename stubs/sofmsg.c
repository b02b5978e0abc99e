/* Stand-in for the signature server's library MelsaTor (GM/T 0020 SOF calls), part 2: signatures,
 * envelopes and signed messages, over OpenSSL's EVP and CMS functions. */
#include <stdio.h>
#include <stdlib.h>
#include <openssl/cms.h>
#include <openssl/pem.h>
#include "melsator.h"

/* The bytes of the file named by name (len bytes), or NULL. */
static unsigned char *read_file(const unsigned char *name, unsigned int namelen, long *len)
{
    char path[4096];
    unsigned char *data = NULL;
    FILE *f;
    if (name == NULL || namelen >= sizeof(path))
        return NULL;
    memcpy(path, name, namelen);
    path[namelen] = 0;
    if ((f = fopen(path, "rb")) != NULL && fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) >= 0) {
        data = malloc(*len + 1);
        rewind(f);
        if (fread(data, 1, *len, f) != (size_t)*len) {
            free(data);
            data = NULL;
        }
    }
    if (f != NULL)
        fclose(f);
    return data;
}

static int write_file(const unsigned char *name, unsigned int namelen, const unsigned char *data, unsigned int len)
{
    char path[4096];
    FILE *f;
    int ok;
    if (name == NULL || namelen >= sizeof(path))
        return SOR_PARAMERR;
    memcpy(path, name, namelen);
    path[namelen] = 0;
    if ((f = fopen(path, "wb")) == NULL)
        return SOR_FILEERR;
    ok = fwrite(data, 1, len, f) == len;
    return fclose(f) == 0 && ok ? 0 : SOR_FILEERR;
}

static int sign(SERVER *s, const unsigned char *data, unsigned int len, unsigned char *sig, unsigned int *siglen)
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    size_t n = 8192;
    int ok = s != NULL && data != NULL && sig != NULL && siglen != NULL
             && EVP_DigestSignInit(ctx, NULL, sign_md(s), NULL, s->sign_key) && EVP_DigestSign(ctx, sig, &n, data, len);
    EVP_MD_CTX_free(ctx);
    if (ok)
        *siglen = n;
    return sof_status(ok ? 0 : SOR_SIGNERR);
}

static int verify(SERVER *s, const unsigned char *data, unsigned int len, const unsigned char *cert, unsigned int certlen,
                  const unsigned char *sig, unsigned int siglen)
{
    X509 *x = cert_of(cert, certlen);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int rv = s == NULL || data == NULL || sig == NULL || x == NULL ? SOR_PARAMERR
             : EVP_DigestVerifyInit(ctx, NULL, sign_md(s), NULL, X509_get0_pubkey(x))
               && EVP_DigestVerify(ctx, sig, siglen, data, len) == 1 ? 0 : SOR_VERIFYERR;
    EVP_MD_CTX_free(ctx);
    X509_free(x);
    return sof_status(rv);
}

int SOF_SignData(void *sessionHandle, unsigned char *pData, unsigned int nDataLen, unsigned char *pSignedValue, unsigned int *pnSignedValueLen)
{
    return sign(sessionHandle, pData, nDataLen, pSignedValue, pnSignedValueLen);
}

int SOF_VerifySignedData(void *sessionHandle, unsigned char *pData, unsigned int nDataLen, unsigned char *pCert, unsigned int nCertLen,
                         unsigned char *pSignedValue, unsigned int nSignedValueLen)
{
    return verify(sessionHandle, pData, nDataLen, pCert, nCertLen, pSignedValue, nSignedValueLen);
}

int SOF_VerifySignedData_ex(void *sessionHandle, unsigned char *pCert, unsigned int nCertLen, unsigned char *pSignedValue,
                            unsigned int nSignedValueLen, unsigned char *pData, unsigned int nDataLen)
{
    return verify(sessionHandle, pData, nDataLen, pCert, nCertLen, pSignedValue, nSignedValueLen);
}

int SOF_SignFile(void *sessionHandle, unsigned char *pFileName, unsigned int nFileNameLen, unsigned char *pSignedValue,
                 unsigned int *pnSignedValueLen)
{
    long len = 0;
    unsigned char *data = read_file(pFileName, nFileNameLen, &len);
    int rv = data == NULL ? sof_status(SOR_FILEERR) : sign(sessionHandle, data, len, pSignedValue, pnSignedValueLen);
    free(data);
    return rv;
}

int SOF_VerifySignedFile(void *sessionHandle, unsigned char *pFileName, unsigned int nFileNameLen, unsigned char *pCert,
                         unsigned int nCertLen, unsigned char *pSignedValue, unsigned int nSignedValueLen)
{
    long len = 0;
    unsigned char *data = read_file(pFileName, nFileNameLen, &len);
    int rv = data == NULL ? sof_status(SOR_FILEERR) : verify(sessionHandle, data, len, pCert, nCertLen, pSignedValue, nSignedValueLen);
    free(data);
    return rv;
}

static const EVP_CIPHER *enc_cipher(const SERVER *s)
{
    switch (s->enc_method) {
    case 0x8002: return EVP_aes_128_cbc();
    case 0x10002: return EVP_aes_192_cbc();
    case 0x20002: return EVP_aes_256_cbc();
    case 0x802: return EVP_des_ede3_cbc();
    default: return EVP_sm4_cbc();
    }
}

/* Puts the DER of a CMS structure, which it frees; NULL is the failure code given. */
static int put_cms(CMS_ContentInfo *cms, int fail, unsigned char *out, unsigned int *outlen)
{
    unsigned char *der = NULL;
    int n = cms == NULL ? -1 : i2d_CMS_ContentInfo(cms, &der);
    int rv = n < 0 ? fail : sof_put(der, n, out, outlen);
    OPENSSL_free(der);
    CMS_ContentInfo_free(cms);
    return rv;
}

static int envelope(SERVER *s, const unsigned char *cert, unsigned int certlen, const unsigned char *data, unsigned int len,
                    unsigned char *out, unsigned int *outlen)
{
    X509 *x = cert_of(cert, certlen);
    STACK_OF(X509) *to = sk_X509_new_null();
    BIO *in = data == NULL ? NULL : BIO_new_mem_buf(data, len);
    int rv = SOR_PARAMERR;
    if (s != NULL && x != NULL && in != NULL) {
        sk_X509_push(to, x);
        rv = put_cms(CMS_encrypt(to, in, enc_cipher(s), CMS_BINARY), SOR_ENCERR, out, outlen);
    }
    sk_X509_free(to), X509_free(x), BIO_free(in);
    return sof_status(rv);
}

/* Opens an EnvelopedData with enc.key under the password; the plaintext goes into a memory BIO. */
static int open_envelope(SERVER *s, const unsigned char *pass, unsigned int passlen, const unsigned char *env, unsigned int len,
                         BIO *out)
{
    char password[256], path[1100];
    const unsigned char *p = env;
    CMS_ContentInfo *cms = env == NULL ? NULL : d2i_CMS_ContentInfo(NULL, &p, len);
    EVP_PKEY *key = NULL;
    FILE *f = NULL;
    int rv = SOR_PARAMERR;
    if (s != NULL && pass != NULL && passlen < sizeof(password) && cms != NULL) {
        memcpy(password, pass, passlen);
        password[passlen] = 0;
        snprintf(path, sizeof(path), "%s/enc.key", s->dir);
        if ((f = fopen(path, "r")) != NULL)
            key = PEM_read_PrivateKey(f, NULL, NULL, password);
        rv = key != NULL && CMS_decrypt(cms, key, NULL, NULL, out, CMS_BINARY) ? 0 : SOR_DECERR;
    }
    if (f != NULL)
        fclose(f);
    EVP_PKEY_free(key);
    CMS_ContentInfo_free(cms);
    return sof_status(rv);
}

int SOF_EncryptData(void *sessionHandle, unsigned char *pCert, unsigned int nCertLen, unsigned char *pData, unsigned int nDataLen,
                    unsigned char *pEnvelopedData, unsigned int *pnEnvelopedDataLen)
{
    return envelope(sessionHandle, pCert, nCertLen, pData, nDataLen, pEnvelopedData, pnEnvelopedDataLen);
}

int SOF_DecryptData(void *sessionHandle, unsigned char *pPassword, unsigned int nPasswordLen, unsigned char *pEnvelopedData,
                    unsigned int nEnvelopedDataLen, unsigned char *pData, unsigned int *pnDataLen)
{
    BIO *out = BIO_new(BIO_s_mem());
    unsigned char *data;
    int rv = open_envelope(sessionHandle, pPassword, nPasswordLen, pEnvelopedData, nEnvelopedDataLen, out);
    long len = BIO_get_mem_data(out, &data);
    if (rv == 0)
        rv = sof_status(sof_put(data, len, pData, pnDataLen));
    BIO_free(out);
    return rv;
}

int SOF_EncryptFile(void *sessionHandle, unsigned char *pFileName, unsigned int nFileNameLen, unsigned char *pCert,
                    unsigned int nCertLen, unsigned char *pEnvelopedFileName, unsigned int nEnvelopedFileNameLen)
{
    long len = 0;
    unsigned int n;
    unsigned char *data = read_file(pFileName, nFileNameLen, &len), *env = data == NULL ? NULL : malloc(len + 8192);
    int rv = data == NULL ? sof_status(SOR_FILEERR) : envelope(sessionHandle, pCert, nCertLen, data, len, env, &n);
    if (rv == 0)
        rv = sof_status(write_file(pEnvelopedFileName, nEnvelopedFileNameLen, env, n));
    free(data), free(env);
    return rv;
}

int SOF_DecryptFile(void *sessionHandle, unsigned char *pPassword, unsigned int nPasswordLen, unsigned char *pEnvelopedFileName,
                    unsigned int nEnvelopedFileNameLen, unsigned char *pFileName, unsigned int nFileNameLen)
{
    long len = 0;
    unsigned char *env = read_file(pEnvelopedFileName, nEnvelopedFileNameLen, &len), *data;
    BIO *out = BIO_new(BIO_s_mem());
    int rv = env == NULL ? sof_status(SOR_FILEERR) : open_envelope(sessionHandle, pPassword, nPasswordLen, env, len, out);
    len = BIO_get_mem_data(out, &data);
    if (rv == 0)
        rv = sof_status(write_file(pFileName, nFileNameLen, data, len));
    free(env);
    BIO_free(out);
    return rv;
}

static int sign_message(SERVER *s, const unsigned char *data, unsigned int len, unsigned char *out, unsigned int *outlen, int flags)
{
    BIO *in = data == NULL ? NULL : BIO_new_mem_buf(data, len);
    int rv = s == NULL || in == NULL ? SOR_PARAMERR
             : put_cms(CMS_sign(s->sign_cert, s->sign_key, NULL, in, CMS_BINARY | flags), SOR_SIGNERR, out, outlen);
    BIO_free(in);
    return sof_status(rv);
}

/* Checks a signed message, and the signer's chain to the trust list; data is the detached content. */
static int verify_message(SERVER *s, const unsigned char *msg, unsigned int len, const unsigned char *data, unsigned int datalen)
{
    const unsigned char *p = msg;
    CMS_ContentInfo *cms = msg == NULL ? NULL : d2i_CMS_ContentInfo(NULL, &p, len);
    BIO *in = data == NULL ? NULL : BIO_new_mem_buf(data, datalen);
    X509_STORE *store = trust_store();
    int rv = s == NULL || cms == NULL ? SOR_PARAMERR : CMS_verify(cms, NULL, store, in, NULL, CMS_BINARY) ? 0 : SOR_VERIFYERR;
    CMS_ContentInfo_free(cms);
    BIO_free(in);
    X509_STORE_free(store);
    return sof_status(rv);
}

int SOF_SignMessage(void *sessionHandle, unsigned char *pData, unsigned int nDataLen, unsigned char *pSignedMessage,
                    unsigned int *pnSignedMessageLen)
{
    return sign_message(sessionHandle, pData, nDataLen, pSignedMessage, pnSignedMessageLen, 0);
}

int SOF_VerifySignedMessage(void *sessionHandle, unsigned char *pSignedMessage, unsigned int nSignedMessageLen)
{
    return verify_message(sessionHandle, pSignedMessage, nSignedMessageLen, NULL, 0);
}

int SOF_SignMessageDetach(void *sessionHandle, unsigned char *pData, unsigned int nDataLen, unsigned char *pSignedMessage,
                          unsigned int *pnSignedMessageLen)
{
    return sign_message(sessionHandle, pData, nDataLen, pSignedMessage, pnSignedMessageLen, CMS_DETACHED);
}

int SOF_VerifySignedMessageDetach(void *sessionHandle, unsigned char *pSignedMessage, unsigned int nSignedMessageLen,
                                  unsigned char *pData, unsigned int nDataLen)
{
    if (pData == NULL)
        return sof_status(SOR_PARAMERR);
    return verify_message(sessionHandle, pSignedMessage, nSignedMessageLen, pData, nDataLen);
}

int SOF_GetInfoFromSignedMessage(void *sessionHandle, unsigned char *pSignedMessage, unsigned int nSignedMessageLen,
                                 unsigned int nType, unsigned char *pValue, unsigned int *pnValueLen)
{
    const unsigned char *p = pSignedMessage;
    CMS_ContentInfo *cms = p == NULL ? NULL : d2i_CMS_ContentInfo(NULL, &p, nSignedMessageLen);
    STACK_OF(CMS_SignerInfo) *signers = cms == NULL ? NULL : CMS_get0_SignerInfos(cms);
    STACK_OF(X509) *certs = NULL;
    ASN1_OCTET_STRING **content, *value = NULL;
    unsigned char *der = NULL;
    int n = -1, rv = SOR_PARAMERR;
    if (sessionHandle != NULL && sk_CMS_SignerInfo_num(signers) > 0) {
        if (nType == 1 && (content = CMS_get0_content(cms)) != NULL && *content != NULL)
            value = *content;
        else if (nType == 2 && (certs = CMS_get1_certs(cms)) != NULL)
            n = i2d_X509(sk_X509_value(certs, 0), &der);
        else if (nType == 3)
            value = CMS_SignerInfo_get0_signature(sk_CMS_SignerInfo_value(signers, 0));
        rv = value != NULL ? sof_put(ASN1_STRING_get0_data(value), ASN1_STRING_length(value), pValue, pnValueLen)
             : nType < 1 || nType > 3 ? SOR_NOTSUPPORT : sof_put(der, n, pValue, pnValueLen);
    }
    OPENSSL_free(der);
    sk_X509_pop_free(certs, X509_free);
    CMS_ContentInfo_free(cms);
    return sof_status(rv);
}
