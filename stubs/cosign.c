/* Stand-in for the device's library MelsaTor: SM2 co-signing and co-decryption between two parties
 * whose joint private key is d = (D1·D2)^-1 - 1 mod n, computed with OpenSSL's EC and BN functions. */
#include "melsator.h"

static BIGNUM *num(const unsigned char *bytes, int len)
{
    return bytes == NULL ? NULL : BN_bin2bn(bytes, len, NULL);
}

static BIGNUM *inverse(const BIGNUM *a)
{
    return BN_mod_inverse(NULL, a, EC_GROUP_get0_order(sm2_group()), NULL);
}

/* out = a·P + b·G, into the pub struct. */
static int mul_out(const BIGNUM *a, const EC_POINT *p, const BIGNUM *b, ECCrefPublicKey *out)
{
    EC_POINT *r = EC_POINT_new(sm2_group());
    int ok = out != NULL && EC_POINT_mul(sm2_group(), r, b, p, a, NULL);
    if (ok) {
        memset(out, 0, sizeof(*out));
        pub_of(r, out);
    }
    EC_POINT_free(r);
    return ok ? SDR_OK : SDR_INARGERR;
}

static BIGNUM *new_private(ECCrefPrivateKey *out)
{
    BIGNUM *d = BN_new();
    do
        BN_priv_rand_range(d, EC_GROUP_get0_order(sm2_group()));
    while (BN_is_zero(d));
    memset(out, 0, sizeof(*out));
    out->bits = 256;
    BN_bn2binpad(d, out->K, 64);
    return d;
}

int SDF_CoSignGetPQ_ECC_Ex(void *hSessionHandle, unsigned int uiK1Length, unsigned char *pucK1, ECCrefPrivateKey *pucD1,
                           ECCrefPublicKey *pucQ1, ECCrefPublicKey *pucP1)
{
    BIGNUM *k1 = num(pucK1, uiK1Length), *d1, *inv;
    int rv;
    if (hSessionHandle == NULL || k1 == NULL || pucD1 == NULL) {
        BN_free(k1);
        return SDR_INARGERR;
    }
    d1 = new_private(pucD1);
    inv = inverse(d1);
    rv = mul_out(NULL, NULL, k1, pucQ1);
    if (rv == SDR_OK)
        rv = mul_out(NULL, NULL, inv, pucP1);
    BN_free(k1), BN_free(d1), BN_free(inv);
    return rv;
}

int SDF_CoSignGetQ_ECC_Ex(void *hSessionHandle, unsigned int uiK2Length, unsigned char *pucK2, ECCrefPublicKey *pucQ2)
{
    BIGNUM *k2 = num(pucK2, uiK2Length);
    int rv = hSessionHandle == NULL || k2 == NULL ? SDR_INARGERR : mul_out(NULL, NULL, k2, pucQ2);
    BN_free(k2);
    return rv;
}

int SDF_CoSignGetPublicKey_ECC_Ex(void *hSessionHandle, ECCrefPrivateKey *pucD2, ECCrefPublicKey *pucP1, ECCrefPublicKey *pucPub)
{
    EC_POINT *p1 = point_of(pucP1);
    BIGNUM *d2, *inv, *minus_one = BN_new();
    int rv;
    if (hSessionHandle == NULL || p1 == NULL || pucD2 == NULL) {
        EC_POINT_free(p1);
        BN_free(minus_one);
        return SDR_INARGERR;
    }
    d2 = new_private(pucD2);
    inv = inverse(d2);
    BN_sub(minus_one, EC_GROUP_get0_order(sm2_group()), BN_value_one());
    rv = mul_out(inv, p1, minus_one, pucPub);
    BN_free(d2), BN_free(inv), BN_free(minus_one);
    EC_POINT_free(p1);
    return rv;
}

int SDF_CoSignGetMidResult_ECC_Ex(void *hSessionHandle, ECCrefPublicKey *pucQ1, ECCrefPublicKey *pucQ2, ECCrefPrivateKey *pucD2,
                                  unsigned int uiK2Length, unsigned char *pucK2, unsigned int uiK3Length, unsigned char *pucK3,
                                  unsigned int uiELength, unsigned char *pucE, unsigned int *puiDataLength, unsigned char *pucData)
{
    BN_CTX *ctx = BN_CTX_new();
    const BIGNUM *n = EC_GROUP_get0_order(sm2_group());
    EC_POINT *q1 = point_of(pucQ1), *q2 = point_of(pucQ2), *p = EC_POINT_new(sm2_group());
    BIGNUM *k2 = num(pucK2, uiK2Length), *k3 = num(pucK3, uiK3Length), *e = num(pucE, uiELength);
    BIGNUM *d2 = pucD2 == NULL ? NULL : num(pucD2->K, 64), *x = BN_new(), *r = BN_new(), *s = BN_new();
    int rv = SDR_OK;
    if (hSessionHandle == NULL || q1 == NULL || q2 == NULL || k2 == NULL || k3 == NULL || e == NULL || d2 == NULL
        || puiDataLength == NULL || pucData == NULL) {
        rv = SDR_INARGERR;
    } else {
        EC_POINT_mul(sm2_group(), p, NULL, q1, k3, ctx);
        EC_POINT_add(sm2_group(), p, p, q2, ctx);
        EC_POINT_get_affine_coordinates(sm2_group(), p, x, NULL, ctx);
        BN_mod_add(r, e, x, n, ctx);
        BN_bn2binpad(r, pucData, 32);
        BN_mod_mul(s, d2, k3, n, ctx);
        BN_bn2binpad(s, pucData + 32, 32);
        BN_mod_add(s, r, k2, n, ctx);
        BN_mod_mul(s, s, d2, n, ctx);
        BN_bn2binpad(s, pucData + 64, 32);
        *puiDataLength = 96;
    }
    EC_POINT_free(q1), EC_POINT_free(q2), EC_POINT_free(p);
    BN_free(k2), BN_free(k3), BN_free(e), BN_free(d2), BN_free(x), BN_free(r), BN_free(s);
    BN_CTX_free(ctx);
    return rv;
}

int SDF_CoSign_ECC_Ex(void *hSessionHandle, unsigned int uiK1Length, unsigned char *pucK1, unsigned int uiDataLength,
                      unsigned char *pucData, ECCrefPrivateKey *pucD1, ECCSignature *pucSignature)
{
    BN_CTX *ctx = BN_CTX_new();
    const BIGNUM *n = EC_GROUP_get0_order(sm2_group());
    BIGNUM *k1 = num(pucK1, uiK1Length), *d1 = pucD1 == NULL ? NULL : num(pucD1->K, 64);
    BIGNUM *r = NULL, *s2 = NULL, *s3 = NULL, *s = BN_new();
    int rv = SDR_OK;
    if (hSessionHandle == NULL || k1 == NULL || d1 == NULL || pucData == NULL || uiDataLength != 96 || pucSignature == NULL) {
        rv = SDR_INARGERR;
    } else {
        r = num(pucData, 32), s2 = num(pucData + 32, 32), s3 = num(pucData + 64, 32);
        BN_mod_mul(s, d1, k1, n, ctx);
        BN_mod_mul(s, s, s2, n, ctx);
        BN_mod_mul(s3, d1, s3, n, ctx);
        BN_mod_add(s, s, s3, n, ctx);
        BN_mod_sub(s, s, r, n, ctx);
        memset(pucSignature, 0, sizeof(*pucSignature));
        BN_bn2binpad(r, pucSignature->r, 64);
        BN_bn2binpad(s, pucSignature->s, 64);
    }
    BN_free(k1), BN_free(d1), BN_free(r), BN_free(s2), BN_free(s3), BN_free(s);
    BN_CTX_free(ctx);
    return rv;
}

/* out = D^-1·in for the private key D. */
static int inverse_mul(ECCrefPrivateKey *d, const EC_POINT *in, ECCrefPublicKey *out)
{
    BIGNUM *bd = d == NULL ? NULL : num(d->K, 64), *inv = bd == NULL || BN_is_zero(bd) ? NULL : inverse(bd);
    int rv = in == NULL || inv == NULL ? SDR_INARGERR : mul_out(inv, in, NULL, out);
    BN_free(bd), BN_free(inv);
    return rv;
}

int SDF_CoDecryptGetT1_ECC_Ex(void *hSessionHandle, ECCrefPrivateKey *pucD1, ECCCipher *pucEncData, ECCrefPublicKey *pucT1)
{
    EC_POINT *c1 = c1_of(pucEncData);
    int rv = hSessionHandle == NULL ? SDR_INARGERR : inverse_mul(pucD1, c1, pucT1);
    EC_POINT_free(c1);
    return rv;
}

int SDF_CoDecryptGetT2_ECC_Ex(void *hSessionHandle, ECCrefPrivateKey *pucD2, ECCrefPublicKey *pucT1, ECCrefPublicKey *pucT2)
{
    EC_POINT *t1 = point_of(pucT1);
    int rv = hSessionHandle == NULL ? SDR_INARGERR : inverse_mul(pucD2, t1, pucT2);
    EC_POINT_free(t1);
    return rv;
}

int SDF_CoDecryptEnd_ECC_Ex(void *hSessionHandle, ECCCipher *pucEncData, ECCrefPublicKey *pucT2, unsigned char *pucData,
                            unsigned int *puiDataLength)
{
    EC_POINT *c1 = c1_of(pucEncData), *t2 = point_of(pucT2);
    int rv = SDR_INARGERR;
    if (hSessionHandle != NULL && c1 != NULL && t2 != NULL) {
        EC_POINT_invert(sm2_group(), c1, NULL);
        EC_POINT_add(sm2_group(), t2, t2, c1, NULL);
        rv = EC_POINT_is_at_infinity(sm2_group(), t2) ? SDR_ENCDATAERR : sm2_finish(t2, pucEncData, pucData, puiDataLength);
    }
    EC_POINT_free(c1), EC_POINT_free(t2);
    return rv;
}
