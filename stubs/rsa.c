/* Stand-in for the device's library MelsaTor: RSA keys and operations over OpenSSL, the numbers
 * big-endian and right-aligned in the RSAref structs. */
#include <openssl/objects.h>
#include <openssl/rand.h>
#include "melsator.h"

RSA *rsa_of(const RSArefPublicKey *pub)
{
    RSA *rsa;
    if (pub == NULL || pub->bits < 512 || pub->bits > 8192)
        return NULL;
    rsa = RSA_new();
    RSA_set0_key(rsa, BN_bin2bn(pub->m, 1024, NULL), BN_bin2bn(pub->e, 1024, NULL), NULL);
    return rsa;
}

static void export_pub(const RSA *rsa, RSArefPublicKey *pub)
{
    memset(pub, 0, sizeof(*pub));
    pub->bits = RSA_bits(rsa);
    BN_bn2binpad(RSA_get0_n(rsa), pub->m, 1024);
    BN_bn2binpad(RSA_get0_e(rsa), pub->e, 1024);
}

static int export_internal(void *hSessionHandle, unsigned int uiKeyIndex, RSArefPublicKey *pucPublicKey, int enc)
{
    RSA *rsa = ikey_rsa(uiKeyIndex, enc);
    if (hSessionHandle == NULL || pucPublicKey == NULL)
        return SDR_INARGERR;
    if (rsa == NULL)
        return SDR_KEYNOTEXIST;
    export_pub(rsa, pucPublicKey);
    return SDR_OK;
}

int SDF_ExportSignPublicKey_RSA(void *hSessionHandle, unsigned int uiKeyIndex, RSArefPublicKey *pucPublicKey)
{
    return export_internal(hSessionHandle, uiKeyIndex, pucPublicKey, 0);
}

int SDF_ExportEncPublicKey_RSA(void *hSessionHandle, unsigned int uiKeyIndex, RSArefPublicKey *pucPublicKey)
{
    return export_internal(hSessionHandle, uiKeyIndex, pucPublicKey, 1);
}

int SDF_GenerateKeyPair_RSA(void *hSessionHandle, unsigned int uiKeyBits, RSArefPublicKey *pucPublicKey, RSArefPrivateKey *pucPrivateKey)
{
    RSA *rsa;
    BIGNUM *e;
    const BIGNUM *p, *q, *dp, *dq, *qinv;
    if (hSessionHandle == NULL || pucPublicKey == NULL || pucPrivateKey == NULL || uiKeyBits < 1024 || uiKeyBits > 4096)
        return SDR_INARGERR;
    rsa = RSA_new();
    e = BN_new();
    BN_set_word(e, RSA_F4);
    if (!RSA_generate_key_ex(rsa, uiKeyBits, e, NULL)) {
        RSA_free(rsa);
        BN_free(e);
        return SDR_KEYERR;
    }
    export_pub(rsa, pucPublicKey);
    memset(pucPrivateKey, 0, sizeof(*pucPrivateKey));
    memcpy(pucPrivateKey, pucPublicKey, sizeof(*pucPublicKey));
    BN_bn2binpad(RSA_get0_d(rsa), pucPrivateKey->d, 1024);
    RSA_get0_factors(rsa, &p, &q);
    RSA_get0_crt_params(rsa, &dp, &dq, &qinv);
    BN_bn2binpad(p, pucPrivateKey->prime, 512);
    BN_bn2binpad(q, pucPrivateKey->prime + 512, 512);
    BN_bn2binpad(dp, pucPrivateKey->pexp, 512);
    BN_bn2binpad(dq, pucPrivateKey->pexp + 512, 512);
    BN_bn2binpad(qinv, pucPrivateKey->coef, 512);
    RSA_free(rsa);
    BN_free(e);
    return SDR_OK;
}

/* A random session key of bits/8 bytes, PKCS#1 v1.5 encrypted to rsa, and its handle. */
static int wrap_new_key(RSA *rsa, unsigned int bits, unsigned char *out, unsigned int *outlen, void **handle)
{
    unsigned char key[64];
    int n;
    if (out == NULL || outlen == NULL || handle == NULL || bits == 0 || bits > 512 || bits % 8 != 0)
        return SDR_INARGERR;
    RAND_bytes(key, bits / 8);
    n = RSA_public_encrypt(bits / 8, key, out, rsa, RSA_PKCS1_PADDING);
    if (n < 0)
        return SDR_PKOPERR;
    *outlen = n;
    return new_key(key, bits / 8, handle);
}

int SDF_GenerateKeyWithIPK_RSA(void *hSessionHandle, unsigned int uiIPKIndex, unsigned int uiKeyBits, unsigned char *pucKey,
                               unsigned int *puiKeyLength, void **phKeyHandle)
{
    RSA *rsa = ikey_rsa(uiIPKIndex, 1);
    if (hSessionHandle == NULL)
        return SDR_INARGERR;
    if (rsa == NULL)
        return SDR_KEYNOTEXIST;
    return wrap_new_key(rsa, uiKeyBits, pucKey, puiKeyLength, phKeyHandle);
}

int SDF_GenerateKeyWithEPK_RSA(void *hSessionHandle, unsigned int uiKeyBits, RSArefPublicKey *pucPublicKey, unsigned char *pucKey,
                               unsigned int *puiKeyLength, void **phKeyHandle)
{
    RSA *rsa = rsa_of(pucPublicKey);
    int rv = hSessionHandle == NULL || rsa == NULL ? SDR_INARGERR
             : wrap_new_key(rsa, uiKeyBits, pucKey, puiKeyLength, phKeyHandle);
    RSA_free(rsa);
    return rv;
}

/* Decrypts a PKCS#1 v1.5 block with the internal encryption key at index, in a session granted it. */
static int internal_decrypt(void *hSessionHandle, unsigned int index, const unsigned char *in, unsigned int len,
                            unsigned char *out, int *outlen)
{
    int rv = ikey_right(hSessionHandle, index);
    if (rv != SDR_OK)
        return rv;
    if (in == NULL)
        return SDR_INARGERR;
    *outlen = RSA_private_decrypt(len, in, out, ikey_rsa(index, 1), RSA_PKCS1_PADDING);
    return *outlen < 0 ? SDR_SKOPERR : SDR_OK;
}

int SDF_ImportKeyWithISK_RSA(void *hSessionHandle, unsigned int uiISKIndex, unsigned char *pucKey, unsigned int uiKeyLength,
                             void **phKeyHandle)
{
    unsigned char key[1024];
    int n, rv = internal_decrypt(hSessionHandle, uiISKIndex, pucKey, uiKeyLength, key, &n);
    return rv != SDR_OK ? rv : new_key(key, n, phKeyHandle);
}

int SDF_ExchangeDigitEnvelopeBaseOnRSA(void *hSessionHandle, unsigned int uiKeyIndex, RSArefPublicKey *pucPublicKey,
                                       unsigned char *pucDEInput, unsigned int uiDELength, unsigned char *pucDEOutput,
                                       unsigned int *puiDELength)
{
    unsigned char key[1024];
    RSA *rsa;
    int n, rv = internal_decrypt(hSessionHandle, uiKeyIndex, pucDEInput, uiDELength, key, &n);
    if (rv != SDR_OK)
        return rv;
    rsa = rsa_of(pucPublicKey);
    if (rsa == NULL || pucDEOutput == NULL || puiDELength == NULL)
        rv = SDR_INARGERR;
    else if ((n = RSA_public_encrypt(n, key, pucDEOutput, rsa, RSA_PKCS1_PADDING)) < 0)
        rv = SDR_PKOPERR;
    else
        *puiDELength = n;
    RSA_free(rsa);
    return rv;
}

/* The raw operation m^e or m^d mod n of an input as long as the modulus. */
static int raw_op(RSA *rsa, int priv, unsigned char *in, unsigned int len, unsigned char *out, unsigned int *outlen)
{
    int n;
    if (rsa == NULL || in == NULL || out == NULL || outlen == NULL || len != (unsigned int)RSA_size(rsa))
        return SDR_INARGERR;
    n = priv ? RSA_private_encrypt(len, in, out, rsa, RSA_NO_PADDING) : RSA_public_encrypt(len, in, out, rsa, RSA_NO_PADDING);
    if (n < 0)
        return priv ? SDR_SKOPERR : SDR_PKOPERR;
    *outlen = n;
    return SDR_OK;
}

int SDF_ExternalPublicKeyOperation_RSA(void *hSessionHandle, RSArefPublicKey *pucPublicKey, unsigned char *pucDataInput,
                                       unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
    RSA *rsa = rsa_of(pucPublicKey);
    int rv = hSessionHandle == NULL ? SDR_INARGERR : raw_op(rsa, 0, pucDataInput, uiInputLength, pucDataOutput, puiOutputLength);
    RSA_free(rsa);
    return rv;
}

int SDF_InternalPublicKeyOperation_RSA(void *hSessionHandle, unsigned int uiKeyIndex, unsigned char *pucDataInput,
                                       unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
    if (hSessionHandle == NULL)
        return SDR_INARGERR;
    if (ikey_rsa(uiKeyIndex, 0) == NULL)
        return SDR_KEYNOTEXIST;
    return raw_op(ikey_rsa(uiKeyIndex, 0), 0, pucDataInput, uiInputLength, pucDataOutput, puiOutputLength);
}

int SDF_InternalPrivateKeyOperation_RSA(void *hSessionHandle, unsigned int uiKeyIndex, unsigned char *pucDataInput,
                                        unsigned int uiInputLength, unsigned char *pucDataOutput, unsigned int *puiOutputLength)
{
    int rv = ikey_right(hSessionHandle, uiKeyIndex);
    if (rv != SDR_OK)
        return rv;
    return raw_op(ikey_rsa(uiKeyIndex, 0), 1, pucDataInput, uiInputLength, pucDataOutput, puiOutputLength);
}

/* The digest of data under alg and its NID, or 0 where RSA does not take it. */
static int digest_of(unsigned int alg, const unsigned char *data, unsigned int len, unsigned char *md, unsigned int *mdlen)
{
    const EVP_MD *type = md_of(alg);
    if (type == NULL || alg == SGD_SM3)
        return 0;
    EVP_Digest(data, len, md, mdlen, type, NULL);
    return EVP_MD_get_type(type);
}

int SDF_InternalSign_RSA(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID, unsigned char *pucData,
                         unsigned int uiDataLength, unsigned char *pucSignature, unsigned int *puiSignatureLength)
{
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdlen;
    int nid, rv = ikey_right(hSessionHandle, uiKeyIndex);
    if (rv != SDR_OK)
        return rv;
    if (pucData == NULL || pucSignature == NULL || puiSignatureLength == NULL)
        return SDR_INARGERR;
    if ((nid = digest_of(uiAlgID, pucData, uiDataLength, md, &mdlen)) == 0)
        return SDR_ALGNOTSUPPORT;
    return RSA_sign(nid, md, mdlen, pucSignature, puiSignatureLength, ikey_rsa(uiKeyIndex, 0)) ? SDR_OK : SDR_SIGNERR;
}

int SDF_ExternalVerify_RSA(void *hSessionHandle, unsigned int uiAlgID, RSArefPublicKey *pucPublicKey, unsigned char *pucData,
                           unsigned int uiDataLength, unsigned char *pucSignature, unsigned int uiSignatureLength)
{
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdlen;
    int nid, rv = SDR_OK;
    RSA *rsa = rsa_of(pucPublicKey);
    if (hSessionHandle == NULL || rsa == NULL || pucData == NULL || pucSignature == NULL)
        rv = SDR_INARGERR;
    else if ((nid = digest_of(uiAlgID, pucData, uiDataLength, md, &mdlen)) == 0)
        rv = SDR_ALGNOTSUPPORT;
    else if (!RSA_verify(nid, md, mdlen, pucSignature, uiSignatureLength, rsa))
        rv = SDR_VERIFYERR;
    RSA_free(rsa);
    return rv;
}
