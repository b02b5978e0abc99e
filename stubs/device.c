/* Stand-in for the device's library MelsaTor: the device, its sessions, the access rights and the
 * internal keys (index 1..64, made on first use and kept while the library is loaded). */
#include <stdio.h>
#include <stdlib.h>
#include <openssl/rand.h>
#include "melsator.h"

typedef struct {
    RSA *rsa[2];
    EC_KEY *sm2[2];
    EC_KEY *ecdsa;
    unsigned char kek[32];
    unsigned char msk[32];
    int kek_made, msk_made;
} IKEY;

static IKEY ikeys[KEY_MAX + 1];
DEVICE *g_device;

static int in_range(unsigned int index)
{
    return index >= 1 && index <= KEY_MAX;
}

RSA *ikey_rsa(unsigned int index, int enc)
{
    if (!in_range(index))
        return NULL;
    if (ikeys[index].rsa[enc] == NULL) {
        BIGNUM *e = BN_new();
        RSA *rsa = RSA_new();
        BN_set_word(e, RSA_F4);
        RSA_generate_key_ex(rsa, 2048, e, NULL);
        BN_free(e);
        ikeys[index].rsa[enc] = rsa;
    }
    return ikeys[index].rsa[enc];
}

static EC_KEY *new_ec_key(int nid)
{
    EC_KEY *key = EC_KEY_new_by_curve_name(nid);
    if (key != NULL && !EC_KEY_generate_key(key)) {
        EC_KEY_free(key);
        key = NULL;
    }
    return key;
}

EC_KEY *ikey_sm2(unsigned int index, int enc)
{
    if (!in_range(index))
        return NULL;
    if (ikeys[index].sm2[enc] == NULL)
        ikeys[index].sm2[enc] = new_ec_key(NID_sm2);
    return ikeys[index].sm2[enc];
}

void ikey_set_sm2(unsigned int index, EC_KEY *key)
{
    EC_KEY_free(ikeys[index].sm2[1]);
    ikeys[index].sm2[1] = key;
}

EC_KEY *ikey_ecdsa(unsigned int index)
{
    if (!in_range(index))
        return NULL;
    if (ikeys[index].ecdsa == NULL)
        ikeys[index].ecdsa = new_ec_key(NID_X9_62_prime256v1);
    return ikeys[index].ecdsa;
}

const unsigned char *ikey_kek(unsigned int index)
{
    if (!in_range(index))
        return NULL;
    if (!ikeys[index].kek_made)
        ikeys[index].kek_made = RAND_bytes(ikeys[index].kek, 32);
    return ikeys[index].kek;
}

const unsigned char *ikey_msk(unsigned int index)
{
    if (!in_range(index))
        return NULL;
    if (!ikeys[index].msk_made)
        ikeys[index].msk_made = RAND_bytes(ikeys[index].msk, 32);
    return ikeys[index].msk;
}

int ikey_right(SESSION *s, unsigned int index)
{
    if (s == NULL)
        return SDR_INARGERR;
    if (!in_range(index))
        return SDR_KEYNOTEXIST;
    return s->right[index] ? SDR_OK : SDR_PRKRERR;
}

int new_key(const unsigned char *key, unsigned int len, void **handle)
{
    KEYHANDLE *k;
    if (key == NULL || handle == NULL || len > sizeof(k->key))
        return SDR_INARGERR;
    k = calloc(1, sizeof(KEYHANDLE));
    memcpy(k->key, key, len);
    k->len = len;
    *handle = k;
    return SDR_OK;
}

static void free_device(void)
{
    int i;
    if (g_device == NULL)
        return;
    for (i = 0; i <= KEY_MAX; i++)
        free(g_device->sm9user[i]);
    free(g_device);
    g_device = NULL;
}

static int open_device(void **phDevice, FILE *conf)
{
    char line[512];
    int n;
    free_device();
    g_device = calloc(1, sizeof(DEVICE));
    strcpy(g_device->password, "11111111");
    while (conf != NULL && fgets(line, sizeof(line), conf) != NULL) {
        char *eq = strchr(line, '=');
        if (eq == NULL)
            continue;
        *eq++ = 0;
        eq[strcspn(eq, "\r\n")] = 0;
        if (strcmp(line, "password") == 0)
            snprintf(g_device->password, sizeof(g_device->password), "%s", eq);
        else if (sscanf(line, "sm9.user.%d", &n) == 1 && n >= 1 && n <= KEY_MAX)
            g_device->sm9user[n] = strdup(eq);
    }
    *phDevice = g_device;
    return SDR_OK;
}

int SDF_OpenDevice(void **phDeviceHandle)
{
    if (phDeviceHandle == NULL)
        return SDR_INARGERR;
    return open_device(phDeviceHandle, NULL);
}

int SDF_OpenDevice_WithConfFile(void **phDeviceHandle, unsigned char *pConfigs, unsigned int uiCfgLength)
{
    char path[4096];
    FILE *conf;
    int rv;
    if (phDeviceHandle == NULL || pConfigs == NULL || uiCfgLength >= sizeof(path))
        return SDR_INARGERR;
    memcpy(path, pConfigs, uiCfgLength);
    path[uiCfgLength] = 0;
    conf = fopen(path, "r");
    if (conf == NULL)
        return SDR_OPENDEVICE;
    rv = open_device(phDeviceHandle, conf);
    fclose(conf);
    return rv;
}

int SDF_CloseDevice(void *hDeviceHandle)
{
    if (hDeviceHandle == NULL || hDeviceHandle != g_device)
        return SDR_INARGERR;
    free_device();
    return SDR_OK;
}

int SDF_OpenSession(void *hDeviceHandle, void **phSessionHandle)
{
    if (hDeviceHandle == NULL || phSessionHandle == NULL)
        return SDR_INARGERR;
    if (hDeviceHandle != g_device)
        return SDR_OPENSESSION;
    *phSessionHandle = calloc(1, sizeof(SESSION));
    return SDR_OK;
}

int SDF_CloseSession(void *hSessionHandle)
{
    SESSION *s = hSessionHandle;
    if (s == NULL)
        return SDR_INARGERR;
    EVP_MD_CTX_free(s->md);
    EVP_MAC_CTX_free(s->mac);
    EVP_CIPHER_CTX_free(s->cipher);
    free(s);
    return SDR_OK;
}

int SDF_GetDeviceInfo(void *hSessionHandle, DEVICEINFO *pdi)
{
    if (hSessionHandle == NULL || pdi == NULL)
        return SDR_INARGERR;
    memset(pdi, 0, sizeof(*pdi));
    strcpy((char *)pdi->issuerName, "MelsaTor stand-in");
    strcpy((char *)pdi->deviceName, "SDF stand-in");
    strcpy((char *)pdi->deviceSerial, "0000000000000001");
    pdi->deviceVersion = 1;
    pdi->standardVersion = 1;
    pdi->asymAlgAbility[0] = SGD_RSA | 0x100 | 0x400 | 0x00020200 | 0x00020400 | 0x00020800;
    pdi->asymAlgAbility[1] = 4096;
    pdi->symAlgAbility = 0x400 | 0x8000 | 0x10000 | 0x20000 | 0x4000 | 0x1000 | 0x800;
    pdi->hashAlgAbility = 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x80;
    pdi->bufferSize = 4096;
    return SDR_OK;
}

int SDF_GenerateRandom(void *hSessionHandle, unsigned int uiLength, unsigned char *pucRandom)
{
    if (hSessionHandle == NULL || pucRandom == NULL || uiLength == 0)
        return SDR_INARGERR;
    return RAND_bytes(pucRandom, uiLength) == 1 ? SDR_OK : SDR_RANDERR;
}

int SDF_GetPrivateKeyAccessRight(void *hSessionHandle, unsigned int uiKeyIndex, unsigned char *pucPassword, unsigned int uiPwdLength)
{
    SESSION *s = hSessionHandle;
    if (s == NULL || pucPassword == NULL || g_device == NULL)
        return SDR_INARGERR;
    if (!in_range(uiKeyIndex))
        return SDR_KEYNOTEXIST;
    if (uiPwdLength != strlen(g_device->password) || memcmp(pucPassword, g_device->password, uiPwdLength) != 0)
        return SDR_PARDENY;
    s->right[uiKeyIndex] = 1;
    return SDR_OK;
}

int SDF_ReleasePrivateKeyAccessRight(void *hSessionHandle, unsigned int uiKeyIndex)
{
    SESSION *s = hSessionHandle;
    if (s == NULL)
        return SDR_INARGERR;
    if (!in_range(uiKeyIndex))
        return SDR_KEYNOTEXIST;
    s->right[uiKeyIndex] = 0;
    return SDR_OK;
}

int SDF_DestroyKey(void *hSessionHandle, void *hKeyHandle)
{
    if (hSessionHandle == NULL || hKeyHandle == NULL)
        return SDR_INARGERR;
    free(hKeyHandle);
    return SDR_OK;
}
