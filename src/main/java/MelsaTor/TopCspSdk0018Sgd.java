/*
 * Integer identifiers for symmetric cipher and mode pairs, digest algorithms, asymmetric
 * algorithms and elliptic curves, held as constants with no methods or state. Each symmetric value
 * is an algorithm bit at 0x100 or above OR-ed with a mode bit in the low byte, so masks can split
 * the two halves again. The digest, asymmetric and curve values use separate numbering that reuses
 * the same small numbers, so a value has meaning only alongside the parameter it is passed to. The
 * native binding's int arguments carry no type that tells these groups apart.
 */
package MelsaTor;

/**
 * Holds only public static final ints, which javac inlines into each class that reads them, so
 * changing a value here means recompiling every such class.
 */
public class TopCspSdk0018Sgd {
	//对称密钥算法标准
	public static final int SGD_ECB									=(0x00000001);
	/**
	 * Each mode is its own single bit below 0x20. The CTR constants below write 0x20 as a literal
	 * for their mode bit. The mask value & 0xFF recovers the mode.
	 */
	public static final int SGD_CBC									=(0x00000002);
	public static final int SGD_CFB									=(0x00000004);
	public static final int SGD_OFB									=(0x00000008);
	public static final int SGD_MAC									=(0x00000010);
	//对称加密密码的算法标识
	public static final int SGD_SM1 									=(0x00000100);           //SM1
	/**
	 * Algorithm bits start at 0x100 so they never overlap the mode byte: SM1 is 0x100 and SM4 is
	 * 0x400.
	 */
	public static final int SGD_SM4									=(0x00000400);           //SM4

	//SM1
	public static final int SGD_SM1_ECB 								=(SGD_SM1 | SGD_ECB);      //SM1_ECB
	/**
	 * SGD_SM1_CBC = 0x100 | 0x002 = 0x102. Because each bit stays separate, 0x102 & ~0xFF gives
	 * back 0x100.
	 */
	public static final int SGD_SM1_CBC								=(SGD_SM1 | SGD_CBC);      //SM1_CBC
	public static final int SGD_SM1_CFB								=(SGD_SM1 | SGD_CFB);      //SM1_CFB
	public static final int SGD_SM1_OFB								=(SGD_SM1 | SGD_OFB);      //SM1_OFB
	public static final int SGD_SM1_MAC								=(SGD_SM1 | SGD_MAC);      //SM1_MAC

	//SM4
	public static final int SGD_SM4_ECB								=(SGD_SM4 | SGD_ECB);      //SM4_ECB
	/**
	 * SGD_SM4_CBC = 0x400 | 0x002 = 0x402, and 0x402 & 0xFF = 0x02 gives back the CBC bit.
	 */
	public static final int SGD_SM4_CBC								=(SGD_SM4 | SGD_CBC);      //SM4_CBC
	public static final int SGD_SM4_CFB								=(SGD_SM4 | SGD_CFB);      //SM4_CFB
	public static final int SGD_SM4_OFB								=(SGD_SM4 | SGD_OFB);      //SM4_OFB
	public static final int SGD_SM4_MAC								=(SGD_SM4 | SGD_MAC);      //SM4_MAC

	//SM1/SM4-CTR
	public static final int SGD_SM1_CTR								=(0x00000120);           //SM1-CTR
	/**
	 * Written as literals, yet 0x420 equals SGD_SM4 | 0x20, and 0x120 above equals SGD_SM1 | 0x20,
	 * so the CTR values follow the same split as the other modes.
	 */
	public static final int SGD_SM4_CTR								=(0x00000420);           //SM4-CTR

	//2DES
	public static final int SGD_2DES_ECB								=(0x00001000 | SGD_ECB);      //2DES_ECB
	/**
	 * The 2DES base 0x1000 is repeated as a literal on each of its six lines, so a change to it
	 * must touch all six. SGD_2DES_ECB is 0x1001.
	 */
	public static final int SGD_2DES_CBC								=(0x00001000 | SGD_CBC);      //2DES_CBC
	public static final int SGD_2DES_CFB								=(0x00001000 | SGD_CFB);      //2DES_CFB
	public static final int SGD_2DES_OFB								=(0x00001000 | SGD_OFB);      //2DES_OFB
	public static final int SGD_2DES_MAC								=(0x00001000 | SGD_MAC);      //2DES_MAC
	/**
	 * The CTR bit 0x20 is OR-ed in directly, giving 0x1020.
	 */
	public static final int SGD_2DES_CTR								=(0x00001000 | 0x00000020);   //2DES_CTR

	//3DES
	public static final int SGD_3DES_ECB								=(0x00000800 | SGD_ECB);      //3DES_ECB
	/**
	 * 3DES takes 0x800, the bit between SM4 at 0x400 and 2DES at 0x1000.
	 */
	public static final int SGD_3DES_CBC								=(0x00000800 | SGD_CBC);      //3DES_CBC
	public static final int SGD_3DES_CFB								=(0x00000800 | SGD_CFB);      //3DES_CFB
	public static final int SGD_3DES_OFB								=(0x00000800 | SGD_OFB);      //3DES_OFB
	public static final int SGD_3DES_MAC								=(0x00000800 | SGD_MAC);      //3DES_MAC
	public static final int SGD_3DES_CTR								=(0x00000800 | 0x00000020);   //3DES_CTR

	//DES
	public static final int SGD_DES_ECB									=(0x00004000 | SGD_ECB);      //DES_ECB
	/**
	 * DES takes 0x4000, so SGD_DES_MAC = 0x4000 | 0x10 = 0x4010.
	 */
	public static final int SGD_DES_CBC									=(0x00004000 | SGD_CBC);      //DES_CBC
	public static final int SGD_DES_CFB									=(0x00004000 | SGD_CFB);      //DES_CFB
	public static final int SGD_DES_OFB									=(0x00004000 | SGD_OFB);      //DES_OFB
	public static final int SGD_DES_MAC									=(0x00004000 | SGD_MAC);      //DES_MAC
	public static final int SGD_DES_CTR									=(0x00004000 | 0x00000020);   //DES_CTR

	//AES
	public static final int SGD_AES_ECB									=(0x00008000 | SGD_ECB);      //AES_ECB
	public static final int SGD_AES_CBC									=(0x00008000 | SGD_CBC);      //AES_CBC
	public static final int SGD_AES_CFB									=(0x00008000 | SGD_CFB);      //AES_CFB
	public static final int SGD_AES_OFB									=(0x00008000 | SGD_OFB);      //AES_OFB
	public static final int SGD_AES_MAC									=(0x00008000 | SGD_MAC);      //AES_MAC
	public static final int SGD_AES_CTR									=(0x00008000 | 0x00000020);   //AES_CTR

	//AES192
	public static final int SGD_AES192_ECB								=(0x00010000 | SGD_ECB);      //AES192_ECB
	/**
	 * The AES192 base 0x10000 is the same number as SGD_RSA. SGD_AES192_ECB is 0x10001 and
	 * SGD_RSA_SIGN is 0x10100, so the full values differ, but masking off the low byte leaves
	 * 0x10000 for both.
	 */
	public static final int SGD_AES192_CBC								=(0x00010000 | SGD_CBC);      //AES192_CBC
	public static final int SGD_AES192_CFB								=(0x00010000 | SGD_CFB);      //AES192_CFB
	public static final int SGD_AES192_OFB								=(0x00010000 | SGD_OFB);      //AES192_OFB
	public static final int SGD_AES192_MAC								=(0x00010000 | SGD_MAC);      //AES192_MAC
	public static final int SGD_AES192_CTR								=(0x00010000 | 0x00000020);   //AES192_CTR

	//AES256
	public static final int SGD_AES256_ECB								=(0x00020000 | SGD_ECB);      //AES256_ECB
	/**
	 * The AES256 base 0x20000 is also the high part of the SM2 values: 0x20001 here, against
	 * 0x20100 for SGD_SM2.
	 */
	public static final int SGD_AES256_CBC								=(0x00020000 | SGD_CBC);      //AES256_CBC
	public static final int SGD_AES256_CFB								=(0x00020000 | SGD_CFB);      //AES256_CFB
	public static final int SGD_AES256_OFB								=(0x00020000 | SGD_OFB);      //AES256_OFB
	public static final int SGD_AES256_MAC								=(0x00020000 | SGD_MAC);      //AES256_MAC
	public static final int SGD_AES256_CTR								=(0x00020000 | 0x00000020);   //AES256_CTR

	//摘要算法
	public static final int SGD_SHA512									=(0x00000008);           //SHA-512
	/**
	 * Digest identifiers come from their own sequence and are not built from mode bits. SGD_SHA384
	 * at 0x10 equals SGD_MAC, and SGD_SHA512 at 0x08 equals SGD_OFB.
	 */
	public static final int SGD_SHA384									=(0x00000010);           //SHA-384
	public static final int SGD_SHA224									=(0x00000020);           //SHA-224
	public static final int SGD_MD2										=(0x00000040);           //MD2
	public static final int SGD_MD5										=(0x00000080);           //MD5
	/**
	 * SGD_MD4 has the value 0x100, the same as SGD_SM1 and SGD_PK_SIGN.
	 */
	public static final int SGD_MD4										=(0x00000100);           //MD4
	/**
	 * SGD_SM3 = 1 and SGD_SHA1 = 2 match SGD_ECB and SGD_CBC, so the group a constant comes from,
	 * not its number, decides what it means.
	 */
	public static final int SGD_SM3										=(0x00000001);           //SM3
	public static final int SGD_SHA1									=(0x00000002);           //SHA-1
	public static final int SGD_SHA256									=(0x00000004);           //SHA-256

	//非对称算法标准
	public static final int SGD_PK_SIGN									=(0x00000100);           //签名
	/**
	 * The usage flags are the single bits 0x100, 0x200 and 0x400, and SGD_RSA_SIGN and SGD_RSA_ENC
	 * OR them onto the RSA base.
	 */
	public static final int SGD_PK_DH									=(0x00000200);           //密钥交换
	public static final int SGD_PK_ENC									=(0x00000400);			   //加密

	//非对称算法密码类型
	public static final int SGD_RSA										=(0x00010000);           //RSA
	/**
	 * SGD_RSA_SIGN = 0x10000 | 0x100 = 0x10100, and SGD_RSA_ENC = 0x10000 | 0x400 = 0x10400.
	 */
	public static final int SGD_RSA_SIGN								=(SGD_RSA | SGD_PK_SIGN);   //RSA_SIGN
	public static final int SGD_RSA_ENC									=(SGD_RSA | SGD_PK_ENC);   //RSA_ENC
	/**
	 * The SM2 values are literals on the base 0x20000 and do not use the SGD_PK_* names. Compare
	 * against these constants as written rather than rebuilding them by OR.
	 */
	public static final int SGD_SM2										=(0x00020100);           //SM2
	public static final int SGD_SM2_1									=(0x00020200);   //SM2签名算法
	public static final int SGD_SM2_2									=(0x00020400);   //SM2密钥交换算法
	public static final int SGD_SM2_3									=(0x00020800);   //SM2加密算法

	//hash算法标识
	public static final int SGD_SM3_SM2									=(SGD_SM2_1|SGD_SM3); //SM3摘要计算算法

	/* 椭圆曲线标准 */
	public static final int SGD_SECP112R1								= 0x00030100;
	/**
	 * Curve identifiers are counted, not composed from bits, so test them with == rather than
	 * masks. The SECP block runs 0x00030100 to 0x0003010E.
	 */
	public static final int SGD_SECP112R2								= 0x00030101;
	public static final int SGD_SECP128R1								= 0x00030102;
	public static final int SGD_SECP128R2								= 0x00030103;
	public static final int SGD_SECP160K1								= 0x00030104;
	public static final int SGD_SECP160R1								= 0x00030105;
	public static final int SGD_SECP160R2								= 0x00030106;
	public static final int SGD_SECP192K1								= 0x00030107;
	public static final int SGD_SECP192R1								= 0x00030108;
	public static final int SGD_SECP224K1								= 0x00030109;
	public static final int SGD_SECP224R1								= 0x0003010A;
	public static final int SGD_SECP256K1								= 0x0003010B;
	public static final int SGD_SECP256R1								= 0x0003010C;
	public static final int SGD_SECP384R1								= 0x0003010D;
	public static final int SGD_SECP521R1								= 0x0003010E;
	/**
	 * The SECT block runs from 0x00030110 to 0x00030121.
	 */
	public static final int SGD_SECT113R1								= 0x00030110;
	public static final int SGD_SECT113R2								= 0x00030111;
	public static final int SGD_SECT131R1								= 0x00030112;
	public static final int SGD_SECT131R2								= 0x00030113;
	public static final int SGD_SECT163K1								= 0x00030114;
	public static final int SGD_SECT163R1								= 0x00030115;
	public static final int SGD_SECT163R2								= 0x00030116;
	public static final int SGD_SECT193R1								= 0x00030117;
	public static final int SGD_SECT193R2								= 0x00030118;
	public static final int SGD_SECT233K1								= 0x00030119;
	public static final int SGD_SECT233R1								= 0x0003011A;
	public static final int SGD_SECT239K1								= 0x0003011B;
	public static final int SGD_SECT283K1								= 0x0003011C;
	public static final int SGD_SECT283R1								= 0x0003011D;
	public static final int SGD_SECT409K1								= 0x0003011E;
	public static final int SGD_SECT409R1								= 0x0003011F;
	public static final int SGD_SECT571K1								= 0x00030120;
	public static final int SGD_SECT571R1								= 0x00030121;
	/**
	 * The PRIME block runs from 0x00030130 to 0x00030136.
	 */
	public static final int SGD_PRIME192V1								= 0x00030130;
	public static final int SGD_PRIME192V2								= 0x00030131;
	public static final int SGD_PRIME192V3								= 0x00030132;
	public static final int SGD_PRIME239V1								= 0x00030133;
	public static final int SGD_PRIME239V2								= 0x00030134;
	public static final int SGD_PRIME239V3								= 0x00030135;
	public static final int SGD_PRIME256V1								= 0x00030136;
	/**
	 * The Brainpool block runs from 0x00030140 to 0x0003014D, with each R1 curve followed by its
	 * T1 partner at the next number.
	 */
	public static final int SGD_BRAINPOOLP160R1							= 0x00030140;
	public static final int SGD_BRAINPOOLP160T1							= 0x00030141;
	public static final int SGD_BRAINPOOLP192R1							= 0x00030142;
	public static final int SGD_BRAINPOOLP192T1							= 0x00030143;
	public static final int SGD_BRAINPOOLP224R1							= 0x00030144;
	public static final int SGD_BRAINPOOLP224T1							= 0x00030145;
	public static final int SGD_BRAINPOOLP256R1							= 0x00030146;
	public static final int SGD_BRAINPOOLP256T1							= 0x00030147;
	public static final int SGD_BRAINPOOLP320R1							= 0x00030148;
	public static final int SGD_BRAINPOOLP320T1							= 0x00030149;
	public static final int SGD_BRAINPOOLP384R1							= 0x0003014A;
	public static final int SGD_BRAINPOOLP384T1							= 0x0003014B;
	public static final int SGD_BRAINPOOLP512R1							= 0x0003014C;
	public static final int SGD_BRAINPOOLP512T1							= 0x0003014D;
	/**
	 * X25519 and Ed25519 take 0x00030200 and 0x00030201, outside the 0x000301xx curve blocks.
	 */
	public static final int SGD_ECDSA_X25519							= 0x00030200;
	public static final int SGD_ECDSA_ED25519							= 0x00030201;
}
