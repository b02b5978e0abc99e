/* Stand-in for the device's library MelsaTor: key-encryption-key records (SDF_ManageKeK), kept in
 * memory while the library is loaded; the type picks the layout of in and out. */
#include <time.h>
#include "melsator.h"

#pragma pack(push, 1)
typedef struct {
    int Index;
    int KeyType;
    int MacLen;
    int KeyLen;
    unsigned char KeyValue[64];
    unsigned char KeyMac[16];
    unsigned char KeyTag[32];
    int64_t KeyGentime;
} ManageKey;
#pragma pack(pop)

static ManageKey records[KEY_MAX + 1];
static int stored[KEY_MAX + 1];

static int has_tag(int i, const unsigned char *tag, unsigned int len)
{
    return stored[i] && memcmp(records[i].KeyTag, tag, len) == 0;
}

static int store(const ManageKey *in, ManageKey *out, unsigned int *outSize)
{
    unsigned char mac[32];
    const unsigned char *kek = ikey_kek(in->Index);
    ManageKey *r;
    if (kek == NULL)
        return SDR_KEYNOTEXIST;
    if (in->KeyLen < 0 || in->KeyLen > 64 || in->MacLen < 0 || in->MacLen > 16 || out == NULL)
        return SDR_INARGERR;
    r = &records[in->Index];
    *r = *in;
    hmac(EVP_sm3(), kek, 32, r->KeyValue, r->KeyLen, mac, NULL);
    memset(r->KeyMac, 0, 16);
    memcpy(r->KeyMac, mac, r->MacLen);
    r->KeyGentime = time(NULL);
    stored[in->Index] = 1;
    *out = *r;
    *outSize = sizeof(ManageKey);
    return SDR_OK;
}

static int by_tag(const unsigned char *tag, unsigned int len, ManageKey *out, unsigned int *outSize, int all)
{
    unsigned int i, n = 0;
    for (i = 1; i <= KEY_MAX; i++) {
        if (!has_tag(i, tag, len))
            continue;
        if (all && (n + 1) * sizeof(ManageKey) > *outSize)
            return SDR_NOBUFFER;
        out[n++] = records[i];
        if (!all)
            break;
    }
    *outSize = n * sizeof(ManageKey);
    return n == 0 ? SDR_KEYNOTEXIST : SDR_OK;
}

int SDF_ManageKeK(void *hSessionHandle, unsigned int uiType, void *pIn, unsigned int uiInLen, void *pOut, unsigned int *puiOutSize)
{
    if (hSessionHandle == NULL || pIn == NULL || pOut == NULL || puiOutSize == NULL)
        return SDR_INARGERR;
    if (uiType != 1 && uiInLen > 32)
        return SDR_INARGERR;
    switch (uiType) {
    case 1:
        return store(pIn, pOut, puiOutSize);
    case 2:
        return hmac(EVP_sm3(), ikey_kek(1), 32, pIn, uiInLen, pOut, puiOutSize);
    case 3:
    case 4:
        return by_tag(pIn, uiInLen, pOut, puiOutSize, uiType == 4);
    default:
        return SDR_NOTSUPPORT;
    }
}
