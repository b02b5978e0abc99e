/* Stand-in for the device's library MelsaTor (GM/T 0018 SDF calls and GM/T 0020 SOF calls):
 * the declarations its files share. It computes with OpenSSL; it is not the device's code. */
#ifndef MELSATOR_H
#define MELSATOR_H

#include <stdint.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>

#define SDR_OK 0
#define SDR_BASE 0x01000000
#define SDR_NOTSUPPORT (SDR_BASE + 0x02)
#define SDR_OPENDEVICE (SDR_BASE + 0x05)
#define SDR_OPENSESSION (SDR_BASE + 0x06)
#define SDR_PARDENY (SDR_BASE + 0x07)
#define SDR_KEYNOTEXIST (SDR_BASE + 0x08)
#define SDR_ALGNOTSUPPORT (SDR_BASE + 0x09)
#define SDR_ALGMODNOTSUPPORT (SDR_BASE + 0x0A)
#define SDR_PKOPERR (SDR_BASE + 0x0B)
#define SDR_SKOPERR (SDR_BASE + 0x0C)
#define SDR_SIGNERR (SDR_BASE + 0x0D)
#define SDR_VERIFYERR (SDR_BASE + 0x0E)
#define SDR_SYMOPERR (SDR_BASE + 0x0F)
#define SDR_STEPERR (SDR_BASE + 0x10)
#define SDR_FILESIZEERR (SDR_BASE + 0x11)
#define SDR_FILENOEXIST (SDR_BASE + 0x12)
#define SDR_FILEOFSERR (SDR_BASE + 0x13)
#define SDR_KEYTYPEERR (SDR_BASE + 0x14)
#define SDR_KEYERR (SDR_BASE + 0x15)
#define SDR_ENCDATAERR (SDR_BASE + 0x16)
#define SDR_RANDERR (SDR_BASE + 0x17)
#define SDR_PRKRERR (SDR_BASE + 0x18)
#define SDR_MACERR (SDR_BASE + 0x19)
#define SDR_FILEEXSITS (SDR_BASE + 0x1A)
#define SDR_FILEWERR (SDR_BASE + 0x1B)
#define SDR_NOBUFFER (SDR_BASE + 0x1C)
#define SDR_INARGERR (SDR_BASE + 0x1D)
#define SDR_OUTARGERR (SDR_BASE + 0x1E)

#define SGD_SM3 0x01
#define SGD_SM2 0x00020100
#define SGD_RSA 0x00010000

typedef struct {
    unsigned char issuerName[40];
    unsigned char deviceName[16];
    unsigned char deviceSerial[16];
    unsigned int deviceVersion;
    unsigned int standardVersion;
    unsigned int asymAlgAbility[2];
    unsigned int symAlgAbility;
    unsigned int hashAlgAbility;
    unsigned int bufferSize;
} DEVICEINFO;

typedef struct {
    unsigned int bits;
    unsigned char m[1024];
    unsigned char e[1024];
} RSArefPublicKey;

typedef struct {
    unsigned int bits;
    unsigned char m[1024];
    unsigned char e[1024];
    unsigned char d[1024];
    unsigned char prime[1024];
    unsigned char pexp[1024];
    unsigned char coef[512];
} RSArefPrivateKey;

typedef struct {
    unsigned int bits;
    unsigned char x[64];
    unsigned char y[64];
} ECCrefPublicKey;

typedef struct {
    unsigned int bits;
    unsigned char K[64];
} ECCrefPrivateKey;

typedef struct {
    unsigned char x[64];
    unsigned char y[64];
    unsigned char M[32];
    unsigned int L;
    unsigned char C[4196];
} ECCCipher;

typedef struct {
    unsigned char r[64];
    unsigned char s[64];
} ECCSignature;

/* The device: its password and the identities of its SM9 user keys. */
#define KEY_MAX 64
typedef struct {
    char password[128];
    char *sm9user[KEY_MAX + 1];
} DEVICE;
extern DEVICE *g_device;

/* A session: the running hash, HMAC and stream-cipher states and its access rights. */
typedef struct {
    EVP_MD_CTX *md;
    EVP_MAC_CTX *mac;
    EVP_CIPHER_CTX *cipher;
    unsigned char right[KEY_MAX + 1];
} SESSION;

/* What a key handle points at. */
typedef struct {
    unsigned int len;
    unsigned char key[64];
} KEYHANDLE;

/* device.c: the internal keys, made on first use, and the rights to them */
RSA *ikey_rsa(unsigned int index, int enc);
EC_KEY *ikey_sm2(unsigned int index, int enc);
void ikey_set_sm2(unsigned int index, EC_KEY *key);
EC_KEY *ikey_ecdsa(unsigned int index);
const unsigned char *ikey_kek(unsigned int index);
const unsigned char *ikey_msk(unsigned int index);
int ikey_right(SESSION *s, unsigned int index);
int new_key(const unsigned char *key, unsigned int len, void **handle);

/* hash.c: digests, Z of GM/T 0003.2 and HMAC */
const EVP_MD *md_of(unsigned int alg);
void sm3(const unsigned char *data, size_t len, unsigned char out[32]);
int sm2_z(const ECCrefPublicKey *pub, const unsigned char *id, unsigned int idlen, unsigned char z[32]);
int hmac(const EVP_MD *md, const unsigned char *key, size_t keylen, const unsigned char *data, size_t len,
         unsigned char *out, unsigned int *outlen);

/* sym.c: the symmetric ciphers by Sgd id; enc 1 encrypts, pad 1 adds PKCS#7 padding in ECB and CBC */
int sym_crypt(const unsigned char *key, unsigned int keylen, unsigned int alg, const unsigned char *iv,
              const unsigned char *in, unsigned int inlen, unsigned char *out, unsigned int *outlen, int enc, int pad);

/* rsa.c: an RSA key from the RSAref struct */
RSA *rsa_of(const RSArefPublicKey *pub);

/* sm2.c: SM2 over the curve's group; points and numbers in the ECCref fields */
const EC_GROUP *sm2_group(void);
EC_POINT *point_of(const ECCrefPublicKey *pub);
void pub_of(const EC_POINT *point, ECCrefPublicKey *pub);
void point_xy(const EC_POINT *point, unsigned char xy[64]);
EC_POINT *c1_of(const ECCCipher *cipher);
void sm2_kdf(const unsigned char *z, size_t zlen, unsigned char *out, size_t len);
int sm2_encrypt(const EC_POINT *pub, const unsigned char *in, unsigned int len, ECCCipher *cipher);
int sm2_finish(const EC_POINT *shared, const ECCCipher *cipher, unsigned char *out, unsigned int *outlen);
int sm2_sign(const BIGNUM *d, const unsigned char *e, unsigned int elen, ECCSignature *sig);
int sm2_verify(const EC_POINT *pub, const unsigned char *e, unsigned int elen, const ECCSignature *sig);

/* p7.c: certificates and keys given as DER or PEM */
#include <openssl/x509.h>
X509 *cert_of(const unsigned char *buf, unsigned int len);
EVP_PKEY *pkey_of(const unsigned char *buf, unsigned int len, const char *password);
int der_out(int len, unsigned char **der, unsigned char *out, unsigned int *outlen);

/* sof.c: the signature server (GM/T 0020 SOF calls); its own status codes */
#define SOR_BASE 0x0B000000
#define SOR_PARAMERR (SOR_BASE + 0x01)
#define SOR_FILEERR (SOR_BASE + 0x02)
#define SOR_NOTSUPPORT (SOR_BASE + 0x03)
#define SOR_CERTERR (SOR_BASE + 0x04)
#define SOR_NOTFOUND (SOR_BASE + 0x05)
#define SOR_SIGNERR (SOR_BASE + 0x06)
#define SOR_VERIFYERR (SOR_BASE + 0x07)
#define SOR_ENCERR (SOR_BASE + 0x08)
#define SOR_DECERR (SOR_BASE + 0x09)
#define SOR_XMLERR (SOR_BASE + 0x0A)
#define SOR_TSERR (SOR_BASE + 0x0B)

typedef struct {
    char dir[1024];
    X509 *sign_cert, *enc_cert, *tsa_cert;
    EVP_PKEY *sign_key, *tsa_key;
    unsigned int sign_method, enc_method;
    long serial;
} SERVER;

int sof_status(int code);
int sof_put(const void *data, int len, unsigned char *out, unsigned int *outlen);
X509_STORE *trust_store(void);
const EVP_MD *sign_md(const SERVER *server);

#endif
