/* Stand-in for the device's library MelsaTor: symmetric keys and ciphers (SM4, AES, DES, 2DES,
 * 3DES in ECB, CBC, CFB, OFB and CTR), key-encryption keys and the per-session cipher stream. */
#include <stdlib.h>
#include <openssl/rand.h>
#include "melsator.h"

#define SGD_CBC 0x02
#define SGD_MAC 0x10
#define SGD_SM1 0x100

typedef const EVP_CIPHER *(*CIPHER_FN)(void);

typedef struct {
    unsigned int base;
    unsigned int keylen;
    CIPHER_FN modes[5]; /* ECB, CBC, CFB, OFB, CTR */
} SYMALG;

/* The DES family runs as three-key EDE with the key spread over its three parts. */
static const SYMALG symalgs[] = {
    {0x400, 16, {EVP_sm4_ecb, EVP_sm4_cbc, EVP_sm4_cfb128, EVP_sm4_ofb, EVP_sm4_ctr}},
    {0x8000, 16, {EVP_aes_128_ecb, EVP_aes_128_cbc, EVP_aes_128_cfb128, EVP_aes_128_ofb, EVP_aes_128_ctr}},
    {0x10000, 24, {EVP_aes_192_ecb, EVP_aes_192_cbc, EVP_aes_192_cfb128, EVP_aes_192_ofb, EVP_aes_192_ctr}},
    {0x20000, 32, {EVP_aes_256_ecb, EVP_aes_256_cbc, EVP_aes_256_cfb128, EVP_aes_256_ofb, EVP_aes_256_ctr}},
    {0x4000, 8, {EVP_des_ede3_ecb, EVP_des_ede3_cbc, EVP_des_ede3_cfb64, EVP_des_ede3_ofb, NULL}},
    {0x1000, 16, {EVP_des_ede3_ecb, EVP_des_ede3_cbc, EVP_des_ede3_cfb64, EVP_des_ede3_ofb, NULL}},
    {0x800, 24, {EVP_des_ede3_ecb, EVP_des_ede3_cbc, EVP_des_ede3_cfb64, EVP_des_ede3_ofb, NULL}},
};

static int mode_index(unsigned int mode)
{
    switch (mode) {
    case 0x01: return 0;
    case 0x02: return 1;
    case 0x04: return 2;
    case 0x08: return 3;
    case 0x20: return 4;
    default: return -1;
    }
}

/* Sets ctx up for alg with key; *by_hand is set where CTR runs here over ECB (the DES family). */
static int sym_init(EVP_CIPHER_CTX *ctx, const unsigned char *key, unsigned int keylen, unsigned int alg,
                    const unsigned char *iv, int enc, int pad, int *by_hand)
{
    unsigned char k[32];
    const SYMALG *a = NULL;
    int i, m = mode_index(alg & 0xff);
    if ((alg & ~0xffu) == SGD_SM1)
        return SDR_ALGNOTSUPPORT;
    for (i = 0; i < (int)(sizeof(symalgs) / sizeof(symalgs[0])); i++)
        if (symalgs[i].base == (alg & ~0xffu))
            a = &symalgs[i];
    if (a == NULL)
        return SDR_ALGNOTSUPPORT;
    if (m < 0)
        return SDR_ALGMODNOTSUPPORT;
    if (key == NULL || keylen < a->keylen)
        return SDR_KEYERR;
    if (iv == NULL && m > 0)
        return SDR_INARGERR;
    memcpy(k, key, a->keylen);
    if (a->keylen < 24 && a->base != 0x400 && a->base != 0x8000) {
        memcpy(k + 8, key + (a->keylen == 16 ? 8 : 0), 8);
        memcpy(k + 16, key, 8);
    }
    *by_hand = a->modes[m] == NULL;
    if (*by_hand)
        return EVP_CipherInit_ex(ctx, a->modes[0](), NULL, k, NULL, 1) && EVP_CIPHER_CTX_set_padding(ctx, 0)
               ? SDR_OK : SDR_SYMOPERR;
    if (!EVP_CipherInit_ex(ctx, a->modes[m](), NULL, k, iv, enc))
        return SDR_SYMOPERR;
    EVP_CIPHER_CTX_set_padding(ctx, pad);
    return SDR_OK;
}

static void ctr_by_hand(EVP_CIPHER_CTX *ctx, const unsigned char *iv, const unsigned char *in, unsigned int len,
                        unsigned char *out)
{
    unsigned char ctr[8], stream[8];
    unsigned int i, j;
    int n;
    memcpy(ctr, iv, 8);
    for (i = 0; i < len; i += 8) {
        EVP_EncryptUpdate(ctx, stream, &n, ctr, 8);
        for (j = 0; j < 8 && i + j < len; j++)
            out[i + j] = in[i + j] ^ stream[j];
        for (n = 7; n >= 0 && ++ctr[n] == 0; n--)
            ;
    }
}

int sym_crypt(const unsigned char *key, unsigned int keylen, unsigned int alg, const unsigned char *iv,
              const unsigned char *in, unsigned int inlen, unsigned char *out, unsigned int *outlen, int enc, int pad)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int by_hand = 0, n1 = 0, n2 = 0, block;
    int rv = in == NULL || out == NULL || outlen == NULL ? SDR_INARGERR
             : sym_init(ctx, key, keylen, alg, iv, enc, pad, &by_hand);
    block = rv == SDR_OK ? EVP_CIPHER_CTX_get_block_size(ctx) : 0;
    if (rv == SDR_OK && !by_hand && block > 1 && (!pad || !enc) && inlen % block != 0)
        rv = SDR_INARGERR;
    if (rv == SDR_OK && by_hand)
        ctr_by_hand(ctx, iv, in, inlen, out), n1 = inlen;
    else if (rv == SDR_OK && !(EVP_CipherUpdate(ctx, out, &n1, in, inlen) && EVP_CipherFinal_ex(ctx, out + n1, &n2)))
        rv = SDR_SYMOPERR;
    if (rv == SDR_OK)
        *outlen = n1 + n2;
    EVP_CIPHER_CTX_free(ctx);
    return rv;
}

static KEYHANDLE *key_of(void *hSessionHandle, void *hKeyHandle)
{
    return hSessionHandle == NULL ? NULL : hKeyHandle;
}

static int crypt_handle(void *hSessionHandle, void *hKeyHandle, unsigned int uiAlgID, unsigned char *pucIV,
                        unsigned char *in, unsigned int inlen, unsigned char *out, unsigned int *outlen, int enc, int pad)
{
    KEYHANDLE *k = key_of(hSessionHandle, hKeyHandle);
    if (k == NULL)
        return SDR_INARGERR;
    return sym_crypt(k->key, k->len, uiAlgID, pucIV, in, inlen, out, outlen, enc, pad);
}

static int crypt_kek(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKEKIndex, unsigned char *pucIV,
                     unsigned char *in, unsigned int inlen, unsigned char *out, unsigned int *outlen, int enc, int pad)
{
    const unsigned char *kek = ikey_kek(uiKEKIndex);
    if (hSessionHandle == NULL)
        return SDR_INARGERR;
    if (kek == NULL)
        return SDR_KEYNOTEXIST;
    return sym_crypt(kek, 32, uiAlgID, pucIV, in, inlen, out, outlen, enc, pad);
}

int SDF_ImportKey(void *hSessionHandle, unsigned char *pucKey, unsigned int uiKeyLength, void **phKeyHandle)
{
    if (hSessionHandle == NULL)
        return SDR_INARGERR;
    return new_key(pucKey, uiKeyLength, phKeyHandle);
}

int SDF_GenerateKeyWithKEK(void *hSessionHandle, unsigned int uiKeyBits, unsigned int uiAlgID, unsigned int uiKEKIndex,
                           unsigned char *pucKey, unsigned int *puiKeyLength, void **phKeyHandle)
{
    unsigned char key[64], iv[32] = {0};
    int rv;
    if (uiKeyBits == 0 || uiKeyBits > 512 || uiKeyBits % 8 != 0)
        return SDR_INARGERR;
    RAND_bytes(key, uiKeyBits / 8);
    rv = crypt_kek(hSessionHandle, uiAlgID, uiKEKIndex, iv, key, uiKeyBits / 8, pucKey, puiKeyLength, 1, 0);
    if (rv == SDR_OK)
        rv = new_key(key, uiKeyBits / 8, phKeyHandle);
    return rv;
}

int SDF_ImportKeyWithKEK(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKEKIndex, unsigned char *pucKey,
                         unsigned int uiKeyLength, void **phKeyHandle)
{
    unsigned char key[64 + 32], iv[32] = {0};
    unsigned int len;
    int rv;
    if (uiKeyLength > 64)
        return SDR_INARGERR;
    rv = crypt_kek(hSessionHandle, uiAlgID, uiKEKIndex, iv, pucKey, uiKeyLength, key, &len, 0, 0);
    if (rv == SDR_OK)
        rv = new_key(key, len, phKeyHandle);
    return rv;
}

int SDF_KEK_To_SessionKey(void *hSessionHandle, unsigned int uiKEKIndex, void **phKeyHandle)
{
    const unsigned char *kek = ikey_kek(uiKEKIndex);
    if (hSessionHandle == NULL)
        return SDR_INARGERR;
    if (kek == NULL)
        return SDR_KEYNOTEXIST;
    return new_key(kek, 32, phKeyHandle);
}

int SDF_Encrypt(void *hSessionHandle, void *hKeyHandle, unsigned int uiAlgID, unsigned char *pucIV, unsigned char *pucData,
                unsigned int uiDataLength, unsigned char *pucEncData, unsigned int *puiEncDataLength)
{
    return crypt_handle(hSessionHandle, hKeyHandle, uiAlgID, pucIV, pucData, uiDataLength, pucEncData, puiEncDataLength, 1, 0);
}

int SDF_Decrypt(void *hSessionHandle, void *hKeyHandle, unsigned int uiAlgID, unsigned char *pucIV, unsigned char *pucEncData,
                unsigned int uiEncDataLength, unsigned char *pucData, unsigned int *puiDataLength)
{
    return crypt_handle(hSessionHandle, hKeyHandle, uiAlgID, pucIV, pucEncData, uiEncDataLength, pucData, puiDataLength, 0, 0);
}

int SDF_Encrypt_Ex(void *hSessionHandle, void *hKeyHandle, unsigned int uiAlgID, unsigned char *pucIV, unsigned char *pucData,
                   unsigned int uiDataLength, unsigned char *pucEncData, unsigned int *puiEncDataLength)
{
    return crypt_handle(hSessionHandle, hKeyHandle, uiAlgID, pucIV, pucData, uiDataLength, pucEncData, puiEncDataLength, 1, 1);
}

int SDF_Decrypt_Ex(void *hSessionHandle, void *hKeyHandle, unsigned int uiAlgID, unsigned char *pucIV, unsigned char *pucEncData,
                   unsigned int uiEncDataLength, unsigned char *pucData, unsigned int *puiDataLength)
{
    return crypt_handle(hSessionHandle, hKeyHandle, uiAlgID, pucIV, pucEncData, uiEncDataLength, pucData, puiDataLength, 0, 1);
}

int SDF_CalculateMAC(void *hSessionHandle, void *hKeyHandle, unsigned int uiAlgID, unsigned char *pucIV, unsigned char *pucData,
                     unsigned int uiDataLength, unsigned char *pucMAC, unsigned int *puiMACLength)
{
    unsigned char *buf;
    unsigned int len = 0, block;
    int rv;
    if (pucData == NULL || pucMAC == NULL || puiMACLength == NULL)
        return SDR_INARGERR;
    buf = malloc(uiDataLength + 32);
    rv = crypt_handle(hSessionHandle, hKeyHandle, (uiAlgID & ~0xffu) | SGD_CBC, pucIV, pucData, uiDataLength, buf, &len, 1, 0);
    block = (uiAlgID & ~0xffu) >= 0x800 && (uiAlgID & ~0xffu) <= 0x4000 ? 8 : 16;
    if (rv == SDR_OK && len < block)
        rv = SDR_INARGERR;
    if (rv == SDR_OK) {
        memcpy(pucMAC, buf + len - block, block);
        *puiMACLength = block;
    }
    free(buf);
    return rv;
}

int SDF_Encrypt_KEK(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKEKIndex, unsigned char *pucIV, unsigned char *pucData,
                    unsigned int uiDataLength, unsigned char *pucEncData, unsigned int *puiEncDataLength)
{
    return crypt_kek(hSessionHandle, uiAlgID, uiKEKIndex, pucIV, pucData, uiDataLength, pucEncData, puiEncDataLength, 1, 1);
}

int SDF_Decrypt_KEK(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKEKIndex, unsigned char *pucIV, unsigned char *pucEncData,
                    unsigned int uiEncDataLength, unsigned char *pucData, unsigned int *puiDataLength)
{
    return crypt_kek(hSessionHandle, uiAlgID, uiKEKIndex, pucIV, pucEncData, uiEncDataLength, pucData, puiDataLength, 0, 1);
}

int SDF_Encrypt_KEK_NoPad(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKEKIndex, unsigned char *pucIV, unsigned char *pucData,
                          unsigned int uiDataLength, unsigned char *pucEncData, unsigned int *puiEncDataLength)
{
    return crypt_kek(hSessionHandle, uiAlgID, uiKEKIndex, pucIV, pucData, uiDataLength, pucEncData, puiEncDataLength, 1, 0);
}

int SDF_Decrypt_KEK_NoPad(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiKEKIndex, unsigned char *pucIV, unsigned char *pucEncData,
                          unsigned int uiEncDataLength, unsigned char *pucData, unsigned int *puiDataLength)
{
    return crypt_kek(hSessionHandle, uiAlgID, uiKEKIndex, pucIV, pucEncData, uiEncDataLength, pucData, puiDataLength, 0, 0);
}

static int stream_init(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiPad, unsigned char *pucIV, void *hKeyHandle, int enc)
{
    SESSION *s = hSessionHandle;
    KEYHANDLE *k = key_of(hSessionHandle, hKeyHandle);
    int by_hand = 0, rv;
    if (k == NULL)
        return SDR_INARGERR;
    EVP_CIPHER_CTX_free(s->cipher);
    s->cipher = EVP_CIPHER_CTX_new();
    rv = sym_init(s->cipher, k->key, k->len, uiAlgID, pucIV, enc, uiPad == 1, &by_hand);
    if (rv == SDR_OK && by_hand)
        rv = SDR_ALGMODNOTSUPPORT;
    if (rv != SDR_OK) {
        EVP_CIPHER_CTX_free(s->cipher);
        s->cipher = NULL;
    }
    return rv;
}

static int stream_update(void *hSessionHandle, unsigned char *in, unsigned int inlen, unsigned char *out, unsigned int *outlen)
{
    SESSION *s = hSessionHandle;
    int n = 0;
    if (s == NULL || in == NULL || out == NULL || outlen == NULL)
        return SDR_INARGERR;
    if (s->cipher == NULL)
        return SDR_STEPERR;
    if (!EVP_CipherUpdate(s->cipher, out, &n, in, inlen))
        return SDR_SYMOPERR;
    *outlen = n;
    return SDR_OK;
}

static int stream_final(void *hSessionHandle, unsigned char *out, unsigned int *outlen)
{
    SESSION *s = hSessionHandle;
    int n = 0, ok;
    if (s == NULL || out == NULL || outlen == NULL)
        return SDR_INARGERR;
    if (s->cipher == NULL)
        return SDR_STEPERR;
    ok = EVP_CipherFinal_ex(s->cipher, out, &n);
    EVP_CIPHER_CTX_free(s->cipher);
    s->cipher = NULL;
    *outlen = n;
    return ok ? SDR_OK : SDR_SYMOPERR;
}

int SDF_EncryptInit(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiPad, unsigned char *pucIV, void *hKeyHandle)
{
    return stream_init(hSessionHandle, uiAlgID, uiPad, pucIV, hKeyHandle, 1);
}

int SDF_EncryptUpdate(void *hSessionHandle, unsigned char *pucData, unsigned int uiDataLength, unsigned char *pucEncData,
                      unsigned int *puiEncDataLength)
{
    return stream_update(hSessionHandle, pucData, uiDataLength, pucEncData, puiEncDataLength);
}

int SDF_EncryptFinal(void *hSessionHandle, unsigned char *pucEncData, unsigned int *puiEncDataLength)
{
    return stream_final(hSessionHandle, pucEncData, puiEncDataLength);
}

int SDF_DecryptInit(void *hSessionHandle, unsigned int uiAlgID, unsigned int uiPad, unsigned char *pucIV, void *hKeyHandle)
{
    return stream_init(hSessionHandle, uiAlgID, uiPad, pucIV, hKeyHandle, 0);
}

int SDF_DecryptUpdate(void *hSessionHandle, unsigned char *pucEncData, unsigned int uiEncDataLength, unsigned char *pucData,
                      unsigned int *puiDataLength)
{
    return stream_update(hSessionHandle, pucEncData, uiEncDataLength, pucData, puiDataLength);
}

int SDF_DecryptFinal(void *hSessionHandle, unsigned char *pucData, unsigned int *puiDataLength)
{
    return stream_final(hSessionHandle, pucData, puiDataLength);
}
