/* Stand-in for the device's library MelsaTor: ECDSA on the curves OpenSSL knows, the numbers
 * big-endian and right-aligned in the 80-byte fields of the ClibECDSA structs. */
#include <stdio.h>
#include <openssl/ecdsa.h>
#include <openssl/objects.h>
#include "melsator.h"

#define SGD_SECP256R1 0x0003010C

typedef struct {
    unsigned int bits;
    unsigned int curve;
    unsigned char x[80];
    unsigned char y[80];
} ClibECDSArefPublicKey;

typedef struct {
    unsigned int bits;
    unsigned int curve;
    unsigned char D[80];
} ClibECDSArefPrivateKey;

typedef struct {
    unsigned char r[80];
    unsigned char s[80];
} ClibECDSASignature;

static const char *secp[] = {"secp112r1", "secp112r2", "secp128r1", "secp128r2", "secp160k1", "secp160r1", "secp160r2",
                             "secp192k1", "prime192v1", "secp224k1", "secp224r1", "secp256k1", "prime256v1", "secp384r1",
                             "secp521r1"};
static const char *sect[] = {"sect113r1", "sect113r2", "sect131r1", "sect131r2", "sect163k1", "sect163r1", "sect163r2",
                             "sect193r1", "sect193r2", "sect233k1", "sect233r1", "sect239k1", "sect283k1", "sect283r1",
                             "sect409k1", "sect409r1", "sect571k1", "sect571r1"};
static const char *prime[] = {"prime192v1", "prime192v2", "prime192v3", "prime239v1", "prime239v2", "prime239v3", "prime256v1"};

/* The NID of an Sgd curve id, or NID_undef. */
static int curve_nid(unsigned int curve)
{
    static const int brainpool[] = {160, 192, 224, 256, 320, 384, 512};
    char name[32];
    unsigned int i = curve & 0xff;
    if ((curve & ~0xffu) != 0x00030100)
        return NID_undef;
    if (i < 0x0f)
        return OBJ_sn2nid(secp[i]);
    if (i >= 0x10 && i <= 0x21)
        return OBJ_sn2nid(sect[i - 0x10]);
    if (i >= 0x30 && i <= 0x36)
        return OBJ_sn2nid(prime[i - 0x30]);
    if (i >= 0x40 && i <= 0x4d) {
        snprintf(name, sizeof(name), "brainpoolP%d%c1", brainpool[(i - 0x40) / 2], i % 2 ? 't' : 'r');
        return OBJ_sn2nid(name);
    }
    return NID_undef;
}

static void export_pub(const EC_KEY *key, unsigned int curve, ClibECDSArefPublicKey *pub)
{
    BIGNUM *x = BN_new(), *y = BN_new();
    EC_POINT_get_affine_coordinates(EC_KEY_get0_group(key), EC_KEY_get0_public_key(key), x, y, NULL);
    memset(pub, 0, sizeof(*pub));
    pub->bits = EC_GROUP_get_degree(EC_KEY_get0_group(key));
    pub->curve = curve;
    BN_bn2binpad(x, pub->x, 80);
    BN_bn2binpad(y, pub->y, 80);
    BN_free(x), BN_free(y);
}

static int sign(const EC_KEY *key, const unsigned char *data, unsigned int len, ClibECDSASignature *sig)
{
    ECDSA_SIG *s;
    if (data == NULL || sig == NULL)
        return SDR_INARGERR;
    if ((s = ECDSA_do_sign(data, len, (EC_KEY *)key)) == NULL)
        return SDR_SIGNERR;
    memset(sig, 0, sizeof(*sig));
    BN_bn2binpad(ECDSA_SIG_get0_r(s), sig->r, 80);
    BN_bn2binpad(ECDSA_SIG_get0_s(s), sig->s, 80);
    ECDSA_SIG_free(s);
    return SDR_OK;
}

static int verify(const EC_KEY *key, const unsigned char *data, unsigned int len, const ClibECDSASignature *sig)
{
    ECDSA_SIG *s;
    int ok;
    if (data == NULL || sig == NULL)
        return SDR_INARGERR;
    s = ECDSA_SIG_new();
    ECDSA_SIG_set0(s, BN_bin2bn(sig->r, 80, NULL), BN_bin2bn(sig->s, 80, NULL));
    ok = ECDSA_do_verify(data, len, s, (EC_KEY *)key) == 1;
    ECDSA_SIG_free(s);
    return ok ? SDR_OK : SDR_VERIFYERR;
}

/* An EC_KEY on the struct's curve, with the public point or the private scalar it holds. */
static int key_of(unsigned int curve, const unsigned char *x, const unsigned char *y, const unsigned char *d, EC_KEY **key)
{
    int nid = curve_nid(curve), ok;
    BIGNUM *a, *b;
    if (nid == NID_undef || (*key = EC_KEY_new_by_curve_name(nid)) == NULL)
        return SDR_ALGNOTSUPPORT;
    a = BN_bin2bn(d != NULL ? d : x, 80, NULL);
    b = y == NULL ? NULL : BN_bin2bn(y, 80, NULL);
    ok = d != NULL ? EC_KEY_set_private_key(*key, a) : EC_KEY_set_public_key_affine_coordinates(*key, a, b);
    BN_free(a), BN_free(b);
    return ok ? SDR_OK : SDR_KEYERR;
}

int SDF_GenerateKeyPair_ECDSA(void *hSessionHandle, unsigned int uiCurve, ClibECDSArefPublicKey *pucPublicKey,
                              ClibECDSArefPrivateKey *pucPrivateKey)
{
    int nid = curve_nid(uiCurve);
    EC_KEY *key;
    if (hSessionHandle == NULL || pucPublicKey == NULL || pucPrivateKey == NULL)
        return SDR_INARGERR;
    if (nid == NID_undef || (key = EC_KEY_new_by_curve_name(nid)) == NULL)
        return SDR_ALGNOTSUPPORT;
    EC_KEY_generate_key(key);
    export_pub(key, uiCurve, pucPublicKey);
    memset(pucPrivateKey, 0, sizeof(*pucPrivateKey));
    pucPrivateKey->bits = pucPublicKey->bits;
    pucPrivateKey->curve = uiCurve;
    BN_bn2binpad(EC_KEY_get0_private_key(key), pucPrivateKey->D, 80);
    EC_KEY_free(key);
    return SDR_OK;
}

int SDF_ExportSignPublicKey_ECDSA(void *hSessionHandle, unsigned int uiKeyIndex, ClibECDSArefPublicKey *pucPublicKey)
{
    EC_KEY *key = ikey_ecdsa(uiKeyIndex);
    if (hSessionHandle == NULL || pucPublicKey == NULL)
        return SDR_INARGERR;
    if (key == NULL)
        return SDR_KEYNOTEXIST;
    export_pub(key, SGD_SECP256R1, pucPublicKey);
    return SDR_OK;
}

int SDF_InternalSign_ECDSA(void *hSessionHandle, unsigned int uiIPKIndex, unsigned char *pucData, unsigned int uiDataLength,
                           ClibECDSASignature *pucSignature)
{
    int rv = ikey_right(hSessionHandle, uiIPKIndex);
    return rv != SDR_OK ? rv : sign(ikey_ecdsa(uiIPKIndex), pucData, uiDataLength, pucSignature);
}

int SDF_InternalVerify_ECDSA(void *hSessionHandle, unsigned int uiIPKIndex, unsigned char *pucData, unsigned int uiDataLength,
                             ClibECDSASignature *pucSignature)
{
    EC_KEY *key = ikey_ecdsa(uiIPKIndex);
    if (hSessionHandle == NULL)
        return SDR_INARGERR;
    return key == NULL ? SDR_KEYNOTEXIST : verify(key, pucData, uiDataLength, pucSignature);
}

int SDF_ExternalSign_ECDSA(void *hSessionHandle, ClibECDSArefPrivateKey *pucPrivateKey, unsigned char *pucData,
                           unsigned int uiDataLength, ClibECDSASignature *pucSignature)
{
    EC_KEY *key = NULL;
    int rv = hSessionHandle == NULL || pucPrivateKey == NULL ? SDR_INARGERR
             : key_of(pucPrivateKey->curve, NULL, NULL, pucPrivateKey->D, &key);
    if (rv == SDR_OK)
        rv = sign(key, pucData, uiDataLength, pucSignature);
    EC_KEY_free(key);
    return rv;
}

int SDF_ExternalVerify_ECDSA(void *hSessionHandle, ClibECDSArefPublicKey *pucPublicKey, unsigned char *pucData,
                             unsigned int uiDataLength, ClibECDSASignature *pucSignature)
{
    EC_KEY *key = NULL;
    int rv = hSessionHandle == NULL || pucPublicKey == NULL ? SDR_INARGERR
             : key_of(pucPublicKey->curve, pucPublicKey->x, pucPublicKey->y, NULL, &key);
    if (rv == SDR_OK)
        rv = verify(key, pucData, uiDataLength, pucSignature);
    EC_KEY_free(key);
    return rv;
}
