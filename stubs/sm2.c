/* Stand-in for the device's library MelsaTor: SM2 keys, signatures, encryption, envelopes and key
 * agreement (GM/T 0003), computed with OpenSSL's EC and BN functions. */
#include <stdlib.h>
#include <openssl/rand.h>
#include "melsator.h"

#pragma pack(push, 1)
typedef struct {
    uint64_t ulAsymmAlgID;
    uint64_t ulSymmAlgID;
    ECCCipher ECCCipehrBlob;
    ECCrefPublicKey PubKey;
    unsigned char cbEncryptedPrivKey[64];
} EnvelopedKeyBlob;
#pragma pack(pop)

typedef struct {
    unsigned int index, bits, idlen;
    unsigned char id[256];
    BIGNUM *r;
    ECCrefPublicKey tmp;
} AGREEMENT;

const EC_GROUP *sm2_group(void)
{
    static EC_GROUP *group;
    if (group == NULL)
        group = EC_GROUP_new_by_curve_name(NID_sm2);
    return group;
}

static const BIGNUM *order(void)
{
    return EC_GROUP_get0_order(sm2_group());
}

EC_POINT *point_of(const ECCrefPublicKey *pub)
{
    EC_POINT *p;
    BIGNUM *x, *y;
    if (pub == NULL)
        return NULL;
    p = EC_POINT_new(sm2_group());
    x = BN_bin2bn(pub->x, 64, NULL);
    y = BN_bin2bn(pub->y, 64, NULL);
    if (!EC_POINT_set_affine_coordinates(sm2_group(), p, x, y, NULL)) {
        EC_POINT_free(p);
        p = NULL;
    }
    BN_free(x);
    BN_free(y);
    return p;
}

void pub_of(const EC_POINT *point, ECCrefPublicKey *pub)
{
    BIGNUM *x = BN_new(), *y = BN_new();
    EC_POINT_get_affine_coordinates(sm2_group(), point, x, y, NULL);
    pub->bits = 256;
    BN_bn2binpad(x, pub->x, 64);
    BN_bn2binpad(y, pub->y, 64);
    BN_free(x);
    BN_free(y);
}

static BIGNUM *random_scalar(void)
{
    BIGNUM *k = BN_new();
    do
        BN_priv_rand_range(k, order());
    while (BN_is_zero(k));
    return k;
}

void sm2_kdf(const unsigned char *z, size_t zlen, unsigned char *out, size_t len)
{
    unsigned char buf[1024 + 4], md[32];
    uint32_t ct;
    size_t i;
    memcpy(buf, z, zlen);
    for (ct = 1, i = 0; i < len; ct++, i += 32) {
        buf[zlen] = ct >> 24;
        buf[zlen + 1] = ct >> 16;
        buf[zlen + 2] = ct >> 8;
        buf[zlen + 3] = ct;
        sm3(buf, zlen + 4, md);
        memcpy(out + i, md, len - i < 32 ? len - i : 32);
    }
}

/* The 64 bytes x || y of a point, 32 bytes each. */
void point_xy(const EC_POINT *point, unsigned char xy[64])
{
    ECCrefPublicKey p;
    pub_of(point, &p);
    memcpy(xy, p.x + 32, 32);
    memcpy(xy + 32, p.y + 32, 32);
}

static void c3(const unsigned char xy[64], const unsigned char *m, unsigned int len, unsigned char out[32])
{
    unsigned char *buf = malloc(len + 64);
    memcpy(buf, xy, 32);
    memcpy(buf + 32, m, len);
    memcpy(buf + 32 + len, xy + 32, 32);
    sm3(buf, len + 64, out);
    free(buf);
}

int sm2_encrypt(const EC_POINT *pub, const unsigned char *in, unsigned int len, ECCCipher *cipher)
{
    BIGNUM *k;
    EC_POINT *c1, *s;
    unsigned char xy[64];
    ECCrefPublicKey p;
    unsigned int i;
    if (pub == NULL || in == NULL || cipher == NULL || len == 0 || len > sizeof(cipher->C))
        return SDR_INARGERR;
    k = random_scalar();
    c1 = EC_POINT_new(sm2_group());
    s = EC_POINT_new(sm2_group());
    EC_POINT_mul(sm2_group(), c1, k, NULL, NULL, NULL);
    EC_POINT_mul(sm2_group(), s, NULL, pub, k, NULL);
    point_xy(s, xy);
    memset(cipher, 0, sizeof(*cipher));
    pub_of(c1, &p);
    memcpy(cipher->x, p.x, 64);
    memcpy(cipher->y, p.y, 64);
    sm2_kdf(xy, 64, cipher->C, len);
    for (i = 0; i < len; i++)
        cipher->C[i] ^= in[i];
    cipher->L = len;
    c3(xy, in, len, cipher->M);
    BN_free(k);
    EC_POINT_free(c1);
    EC_POINT_free(s);
    return SDR_OK;
}

int sm2_finish(const EC_POINT *shared, const ECCCipher *cipher, unsigned char *out, unsigned int *outlen)
{
    unsigned char xy[64], m[32];
    unsigned int i;
    if (out == NULL || outlen == NULL || cipher->L == 0 || cipher->L > sizeof(cipher->C))
        return SDR_INARGERR;
    point_xy(shared, xy);
    sm2_kdf(xy, 64, out, cipher->L);
    for (i = 0; i < cipher->L; i++)
        out[i] ^= cipher->C[i];
    c3(xy, out, cipher->L, m);
    if (memcmp(m, cipher->M, 32) != 0)
        return SDR_ENCDATAERR;
    *outlen = cipher->L;
    return SDR_OK;
}

/* C1 of a ciphertext as a point, or NULL where it is none on the curve. */
EC_POINT *c1_of(const ECCCipher *cipher)
{
    ECCrefPublicKey c1;
    if (cipher == NULL)
        return NULL;
    memcpy(c1.x, cipher->x, 64);
    memcpy(c1.y, cipher->y, 64);
    return point_of(&c1);
}

static int sm2_decrypt(const BIGNUM *d, const ECCCipher *cipher, unsigned char *out, unsigned int *outlen)
{
    EC_POINT *p, *s;
    int rv;
    if (d == NULL || cipher == NULL)
        return SDR_INARGERR;
    if ((p = c1_of(cipher)) == NULL)
        return SDR_ENCDATAERR;
    s = EC_POINT_new(sm2_group());
    EC_POINT_mul(sm2_group(), s, NULL, p, d, NULL);
    rv = sm2_finish(s, cipher, out, outlen);
    EC_POINT_free(p);
    EC_POINT_free(s);
    return rv;
}

int sm2_sign(const BIGNUM *d, const unsigned char *e, unsigned int elen, ECCSignature *sig)
{
    BN_CTX *ctx = BN_CTX_new();
    BIGNUM *k = NULL, *r = BN_new(), *s = BN_new(), *x = BN_new(), *t = BN_new(), *be = BN_bin2bn(e, elen, NULL);
    EC_POINT *p = EC_POINT_new(sm2_group());
    const BIGNUM *n = order();
    do {
        BN_free(k);
        k = random_scalar();
        EC_POINT_mul(sm2_group(), p, k, NULL, NULL, ctx);
        EC_POINT_get_affine_coordinates(sm2_group(), p, x, NULL, ctx);
        BN_mod_add(r, be, x, n, ctx);
        BN_add(t, r, k);
        if (BN_is_zero(r) || BN_cmp(t, n) == 0)
            continue;
        BN_add(t, d, BN_value_one());
        BN_mod_inverse(t, t, n, ctx);
        BN_mod_mul(s, r, d, n, ctx);
        BN_mod_sub(s, k, s, n, ctx);
        BN_mod_mul(s, s, t, n, ctx);
    } while (BN_is_zero(r) || BN_is_zero(s));
    memset(sig, 0, sizeof(*sig));
    BN_bn2binpad(r, sig->r, 64);
    BN_bn2binpad(s, sig->s, 64);
    BN_free(k), BN_free(r), BN_free(s), BN_free(x), BN_free(t), BN_free(be);
    EC_POINT_free(p);
    BN_CTX_free(ctx);
    return SDR_OK;
}

int sm2_verify(const EC_POINT *pub, const unsigned char *e, unsigned int elen, const ECCSignature *sig)
{
    BN_CTX *ctx = BN_CTX_new();
    BIGNUM *r = BN_bin2bn(sig->r, 64, NULL), *s = BN_bin2bn(sig->s, 64, NULL), *t = BN_new(), *x = BN_new();
    BIGNUM *be = BN_bin2bn(e, elen, NULL);
    EC_POINT *p = EC_POINT_new(sm2_group());
    const BIGNUM *n = order();
    int ok = !BN_is_zero(r) && !BN_is_zero(s) && BN_cmp(r, n) < 0 && BN_cmp(s, n) < 0;
    if (ok) {
        BN_mod_add(t, r, s, n, ctx);
        ok = !BN_is_zero(t) && EC_POINT_mul(sm2_group(), p, s, pub, t, ctx)
             && EC_POINT_get_affine_coordinates(sm2_group(), p, x, NULL, ctx);
        BN_mod_add(t, be, x, n, ctx);
        ok = ok && BN_cmp(t, r) == 0;
    }
    BN_free(r), BN_free(s), BN_free(t), BN_free(x), BN_free(be);
    EC_POINT_free(p);
    BN_CTX_free(ctx);
    return ok ? SDR_OK : SDR_VERIFYERR;
}

static void export_key(const EC_KEY *key, ECCrefPublicKey *pub, ECCrefPrivateKey *pri)
{
    memset(pub, 0, sizeof(*pub));
    pub_of(EC_KEY_get0_public_key(key), pub);
    if (pri != NULL) {
        memset(pri, 0, sizeof(*pri));
        pri->bits = 256;
        BN_bn2binpad(EC_KEY_get0_private_key(key), pri->K, 64);
    }
}

static int export_internal(void *hSessionHandle, unsigned int uiKeyIndex, ECCrefPublicKey *pub, int enc)
{
    EC_KEY *key = ikey_sm2(uiKeyIndex, enc);
    if (hSessionHandle == NULL || pub == NULL)
        return SDR_INARGERR;
    if (key == NULL)
        return SDR_KEYNOTEXIST;
    export_key(key, pub, NULL);
    return SDR_OK;
}

int SDF_ExportSignPublicKey_ECC(void *hSessionHandle, unsigned int uiKeyIndex, ECCrefPublicKey *pucPublicKey)
{
    return export_internal(hSessionHandle, uiKeyIndex, pucPublicKey, 0);
}

int SDF_ExportEncPublicKey_ECC(void *hSessionHandle, unsigned int uiKeyIndex, ECCrefPublicKey *pucPublicKey)
{
    return export_internal(hSessionHandle, uiKeyIndex, pucPublicKey, 1);
}

int SDF_GenerateKeyPair_ECC(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKeyBits, ECCrefPublicKey *pucPublicKey,
                            ECCrefPrivateKey *pucPrivateKey)
{
    EC_KEY *key;
    if (hSessionHandle == NULL || pucPublicKey == NULL || pucPrivateKey == NULL || uiKeyBits != 256)
        return SDR_INARGERR;
    if ((uiAlgID & 0xffff0000) != 0x00020000)
        return SDR_ALGNOTSUPPORT;
    key = EC_KEY_new_by_curve_name(NID_sm2);
    EC_KEY_generate_key(key);
    export_key(key, pucPublicKey, pucPrivateKey);
    EC_KEY_free(key);
    return SDR_OK;
}

/* The internal key pair at index: its private key only in a session granted it. */
static int internal_key(void *hSessionHandle, unsigned int index, int enc, int priv, EC_KEY **key)
{
    int rv = priv ? ikey_right(hSessionHandle, index) : SDR_OK;
    if (hSessionHandle == NULL)
        return SDR_INARGERR;
    if (rv == SDR_OK && (*key = ikey_sm2(index, enc)) == NULL)
        rv = SDR_KEYNOTEXIST;
    return rv;
}

static int sign_with(const BIGNUM *d, unsigned char *e, unsigned int elen, ECCSignature *sig)
{
    if (e == NULL || sig == NULL)
        return SDR_INARGERR;
    return sm2_sign(d, e, elen, sig);
}

static int verify_with(const EC_POINT *pub, unsigned char *e, unsigned int elen, ECCSignature *sig)
{
    if (pub == NULL || e == NULL || sig == NULL)
        return SDR_INARGERR;
    return sm2_verify(pub, e, elen, sig);
}

int SDF_ExternalSign_ECC(void *hSessionHandle, unsigned int uiAlgID, ECCrefPrivateKey *pucPrivateKey, unsigned char *pucData,
                         unsigned int uiDataLength, ECCSignature *pucSignature)
{
    BIGNUM *d;
    int rv;
    if (hSessionHandle == NULL || pucPrivateKey == NULL)
        return SDR_INARGERR;
    d = BN_bin2bn(pucPrivateKey->K, 64, NULL);
    rv = sign_with(d, pucData, uiDataLength, pucSignature);
    BN_free(d);
    return rv;
}

int SDF_ExternalVerify_ECC(void *hSessionHandle, unsigned int uiAlgID, ECCrefPublicKey *pucPublicKey, unsigned char *pucDataInput,
                           unsigned int uiInputLength, ECCSignature *pucSignature)
{
    EC_POINT *p = point_of(pucPublicKey);
    int rv = hSessionHandle == NULL ? SDR_INARGERR : verify_with(p, pucDataInput, uiInputLength, pucSignature);
    EC_POINT_free(p);
    return rv;
}

int SDF_InternalSign_ECC(void *hSessionHandle, unsigned int uiISKIndex, unsigned char *pucData, unsigned int uiDataLength,
                         ECCSignature *pucSignature)
{
    EC_KEY *key;
    int rv = internal_key(hSessionHandle, uiISKIndex, 0, 1, &key);
    return rv != SDR_OK ? rv : sign_with(EC_KEY_get0_private_key(key), pucData, uiDataLength, pucSignature);
}

int SDF_InternalVerify_ECC(void *hSessionHandle, unsigned int uiISKIndex, unsigned char *pucData, unsigned int uiDataLength,
                           ECCSignature *pucSignature)
{
    EC_KEY *key;
    int rv = internal_key(hSessionHandle, uiISKIndex, 0, 0, &key);
    return rv != SDR_OK ? rv : verify_with(EC_KEY_get0_public_key(key), pucData, uiDataLength, pucSignature);
}

/* e = SM3(Z || data) for the public key and ID. */
static int digest_e(const ECCrefPublicKey *pub, unsigned char *id, unsigned int idlen, unsigned char *data,
                    unsigned int len, unsigned char e[32])
{
    unsigned char *buf;
    if (id == NULL || data == NULL)
        return SDR_INARGERR;
    buf = malloc(len + 32);
    if (!sm2_z(pub, id, idlen, buf)) {
        free(buf);
        return SDR_INARGERR;
    }
    memcpy(buf + 32, data, len);
    sm3(buf, len + 32, e);
    free(buf);
    return SDR_OK;
}

int SDF_InternalSign_ECC_Ex(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiType, unsigned char *pucID,
                            unsigned int uiIDLength, unsigned char *pucData, unsigned int uiDataLength, ECCSignature *pucSignature)
{
    EC_KEY *key;
    ECCrefPublicKey pub;
    unsigned char e[32];
    int rv = internal_key(hSessionHandle, uiKeyIndex, 0, 1, &key);
    if (rv == SDR_OK) {
        export_key(key, &pub, NULL);
        rv = digest_e(&pub, pucID, uiIDLength, pucData, uiDataLength, e);
    }
    return rv != SDR_OK ? rv : sign_with(EC_KEY_get0_private_key(key), e, 32, pucSignature);
}

int SDF_ExternalVerify_ECC_Ex(void *hSessionHandle, unsigned int uiAlgID, ECCrefPublicKey *pucPublicKey, unsigned int uiType,
                              unsigned char *pucID, unsigned int uiIDLength, unsigned char *pucData, unsigned int uiDataLength,
                              ECCSignature *pucSignature)
{
    unsigned char e[32];
    int rv = hSessionHandle == NULL || pucPublicKey == NULL ? SDR_INARGERR
             : digest_e(pucPublicKey, pucID, uiIDLength, pucData, uiDataLength, e);
    return rv != SDR_OK ? rv : SDF_ExternalVerify_ECC(hSessionHandle, uiAlgID, pucPublicKey, e, 32, pucSignature);
}

int SDF_ExternalEncrypt_ECC(void *hSessionHandle, unsigned int uiAlgID, ECCrefPublicKey *pucPublicKey, unsigned char *pucData,
                            unsigned int uiDataLength, ECCCipher *pucEncData)
{
    EC_POINT *p = point_of(pucPublicKey);
    int rv = hSessionHandle == NULL ? SDR_INARGERR : sm2_encrypt(p, pucData, uiDataLength, pucEncData);
    EC_POINT_free(p);
    return rv;
}

int SDF_ExternalDecrypt_ECC(void *hSessionHandle, unsigned int uiAlgID, ECCrefPrivateKey *pucPrivateKey, ECCCipher *pucEncData,
                            unsigned char *pucData, unsigned int *puiDataLength)
{
    BIGNUM *d;
    int rv;
    if (hSessionHandle == NULL || pucPrivateKey == NULL)
        return SDR_INARGERR;
    d = BN_bin2bn(pucPrivateKey->K, 64, NULL);
    rv = sm2_decrypt(d, pucEncData, pucData, puiDataLength);
    BN_free(d);
    return rv;
}

int SDF_InternalEncrypt_ECC_Ex(void *hSessionHandle, unsigned int uiIPKIndex, unsigned int uiAlgID, unsigned char *pucData,
                               unsigned int uiDataLength, ECCCipher *pucEncData)
{
    EC_KEY *key;
    int rv = internal_key(hSessionHandle, uiIPKIndex, 1, 0, &key);
    return rv != SDR_OK ? rv : sm2_encrypt(EC_KEY_get0_public_key(key), pucData, uiDataLength, pucEncData);
}

int SDF_InternalDecrypt_ECC_Ex(void *hSessionHandle, unsigned int uiISKIndex, unsigned int uiAlgID, ECCCipher *pucEncData,
                               unsigned char *pucData, unsigned int *puiDataLength)
{
    EC_KEY *key;
    int rv = internal_key(hSessionHandle, uiISKIndex, 1, 1, &key);
    return rv != SDR_OK ? rv : sm2_decrypt(EC_KEY_get0_private_key(key), pucEncData, pucData, puiDataLength);
}

/* A random session key of bits/8 bytes, SM2-encrypted to pub, and its handle. */
static int wrap_new_key(const EC_POINT *pub, unsigned int bits, ECCCipher *out, void **handle)
{
    unsigned char key[64];
    int rv;
    if (pub == NULL || handle == NULL || bits == 0 || bits > 512 || bits % 8 != 0)
        return SDR_INARGERR;
    RAND_bytes(key, bits / 8);
    rv = sm2_encrypt(pub, key, bits / 8, out);
    return rv != SDR_OK ? rv : new_key(key, bits / 8, handle);
}

int SDF_GenerateKeyWithIPK_ECC(void *hSessionHandle, unsigned int uiIPKIndex, unsigned int uiKeyBits, ECCCipher *pucKey,
                               void **phKeyHandle)
{
    EC_KEY *key;
    int rv = internal_key(hSessionHandle, uiIPKIndex, 1, 0, &key);
    return rv != SDR_OK ? rv : wrap_new_key(EC_KEY_get0_public_key(key), uiKeyBits, pucKey, phKeyHandle);
}

int SDF_GenerateKeyWithEPK_ECC(void *hSessionHandle, unsigned int uiKeyBits, unsigned int uiAlgID, ECCrefPublicKey *pucPublicKey,
                               ECCCipher *pucKey, void **phKeyHandle)
{
    EC_POINT *p = point_of(pucPublicKey);
    int rv = hSessionHandle == NULL ? SDR_INARGERR : wrap_new_key(p, uiKeyBits, pucKey, phKeyHandle);
    EC_POINT_free(p);
    return rv;
}

int SDF_ImportKeyWithISK_ECC(void *hSessionHandle, unsigned int uiISKIndex, ECCCipher *pucKey, void **phKeyHandle)
{
    unsigned char key[sizeof(pucKey->C)];
    unsigned int len;
    int rv = SDF_InternalDecrypt_ECC_Ex(hSessionHandle, uiISKIndex, SGD_SM2, pucKey, key, &len);
    return rv != SDR_OK ? rv : new_key(key, len, phKeyHandle);
}

int SDF_ExchangeDigitEnvelopeBaseOnECC(void *hSessionHandle, unsigned int uiKeyIndex, unsigned int uiAlgID,
                                       ECCrefPublicKey *pucPublicKey, ECCCipher *pucEncDataIn, ECCCipher *pucEncDataOut)
{
    unsigned char key[sizeof(pucEncDataIn->C)];
    unsigned int len;
    int rv = SDF_InternalDecrypt_ECC_Ex(hSessionHandle, uiKeyIndex, uiAlgID, pucEncDataIn, key, &len);
    return rv != SDR_OK ? rv : SDF_ExternalEncrypt_ECC(hSessionHandle, uiAlgID, pucPublicKey, key, len, pucEncDataOut);
}

int SDF_Import_Keypair_ECC(void *hSessionHandle, unsigned int uiKeyIndex, EnvelopedKeyBlob *pucEncryptedKeyPair)
{
    unsigned char key[sizeof(pucEncryptedKeyPair->ECCCipehrBlob.C)], k[64];
    unsigned int len, klen;
    EC_POINT *p;
    EC_KEY *pair;
    BIGNUM *d;
    int rv;
    if (pucEncryptedKeyPair == NULL)
        return SDR_INARGERR;
    rv = SDF_InternalDecrypt_ECC_Ex(hSessionHandle, uiKeyIndex, SGD_SM2, &pucEncryptedKeyPair->ECCCipehrBlob, key, &len);
    if (rv == SDR_OK)
        rv = sym_crypt(key, len, 0x401, NULL, pucEncryptedKeyPair->cbEncryptedPrivKey, 64, k, &klen, 0, 0);
    if (rv != SDR_OK)
        return rv;
    if ((p = point_of(&pucEncryptedKeyPair->PubKey)) == NULL)
        return SDR_KEYERR;
    pair = EC_KEY_new_by_curve_name(NID_sm2);
    d = BN_bin2bn(k, 64, NULL);
    EC_KEY_set_private_key(pair, d);
    EC_KEY_set_public_key(pair, p);
    ikey_set_sm2(uiKeyIndex, pair);
    BN_free(d);
    EC_POINT_free(p);
    return SDR_OK;
}

/* x̄ = 2^127 + (x mod 2^127) of a temporary public key */
static BIGNUM *x_bar(const ECCrefPublicKey *tmp)
{
    BIGNUM *x = BN_bin2bn(tmp->x, 64, NULL);
    BN_mask_bits(x, 127);
    BN_set_bit(x, 127);
    return x;
}

/* U = t·(P' + x̄'·R') with t = (d + x̄·r) mod n; the key is KDF(xU || yU || ZA || ZB). */
static int agree(const BIGNUM *d, const BIGNUM *r, const ECCrefPublicKey *tmp, const ECCrefPublicKey *peer,
                 const ECCrefPublicKey *peer_tmp, const unsigned char zab[64], unsigned int bits, void **handle)
{
    BN_CTX *ctx = BN_CTX_new();
    BIGNUM *t = x_bar(tmp), *xp = x_bar(peer_tmp);
    EC_POINT *p = point_of(peer), *rp = point_of(peer_tmp), *u = EC_POINT_new(sm2_group());
    unsigned char buf[128], key[64];
    int rv = SDR_OK;
    if (p == NULL || rp == NULL || bits == 0 || bits > 512 || bits % 8 != 0) {
        rv = SDR_INARGERR;
    } else {
        BN_mod_mul(t, t, r, order(), ctx);
        BN_mod_add(t, t, d, order(), ctx);
        EC_POINT_mul(sm2_group(), u, NULL, rp, xp, ctx);
        EC_POINT_add(sm2_group(), u, u, p, ctx);
        EC_POINT_mul(sm2_group(), u, NULL, u, t, ctx);
        point_xy(u, buf);
        memcpy(buf + 64, zab, 64);
        sm2_kdf(buf, 128, key, bits / 8);
        rv = new_key(key, bits / 8, handle);
    }
    BN_free(t), BN_free(xp);
    EC_POINT_free(p), EC_POINT_free(rp), EC_POINT_free(u);
    BN_CTX_free(ctx);
    return rv;
}

static BIGNUM *new_tmp(ECCrefPublicKey *tmp)
{
    BIGNUM *r = random_scalar();
    EC_POINT *p = EC_POINT_new(sm2_group());
    EC_POINT_mul(sm2_group(), p, r, NULL, NULL, NULL);
    memset(tmp, 0, sizeof(*tmp));
    pub_of(p, tmp);
    EC_POINT_free(p);
    return r;
}

int SDF_GenerateAgreementDataWithECC(void *hSessionHandle, unsigned int uiISKIndex, unsigned int uiKeyBits,
                                     unsigned char *pucSponsorID, unsigned int uiSponsorIDLength,
                                     ECCrefPublicKey *pucSponsorPublicKey, ECCrefPublicKey *pucSponsorTmpPublicKey,
                                     void **phAgreementHandle)
{
    EC_KEY *key;
    AGREEMENT *a;
    int rv = internal_key(hSessionHandle, uiISKIndex, 1, 1, &key);
    if (rv != SDR_OK)
        return rv;
    if (pucSponsorID == NULL || uiSponsorIDLength > sizeof(a->id) || pucSponsorPublicKey == NULL
        || pucSponsorTmpPublicKey == NULL || phAgreementHandle == NULL)
        return SDR_INARGERR;
    a = calloc(1, sizeof(AGREEMENT));
    a->index = uiISKIndex;
    a->bits = uiKeyBits;
    a->idlen = uiSponsorIDLength;
    memcpy(a->id, pucSponsorID, uiSponsorIDLength);
    a->r = new_tmp(&a->tmp);
    export_key(key, pucSponsorPublicKey, NULL);
    *pucSponsorTmpPublicKey = a->tmp;
    *phAgreementHandle = a;
    return SDR_OK;
}

static int z_pair(const ECCrefPublicKey *sponsor, const unsigned char *sid, unsigned int slen,
                  const ECCrefPublicKey *response, const unsigned char *rid, unsigned int rlen, unsigned char zab[64])
{
    if (sponsor == NULL || sid == NULL || response == NULL || rid == NULL)
        return SDR_INARGERR;
    return sm2_z(sponsor, sid, slen, zab) && sm2_z(response, rid, rlen, zab + 32) ? SDR_OK : SDR_INARGERR;
}

int SDF_GenerateKeyWithECC(void *hSessionHandle, unsigned char *pucResponseID, unsigned int uiResponseIDLength,
                           ECCrefPublicKey *pucResponsePublicKey, ECCrefPublicKey *pucResponseTmpPublicKey,
                           void *hAgreementHandle, void **phKeyHandle)
{
    AGREEMENT *a = hAgreementHandle;
    EC_KEY *key;
    ECCrefPublicKey pub;
    unsigned char zab[64];
    int rv = a == NULL ? SDR_INARGERR : internal_key(hSessionHandle, a->index, 1, 1, &key);
    if (rv != SDR_OK)
        return rv;
    export_key(key, &pub, NULL);
    rv = z_pair(&pub, a->id, a->idlen, pucResponsePublicKey, pucResponseID, uiResponseIDLength, zab);
    if (rv == SDR_OK && pucResponseTmpPublicKey == NULL)
        rv = SDR_INARGERR;
    if (rv == SDR_OK)
        rv = agree(EC_KEY_get0_private_key(key), a->r, &a->tmp, pucResponsePublicKey, pucResponseTmpPublicKey, zab,
                   a->bits, phKeyHandle);
    BN_free(a->r);
    free(a);
    return rv;
}

int SDF_GenerateAgreementDataAndKeyWithECC(void *hSessionHandle, unsigned int uiISKIndex, unsigned int uiKeyBits,
                                           unsigned char *pucResponseID, unsigned int uiResponseIDLength,
                                           unsigned char *pucSponsorID, unsigned int uiSponsorIDLength,
                                           ECCrefPublicKey *pucSponsorPublicKey, ECCrefPublicKey *pucSponsorTmpPublicKey,
                                           ECCrefPublicKey *pucResponsePublicKey, ECCrefPublicKey *pucResponseTmpPublicKey,
                                           void **phKeyHandle)
{
    EC_KEY *key;
    BIGNUM *r;
    unsigned char zab[64];
    int rv = internal_key(hSessionHandle, uiISKIndex, 1, 1, &key);
    if (rv != SDR_OK)
        return rv;
    if (pucResponsePublicKey == NULL || pucResponseTmpPublicKey == NULL || pucSponsorTmpPublicKey == NULL)
        return SDR_INARGERR;
    export_key(key, pucResponsePublicKey, NULL);
    rv = z_pair(pucSponsorPublicKey, pucSponsorID, uiSponsorIDLength, pucResponsePublicKey, pucResponseID,
                uiResponseIDLength, zab);
    if (rv != SDR_OK)
        return rv;
    r = new_tmp(pucResponseTmpPublicKey);
    rv = agree(EC_KEY_get0_private_key(key), r, pucResponseTmpPublicKey, pucSponsorPublicKey, pucSponsorTmpPublicKey, zab,
               uiKeyBits, phKeyHandle);
    BN_free(r);
    return rv;
}
