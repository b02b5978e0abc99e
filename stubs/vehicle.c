/* Stand-in for the device's library MelsaTor: the vehicle key calls, SM2 pairs whose private key
 * goes out SM2-encrypted to a caller's temporary key. */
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

static void raw_point(const EC_POINT *p, unsigned char *xy)
{
    ECCrefPublicKey pub;
    pub_of(p, &pub);
    memcpy(xy, pub.x + 32, 32);
    memcpy(xy + 32, pub.y + 32, 32);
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
        raw_point(EC_KEY_get0_public_key(pair), pubOut);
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
