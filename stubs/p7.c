/* Stand-in for the device's library MelsaTor: PKCS#7 sign-and-envelope. The data is encrypted
 * under a fresh key; a CMS EnvelopedData for the recipient carries that key and a detached CMS
 * signature of uuid || data. */
#include <openssl/cms.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include "melsator.h"

X509 *cert_of(const unsigned char *buf, unsigned int len)
{
    BIO *b = buf == NULL ? NULL : BIO_new_mem_buf(buf, len);
    const unsigned char *p = buf;
    X509 *x = b == NULL ? NULL : PEM_read_bio_X509(b, NULL, NULL, NULL);
    BIO_free(b);
    return x != NULL || buf == NULL ? x : d2i_X509(NULL, &p, len);
}

EVP_PKEY *pkey_of(const unsigned char *buf, unsigned int len, const char *password)
{
    BIO *b = buf == NULL ? NULL : BIO_new_mem_buf(buf, len);
    const unsigned char *p = buf;
    EVP_PKEY *k = b == NULL ? NULL : PEM_read_bio_PrivateKey(b, NULL, NULL, (void *)password);
    BIO_free(b);
    return k != NULL || buf == NULL ? k : d2i_AutoPrivateKey(NULL, &p, len);
}

/* Copies the len bytes of *der out and frees them; a len below 1 is a failure. */
int der_out(int len, unsigned char **der, unsigned char *out, unsigned int *outlen)
{
    int rv = len <= 0 ? SDR_PKOPERR : out == NULL || outlen == NULL ? SDR_OUTARGERR : SDR_OK;
    if (rv == SDR_OK) {
        memcpy(out, *der, len);
        *outlen = len;
    }
    OPENSSL_free(*der);
    return rv;
}

/* The payload: the fresh key (32 bytes), the alg id (4 bytes, big-endian), then the signature. */
#define HEADER 36

static unsigned int alg_of(const unsigned char *p)
{
    return (unsigned int)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static BIO *signed_text(const unsigned char *uuid, const unsigned char *data, unsigned int len)
{
    BIO *b = BIO_new(BIO_s_mem());
    BIO_write(b, uuid, strlen((const char *)uuid));
    BIO_write(b, data, len);
    return b;
}

int SDF_SignAndEnveloped_P7(void *hSessionHandle, unsigned char *uuid, unsigned char *data, unsigned int data_len,
                            unsigned int alg_id, unsigned char *recip_x509, unsigned int recip_x509_len,
                            unsigned char *sign_x509, unsigned int sign_x509_len, unsigned char *pkey, unsigned int pkey_len,
                            unsigned char *cipher, unsigned int *cipher_len, unsigned char *env_p7, unsigned int *env_p7_len)
{
    X509 *recip = cert_of(recip_x509, recip_x509_len), *signer = cert_of(sign_x509, sign_x509_len);
    EVP_PKEY *key = pkey_of(pkey, pkey_len, NULL);
    STACK_OF(X509) *to = sk_X509_new_null();
    unsigned char payload[HEADER + 8192], iv[16] = {0}, *der = NULL;
    CMS_ContentInfo *sig = NULL, *env = NULL;
    BIO *text = NULL, *in = NULL;
    int n = -1, rv = SDR_INARGERR;
    if (hSessionHandle != NULL && uuid != NULL && data != NULL && recip != NULL && signer != NULL && key != NULL) {
        RAND_bytes(payload, 32);
        payload[32] = alg_id >> 24, payload[33] = alg_id >> 16, payload[34] = alg_id >> 8, payload[35] = alg_id;
        rv = sym_crypt(payload, 32, alg_id, iv, data, data_len, cipher, cipher_len, 1, 1);
    }
    if (rv == SDR_OK) {
        text = signed_text(uuid, data, data_len);
        sig = CMS_sign(signer, key, NULL, text, CMS_DETACHED | CMS_BINARY | CMS_NOCERTS);
        n = sig == NULL ? -1 : i2d_CMS_ContentInfo(sig, NULL);
        rv = n < 0 || n > 8192 ? SDR_SIGNERR : SDR_OK;
    }
    if (rv == SDR_OK) {
        unsigned char *p = payload + HEADER;
        i2d_CMS_ContentInfo(sig, &p);
        sk_X509_push(to, recip);
        in = BIO_new_mem_buf(payload, HEADER + n);
        env = CMS_encrypt(to, in, EVP_aes_128_cbc(), CMS_BINARY);
        rv = der_out(env == NULL ? -1 : i2d_CMS_ContentInfo(env, &der), &der, env_p7, env_p7_len);
    }
    X509_free(recip), X509_free(signer), EVP_PKEY_free(key), sk_X509_free(to);
    CMS_ContentInfo_free(sig), CMS_ContentInfo_free(env);
    BIO_free(text), BIO_free(in);
    return rv;
}

int SDF_VerifyAndDenveloped_P7(void *hSessionHandle, unsigned char *uuid, unsigned char *cipher, unsigned int cipher_len,
                               unsigned char *env_p7, unsigned int env_p7_len, unsigned char *sign_x509, unsigned int sign_x509_len,
                               unsigned char *recip_pkey, unsigned int recip_pkey_len, unsigned char *data, unsigned int *data_len)
{
    X509 *signer = cert_of(sign_x509, sign_x509_len);
    EVP_PKEY *key = pkey_of(recip_pkey, recip_pkey_len, NULL);
    const unsigned char *p = env_p7;
    CMS_ContentInfo *env = env_p7 == NULL ? NULL : d2i_CMS_ContentInfo(NULL, &p, env_p7_len), *sig = NULL;
    STACK_OF(X509) *certs = sk_X509_new_null();
    BIO *out = BIO_new(BIO_s_mem()), *text = NULL;
    unsigned char *payload, iv[16] = {0};
    long n = 0;
    int rv = SDR_INARGERR;
    if (hSessionHandle != NULL && uuid != NULL && cipher != NULL && signer != NULL && key != NULL && env != NULL && data_len != NULL)
        rv = CMS_decrypt(env, key, NULL, NULL, out, CMS_BINARY) ? SDR_OK : SDR_SKOPERR;
    if (rv == SDR_OK && (n = BIO_get_mem_data(out, &payload)) <= HEADER)
        rv = SDR_ENCDATAERR;
    if (rv == SDR_OK)
        rv = sym_crypt(payload, 32, alg_of(payload + 32), iv, cipher, cipher_len, data, data_len, 0, 1);
    if (rv == SDR_OK) {
        p = payload + HEADER;
        sig = d2i_CMS_ContentInfo(NULL, &p, n - HEADER);
        text = signed_text(uuid, data, *data_len);
        sk_X509_push(certs, signer);
        if (sig == NULL || !CMS_verify(sig, certs, NULL, text, NULL, CMS_DETACHED | CMS_BINARY | CMS_NOINTERN | CMS_NO_SIGNER_CERT_VERIFY))
            rv = SDR_VERIFYERR;
    }
    X509_free(signer), EVP_PKEY_free(key), CMS_ContentInfo_free(env), CMS_ContentInfo_free(sig), sk_X509_free(certs);
    BIO_free(out), BIO_free(text);
    return rv;
}
