/* Stand-in for the signature server's library MelsaTor (GM/T 0020 SOF calls), part 3: enveloped XML
 * signatures through xmlsec, and time stamps through OpenSSL's TS functions. */
#include <ctype.h>
#include <openssl/ts.h>
#include <libxml/tree.h>
#include <xmlsec/xmlsec.h>
#include <xmlsec/xmltree.h>
#include <xmlsec/xmldsig.h>
#include <xmlsec/templates.h>
#include <xmlsec/crypto.h>
#include "melsator.h"

static int xml_init(void)
{
    static int done;
    if (!done) {
        xmlInitParser();
        done = xmlSecInit() == 0 && xmlSecCryptoAppInit(NULL) == 0 && xmlSecCryptoInit() == 0;
    }
    return done;
}

static xmlDocPtr parse(const unsigned char *xml, unsigned int len)
{
    return xml == NULL || !xml_init() ? NULL : xmlReadMemory((const char *)xml, len, NULL, NULL, 0);
}

static xmlNodePtr signature_of(xmlDocPtr doc)
{
    return doc == NULL ? NULL : xmlSecFindNode(xmlDocGetRootElement(doc), xmlSecNodeSignature, xmlSecDSigNs);
}

static int put_doc(xmlDocPtr doc, unsigned char *out, unsigned int *outlen)
{
    xmlChar *text = NULL;
    int n = 0, rv;
    xmlDocDumpMemory(doc, &text, &n);
    rv = sof_put(text, n, out, outlen);
    xmlFree(text);
    return rv;
}

/* The server's signing key and certificate as an xmlsec key. */
static xmlSecKeyPtr signing_key(const SERVER *s)
{
    unsigned char *der = NULL;
    int n = i2d_PrivateKey(s->sign_key, &der);
    xmlSecKeyPtr key = xmlSecCryptoAppKeyLoadMemory(der, n, xmlSecKeyDataFormatDer, NULL, NULL, NULL);
    OPENSSL_free(der);
    der = NULL;
    n = i2d_X509(s->sign_cert, &der);
    if (key != NULL && xmlSecCryptoAppKeyCertLoadMemory(key, der, n, xmlSecKeyDataFormatCertDer) < 0) {
        xmlSecKeyDestroy(key);
        key = NULL;
    }
    OPENSSL_free(der);
    return key;
}

int SOF_SignDataXML(void *sessionHandle, unsigned char *pszXML, unsigned int nXMLLen, unsigned char *pSignedXML, unsigned int *pnSignedXMLLen)
{
    SERVER *s = sessionHandle;
    xmlDocPtr doc = parse(pszXML, nXMLLen);
    xmlNodePtr sig = NULL, ref;
    xmlSecDSigCtxPtr ctx = NULL;
    int rv = SOR_XMLERR;
    if (s != NULL && doc != NULL && xmlDocGetRootElement(doc) != NULL) {
        sig = xmlSecTmplSignatureCreate(doc, xmlSecTransformExclC14NId,
                                        sign_md(s) == EVP_sha1() ? xmlSecTransformRsaSha1Id : xmlSecTransformRsaSha256Id, NULL);
        xmlAddChild(xmlDocGetRootElement(doc), sig);
        ref = xmlSecTmplSignatureAddReference(sig, xmlSecTransformSha256Id, NULL, BAD_CAST "", NULL);
        xmlSecTmplReferenceAddTransform(ref, xmlSecTransformEnvelopedId);
        xmlSecTmplKeyInfoAddX509Data(xmlSecTmplSignatureEnsureKeyInfo(sig, NULL));
        ctx = xmlSecDSigCtxCreate(NULL);
        ctx->signKey = signing_key(s);
        if (ctx->signKey != NULL && xmlSecDSigCtxSign(ctx, sig) == 0)
            rv = put_doc(doc, pSignedXML, pnSignedXMLLen);
    }
    if (ctx != NULL)
        xmlSecDSigCtxDestroy(ctx);
    xmlFreeDoc(doc);
    return sof_status(rv);
}

int SOF_VerifySignedDataXML(void *sessionHandle, unsigned char *pSignedXML, unsigned int nSignedXMLLen)
{
    xmlDocPtr doc = parse(pSignedXML, nSignedXMLLen);
    xmlNodePtr sig = signature_of(doc);
    xmlSecKeysMngrPtr mngr = NULL;
    xmlSecDSigCtxPtr ctx = NULL;
    X509_STORE *store = trust_store();
    STACK_OF(X509_OBJECT) *roots = X509_STORE_get0_objects(store);
    unsigned char *der;
    int i, n, rv = SOR_XMLERR;
    if (sessionHandle != NULL && sig != NULL) {
        mngr = xmlSecKeysMngrCreate();
        xmlSecCryptoAppDefaultKeysMngrInit(mngr);
        for (i = 0; i < sk_X509_OBJECT_num(roots); i++) {
            der = NULL;
            n = i2d_X509(X509_OBJECT_get0_X509(sk_X509_OBJECT_value(roots, i)), &der);
            xmlSecCryptoAppKeysMngrCertLoadMemory(mngr, der, n, xmlSecKeyDataFormatCertDer, xmlSecKeyDataTypeTrusted);
            OPENSSL_free(der);
        }
        ctx = xmlSecDSigCtxCreate(mngr);
        rv = xmlSecDSigCtxVerify(ctx, sig) == 0 && ctx->status == xmlSecDSigStatusSucceeded ? 0 : SOR_VERIFYERR;
    }
    if (ctx != NULL)
        xmlSecDSigCtxDestroy(ctx);
    if (mngr != NULL)
        xmlSecKeysMngrDestroy(mngr);
    X509_STORE_free(store);
    xmlFreeDoc(doc);
    return sof_status(rv);
}

static int put_node_text(xmlNodePtr sig, const xmlChar *name, int decode, unsigned char *out, unsigned int *outlen)
{
    xmlNodePtr node = xmlSecFindNode(sig, name, xmlSecDSigNs);
    xmlChar *text = node == NULL ? NULL : xmlNodeGetContent(node);
    unsigned char *der = NULL;
    int i, j, n, rv;
    if (text == NULL)
        return SOR_NOTFOUND;
    for (i = j = 0; text[i] != 0; i++)
        if (!isspace(text[i]))
            text[j++] = text[i];
    text[j] = 0;
    if (decode && (der = OPENSSL_malloc(j)) != NULL && (n = EVP_DecodeBlock(der, text, j)) > 0)
        rv = sof_put(der, n - (j > 1 && text[j - 1] == '=') - (j > 2 && text[j - 2] == '='), out, outlen);
    else
        rv = decode ? SOR_XMLERR : sof_put(text, j, out, outlen);
    OPENSSL_free(der);
    xmlFree(text);
    return rv;
}

int SOF_GetXMLSignatureInfo(void *sessionHandle, unsigned char *pSignedXML, unsigned int nSignedXMLLen, unsigned int nType,
                            unsigned char *pValue, unsigned int *pnValueLen)
{
    xmlDocPtr doc = parse(pSignedXML, nSignedXMLLen);
    xmlNodePtr sig = signature_of(doc), method;
    xmlChar *uri;
    int rv = sessionHandle == NULL || sig == NULL ? SOR_XMLERR : SOR_NOTSUPPORT;
    if (rv == SOR_NOTSUPPORT && nType == 1) {
        xmlUnlinkNode(sig);
        xmlFreeNode(sig);
        rv = put_doc(doc, pValue, pnValueLen);
    } else if (rv == SOR_NOTSUPPORT && nType >= 2 && nType <= 4) {
        rv = put_node_text(sig, nType == 2 ? xmlSecNodeDigestValue : nType == 3 ? xmlSecNodeSignatureValue : xmlSecNodeX509Certificate,
                           nType == 4, pValue, pnValueLen);
    } else if (rv == SOR_NOTSUPPORT && nType == 5 && (method = xmlSecFindNode(sig, xmlSecNodeSignatureMethod, xmlSecDSigNs)) != NULL) {
        uri = xmlGetProp(method, xmlSecAttrAlgorithm);
        rv = uri == NULL ? SOR_NOTFOUND : sof_put(uri, xmlStrlen(uri), pValue, pnValueLen);
        xmlFree(uri);
    }
    xmlFreeDoc(doc);
    return sof_status(rv);
}

int SOF_CreateTimeStampRequest(void *sessionHandle, unsigned char *pDigest, unsigned int nDigestLen, unsigned char *pRequest,
                               unsigned int *pnRequestLen)
{
    SERVER *s = sessionHandle;
    TS_REQ *req = TS_REQ_new();
    TS_MSG_IMPRINT *imprint = TS_MSG_IMPRINT_new();
    X509_ALGOR *alg = X509_ALGOR_new();
    ASN1_INTEGER *nonce = NULL;
    BIGNUM *bn = BN_new();
    unsigned char *der = NULL;
    int n, rv = SOR_PARAMERR;
    if (s != NULL && pDigest != NULL && (int)nDigestLen == EVP_MD_get_size(sign_md(s))) {
        X509_ALGOR_set_md(alg, sign_md(s));
        TS_MSG_IMPRINT_set_algo(imprint, alg);
        TS_MSG_IMPRINT_set_msg(imprint, pDigest, nDigestLen);
        TS_REQ_set_version(req, 1);
        TS_REQ_set_msg_imprint(req, imprint);
        BN_rand(bn, 64, BN_RAND_TOP_ANY, BN_RAND_BOTTOM_ANY);
        nonce = BN_to_ASN1_INTEGER(bn, NULL);
        TS_REQ_set_nonce(req, nonce);
        TS_REQ_set_cert_req(req, 1);
        n = i2d_TS_REQ(req, &der);
        rv = sof_put(der, n, pRequest, pnRequestLen);
    }
    OPENSSL_free(der);
    TS_REQ_free(req), TS_MSG_IMPRINT_free(imprint), X509_ALGOR_free(alg), ASN1_INTEGER_free(nonce), BN_free(bn);
    return sof_status(rv);
}

static ASN1_INTEGER *next_serial(TS_RESP_CTX *ctx, void *data)
{
    SERVER *s = data;
    ASN1_INTEGER *serial = ASN1_INTEGER_new();
    ASN1_INTEGER_set(serial, ++s->serial);
    return serial;
}

int SOF_CreateTimeStampResponse(void *sessionHandle, unsigned char *pRequest, unsigned int nRequestLen, unsigned char *pResponse,
                                unsigned int *pnResponseLen)
{
    SERVER *s = sessionHandle;
    TS_RESP_CTX *ctx = TS_RESP_CTX_new();
    ASN1_OBJECT *policy = OBJ_txt2obj("1.2.3.4.1", 1);
    BIO *in = pRequest == NULL ? NULL : BIO_new_mem_buf(pRequest, nRequestLen);
    TS_RESP *resp = NULL;
    unsigned char *der = NULL;
    int n, rv = SOR_PARAMERR;
    if (s != NULL && in != NULL && s->tsa_cert != NULL && s->tsa_key != NULL) {
        TS_RESP_CTX_set_signer_cert(ctx, s->tsa_cert);
        TS_RESP_CTX_set_signer_key(ctx, s->tsa_key);
        TS_RESP_CTX_set_signer_digest(ctx, EVP_sha256());
        TS_RESP_CTX_set_def_policy(ctx, policy);
        TS_RESP_CTX_add_md(ctx, EVP_sha256());
        TS_RESP_CTX_add_md(ctx, EVP_sha1());
        TS_RESP_CTX_add_md(ctx, EVP_sm3());
        TS_RESP_CTX_set_serial_cb(ctx, next_serial, s);
        resp = TS_RESP_create_response(ctx, in);
        rv = SOR_TSERR;
        if (resp != NULL && ASN1_INTEGER_get(TS_STATUS_INFO_get0_status(TS_RESP_get_status_info(resp))) == TS_STATUS_GRANTED)
            rv = (n = i2d_TS_RESP(resp, &der)) > 0 ? sof_put(der, n, pResponse, pnResponseLen) : SOR_TSERR;
    }
    OPENSSL_free(der);
    TS_RESP_free(resp), TS_RESP_CTX_free(ctx), ASN1_OBJECT_free(policy), BIO_free(in);
    return sof_status(rv);
}

static TS_RESP *response_of(const unsigned char *der, unsigned int len)
{
    const unsigned char *p = der;
    return der == NULL ? NULL : d2i_TS_RESP(NULL, &p, len);
}

int SOF_VerifyTimeStamp(void *sessionHandle, unsigned char *pResponse, unsigned int nResponseLen, unsigned char *pDigest,
                        unsigned int nDigestLen)
{
    SERVER *s = sessionHandle;
    TS_RESP *resp = response_of(pResponse, nResponseLen);
    TS_VERIFY_CTX *ctx = TS_VERIFY_CTX_new();
    X509_STORE *store;
    unsigned char *imprint;
    int rv = SOR_PARAMERR;
    if (s != NULL && resp != NULL && pDigest != NULL) {
        store = trust_store();
        if (s->tsa_cert != NULL)
            X509_STORE_add_cert(store, s->tsa_cert);
        X509_STORE_set_flags(store, X509_V_FLAG_PARTIAL_CHAIN);
        imprint = OPENSSL_memdup(pDigest, nDigestLen);
        TS_VERIFY_CTX_set_flags(ctx, TS_VFY_VERSION | TS_VFY_SIGNATURE | TS_VFY_IMPRINT);
        TS_VERIFY_CTX_set_store(ctx, store);
        TS_VERIFY_CTX_set_imprint(ctx, imprint, nDigestLen);
        rv = TS_RESP_verify_response(ctx, resp) == 1 ? 0 : SOR_VERIFYERR;
    }
    TS_VERIFY_CTX_free(ctx);
    TS_RESP_free(resp);
    return sof_status(rv);
}

int SOF_GetTimeStampInfo(void *sessionHandle, unsigned char *pResponse, unsigned int nResponseLen, unsigned int nType,
                         unsigned char *pValue, unsigned int *pnValueLen)
{
    TS_RESP *resp = response_of(pResponse, nResponseLen);
    TS_TST_INFO *info = resp == NULL ? NULL : TS_RESP_get_tst_info(resp);
    PKCS7 *token = resp == NULL ? NULL : TS_RESP_get_token(resp);
    const ASN1_STRING *value = NULL;
    BIGNUM *bn;
    char *hex = NULL;
    unsigned char *der = NULL;
    int n = -1, rv = SOR_PARAMERR;
    if (sessionHandle != NULL && info != NULL) {
        if (nType == 1)
            value = TS_TST_INFO_get_time(info);
        else if (nType == 3)
            value = TS_MSG_IMPRINT_get_msg(TS_TST_INFO_get_msg_imprint(info));
        else if (nType == 2 && (bn = ASN1_INTEGER_to_BN(TS_TST_INFO_get_serial(info), NULL)) != NULL)
            hex = BN_bn2hex(bn), BN_free(bn), n = strlen(hex);
        else if (nType == 4 && token != NULL && PKCS7_type_is_signed(token) && sk_X509_num(token->d.sign->cert) > 0)
            n = i2d_X509(sk_X509_value(token->d.sign->cert, 0), &der);
        rv = value != NULL ? sof_put(ASN1_STRING_get0_data(value), ASN1_STRING_length(value), pValue, pnValueLen)
             : nType < 1 || nType > 4 ? SOR_NOTSUPPORT : sof_put(hex != NULL ? (unsigned char *)hex : der, n, pValue, pnValueLen);
    }
    OPENSSL_free(hex);
    OPENSSL_free(der);
    TS_RESP_free(resp);
    return sof_status(rv);
}
