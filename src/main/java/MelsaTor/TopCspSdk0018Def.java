/*
 * Declares the JNA Structure mappings for a native crypto device's C structs (device info, RSA and
 * ECC keys, ECC cipher and signature, enveloped key blob, managed key and Clib ECDSA keys), along
 * with the size constants that fix their array lengths. Each getFieldOrder list sets the order JNA
 * uses to lay out native memory, so it must match the C declaration and name the Java fields
 * exactly. Most setters copy caller bytes into preallocated arrays, whose length JNA reads when it
 * sizes the native memory, and getters return those same arrays. The nested ByReference and
 * ByValue subclasses tell JNA to pass a pointer or an inline copy when a structure is a function
 * argument.
 */
package MelsaTor;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class TopCspSdk0018Def {
	/**
	 * With the 8192-bit maximum, RSAref_MAX_LEN is (8192+7)/8 = 1024 bytes, RSAref_MAX_PBITS is
	 * 8193/2 = 4096 and RSAref_MAX_PLEN is (4096+7)/8 = 512. Two prime-sized halves therefore fill
	 * one 1024-byte array exactly.
	 */
	public static final int RSAref_MAX_BITS		= 8192;
	public static final int RSAref_MAX_LEN		= (RSAref_MAX_BITS+7)/8;
	public static final int RSAref_MAX_PBITS	= (RSAref_MAX_BITS+1)/2;
	public static final int RSAref_MAX_PLEN		= (RSAref_MAX_PBITS+7)/8;
	/**
	 * 640 bits gives CLIB_ECDSAref_MAX_LEN = 80 bytes, the length of every coordinate, scalar and
	 * signature array in the Clib ECDSA structures.
	 */
	public static final int CLIB_ECDSAref_MAX_BITS  = 640;
	public static final int CLIB_ECDSAref_MAX_LEN = CLIB_ECDSAref_MAX_BITS / 8;

	/**
	 * The native side fills this struct. Getters for its three fixed-width byte arrays pass the
	 * raw bytes through CspUtils.getHexByte instead of returning the arrays themselves.
	 */
	public static class DeviceInfo extends Structure {
		public byte[]         issuerName = new byte[40];
		public byte[]         deviceName = new byte[16];
		public byte[]         deviceSerial = new byte[16];	/* 单元序列号 */
		public int            deviceVersion;				/* 设备版本，4个字节 */
		public int            standardVersion;				/* 版本号信息 */
		public int[]          asymAlgAbility = new int[2];	/* 支持的非对称算法能力 */
		public int            symAlgAbility;				/* 支持的对称算法能力 */
		public int            hashAlgAbility;				/* 支持的哈希运算能力*/
		public int            bufferSize;					/* 支持的最大缓冲空间 */
		
		public static class ByReference extends DeviceInfo implements Structure.ByReference {}
		public static class ByValue extends DeviceInfo implements Structure.ByValue {}
		
		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(
					"issuerName",
					"deviceName",
					"deviceSerial",
					"deviceVersion",
					"standardVersion",
					"asymAlgAbility",
					"symAlgAbility",	
					"hashAlgAbility",
					"bufferSize"
					);
		}
		
		public byte[] getIssuerName(){
			return CspUtils.getHexByte(issuerName);
		}
		
		public byte[] getDeviceName(){
			return CspUtils.getHexByte(deviceName);
		}
		
		public byte[] getDeviceSerial(){
			return CspUtils.getHexByte(deviceSerial);
		}
		
		public int getDerviceVersion(){
			return deviceVersion;
		}
		
		public int getStandardVersion(){
			return standardVersion;
		}
		
		public int[] getAsymAlgAbility(){
			return asymAlgAbility;
		}
		
		public int getSymAlgAbility(){
			return symAlgAbility;
		}
		
		public int getHashAlgAbility(){
			return hashAlgAbility;
		}
		
		public int getBufferSize(){
			return bufferSize;
		}
	}
	/* RSA公钥数据结构 */
	public static class RSArefPublicKey extends Structure {
		public int            bits;						/* 模数位长 */
		public byte[]         m = new byte[RSAref_MAX_LEN];   /* 模数 */
		public byte[]         e = new byte[RSAref_MAX_LEN];   /* 公钥指数 */
		
		public static class ByReference extends RSArefPublicKey implements Structure.ByReference {}
		public static class ByValue extends RSArefPublicKey implements Structure.ByValue {}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(
					"bits",
					"m",
					"e"
					);
		}

		public void setBits(int bits_in)
		{
			bits = bits_in;
		}
		/**
		 * Copies exactly m.length (1024) bytes from offset 0. A shorter m_in makes arraycopy throw
		 * IndexOutOfBoundsException, and any bytes past 1024 are ignored; setE works the same way.
		 */
		public void setM(byte[] m_in)
		{
			System.arraycopy(m_in,0,m, 0, m.length);
		}

		public void setE(byte[] e_in)
		{
			System.arraycopy(e_in,0,e, 0, e.length);
		}
		public int getBits(){
			return bits;
		}
		public byte[] getM(){
			return m;
		}
		public byte[] getE(){
			return e;
		}
	}


	/* RSA私钥数据结构 */
	public static class RSArefPrivateKey extends Structure  {
		public int            bits;							/* 模数位长 */
		public byte[]         m = new byte[RSAref_MAX_LEN];			/* 模数 */
		public byte[]         e = new byte[RSAref_MAX_LEN];			/* 公钥指数 */
		public byte[]         d = new byte[RSAref_MAX_LEN];			/* 私钥指数 */
		/**
		 * p occupies bytes 0 to 511 and q bytes 512 to 1023. setPrime and getPrime split and join
		 * the pair at RSAref_MAX_PLEN, and pexp uses the same layout.
		 */
		public byte[]         prime = new byte[RSAref_MAX_LEN];			/* 素数p和q */
		public byte[]         pexp = new byte[RSAref_MAX_LEN];    		/* CRT指数 */
		/**
		 * At RSAref_MAX_LEN/2 = 512 bytes, this holds one prime-sized value rather than a pair.
		 */
		public byte[]         coef = new byte[RSAref_MAX_LEN/2];		/* CRT系数 */


		public static class ByReference extends RSArefPrivateKey implements Structure.ByReference {}
		public static class ByValue extends RSArefPrivateKey implements Structure.ByValue {}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(
					"bits",
					"m",
					"e",
					"d",
					"prime",
					"pexp",
					"coef"
					);
		}

		public void setBits(int bits_in)
		{
			bits = bits_in;
		}
		public void setM(byte[] m_in)
		{
			System.arraycopy(m_in,0,m, 0, m.length);
		}

		public void setE(byte[] e_in)
		{
			System.arraycopy(e_in,0,e, 0, e.length);
		}

		public void setD(byte[] d_in)
		{
			System.arraycopy(d_in,0,d, 0, d.length);
		}

		/**
		 * prime_in[0] and prime_in[1] must each hold at least 512 bytes. The first lands at offset
		 * 0, the second at offset 512, and any bytes beyond 512 in either row are ignored.
		 */
		public void setPrime(byte[][] prime_in)
		{
			System.arraycopy(prime_in[0],0,prime, 0, RSAref_MAX_PLEN);
			System.arraycopy(prime_in[1],0,prime, RSAref_MAX_PLEN, RSAref_MAX_PLEN);
		}
		public void setPexp(byte[][] pexp_in)
		{
			System.arraycopy(pexp_in[0],0,pexp, 0, RSAref_MAX_PLEN);
			System.arraycopy(pexp_in[1],0,pexp, RSAref_MAX_PLEN, RSAref_MAX_PLEN);
		}
		public void setCoef(byte[] coef_in)
		{
			System.arraycopy(coef_in,0,coef, 0, coef.length);
		}
		public int getBits(){
			return bits;
		}
		public byte[] getM(){
			return m;
		}
		public byte[] getE(){
			return e;
		}
		public byte[] getD(){
			return d;
		}

		/**
		 * Returns fresh 512-byte copies of the two halves, so changes to the result do not reach
		 * this structure, unlike the arrays returned by getM or getD.
		 */
		public byte[][] getPrime(){
			byte[][] prime_out = new byte[2][RSAref_MAX_PLEN];
			System.arraycopy(prime,0,prime_out[0], 0, RSAref_MAX_PLEN);
			System.arraycopy(prime, RSAref_MAX_PLEN,prime_out[1], 0, RSAref_MAX_PLEN);
			return prime_out;
		}

		public byte[][] getPexp(){
			byte[][] pexp_out = new byte[2][RSAref_MAX_PLEN];
			System.arraycopy(pexp,0,pexp_out[0], 0, RSAref_MAX_PLEN);
			System.arraycopy(pexp, RSAref_MAX_PLEN,pexp_out[1], 0, RSAref_MAX_PLEN);
			return pexp_out;
		}
		public byte[] getCoef(){
			return coef;
		}
	}

	/* ECC公钥数据结构 */

	public static class ECCrefPublicKey extends Structure {
		public int            bits;
		public byte[]         x = new byte[64];
		public byte[]         y = new byte[64];


		public static class ByReference extends ECCrefPublicKey implements Structure.ByReference {}
		public static class ByValue extends ECCrefPublicKey implements Structure.ByValue {}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(
					"bits",
					"x",
					"y"
					);
		}

		public void setBits(int bits_in)
		{
			bits = bits_in;
		}
		/**
		 * Copies the first 64 bytes of x_in left-aligned and throws if x_in is shorter; setX_new
		 * is the variant that accepts shorter input.
		 */
		public void setX(byte[] x_in)
		{
			System.arraycopy(x_in,0,x, 0, x.length);
		}

		/**
		 * Walks both arrays backward so that x_in lands at the end of x; a 32-byte coordinate
		 * fills x[32..63]. Leading bytes keep their earlier contents, which are zero on a fresh
		 * structure. Input longer than 64 bytes drives j below zero and throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public void setX_new(byte[] x_in)
		{
			int i = x_in.length - 1;
			int j = 64 - 1;
			while (i >= 0) {
				x[j] = x_in[i];
				i--;
				j--;
			}
		}

		public void setY(byte[] y_in)
		{
			System.arraycopy(y_in, 0, y, 0, y.length);
		}

		/**
		 * Uses the same right-aligned backward copy as setX_new, applied to y.
		 */
		public void setY_new(byte[] y_in)
		{
			int i = y_in.length - 1;
			int j = 64 - 1;
			while (i >= 0) {
				y[j] = y_in[i];
				i--;
				j--;
			}
		}

		public int getBits(){
			return bits;
		}
		public byte[] getX(){
			return x;
		}
		public byte[] getY(){
			return y;
		}
	}

	/* ECC私钥数据结构 */

	public static class ECCrefPrivateKey extends Structure {
		public int            bits;
		public byte[]         K = new byte[64];

		public static class ByReference extends ECCrefPrivateKey implements Structure.ByReference {}
		public static class ByValue extends ECCrefPrivateKey implements Structure.ByValue {}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(
					"bits",
					"K"
					);
		}

		public void setBits(int bits_in)
		{
			bits = bits_in;
		}
		/**
		 * K_in must have at least 64 bytes; the first 64 are copied left-aligned.
		 */
		public void setK(byte[] K_in)
		{
			System.arraycopy(K_in,0,K, 0, K.length);
		}

		public int getBits(){
			return bits;
		}
		public byte[] getK(){
			return K;
		}
	}

	/* ECC数字信封结构 */

	public static class ECCCipher extends Structure {
		public byte[]         x = new byte[64];	/* ECC公钥Gx */
		public byte[]         y = new byte[64];   	/* ECC公钥Gy */
		public byte[]         M = new byte[32];   	/* 摘要值 */
		public int            L;				/* 密文长度 */
		public byte[]         C = new byte[4196];   /* 密文 */


		public static class ByReference extends ECCCipher implements Structure.ByReference {}
		public static class ByValue extends ECCCipher implements Structure.ByValue {}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(
					"x",
					"y",
					"M",
					"L",
					"C"
					);
		}
		public void setX(byte[] x_in)
		{
			System.arraycopy(x_in,0,x, 0, x.length);
		}
		public void setY(byte[] y_in)
		{
			System.arraycopy(y_in,0,y, 0, y.length);
		}
		public void setM(byte[] M_in)
		{
			System.arraycopy(M_in,0,M, 0, M.length);
		}
		public void setL(int L_in)
		{
			L = L_in;
		}
		/**
		 * Copies C_in.length bytes from offset 0, so input longer than 4196 bytes throws and
		 * shorter input leaves the tail of C unchanged. L is not updated here and has to be set
		 * separately through setL.
		 */
		public void setC(byte[] C_in)
		{
			System.arraycopy(C_in,0,C, 0, C_in.length);
		}
		public byte[] getX(){
			return x;
		}
		public byte[] getY(){
			return y;
		}
		public byte[] getM(){
			return M;
		}
		public int getL(){
			return L;
		}
		public byte[] getC(){
			return C;
		}
	}

	/* ECC签名结构 */

	public static class ECCSignature extends Structure {
		public byte[]         r = new byte[64];   /* 签名结果值r */
		public byte[]         s = new byte[64];   /* 签名结果值s */

		public static class ByReference extends ECCSignature implements Structure.ByReference {}
		public static class ByValue extends ECCSignature implements Structure.ByValue {}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(
					"r",
					"s"
					);
		}

		public void setR(byte[] r_in)
		{
			System.arraycopy(r_in,0,r, 0, r.length);
		}

		/**
		 * Right-aligns r_in into the 64-byte r with the same backward copy as setX_new; setS_new
		 * below mirrors it for s.
		 */
		public void setR_new(byte[] r_in)
		{
			int i = r_in.length - 1;
			int j = 64 - 1;
			while (i >= 0) {
				r[j] = r_in[i];
				i--;
				j--;
			}
		}

		public void setS(byte[] s_in)
		{
			System.arraycopy(s_in,0,s, 0, s.length);
		}

		public void setS_new(byte[] s_in)
		{
			int i = s_in.length - 1;
			int j = 64 - 1;
			while (i >= 0) {
				s[j] = s_in[i];
				i--;
				j--;
			}
		}

		public byte[] getR(){
			return r;
		}
		public byte[] getS(){
			return s;
		}
	}


	/**
	 * ALIGN_NONE packs these fields with no padding. The nested ECCCipher and ECCrefPublicKey are
	 * declared as plain Structure types, not ByReference, so JNA embeds them inline.
	 */
	public static class EnvelopedKeyBlob extends Structure {
		/**
		 * A Java long maps to a 64-bit native field, so each algorithm identifier takes eight
		 * bytes in the packed layout.
		 */
		public long ulAsymmAlgID;				/*非对称算法标识*/
		public long ulSymmAlgID;					/*对称算法标识*/
		public ECCCipher ECCCipehrBlob; 				/*ECC密文结构*/
		public ECCrefPublicKey PubKey;
		public byte[]         cbEncryptedPrivKey = new byte[64];	/*加密的私钥*/

		public EnvelopedKeyBlob() {
			super(Structure.ALIGN_NONE);
		}

		public static class ByReference extends EnvelopedKeyBlob implements Structure.ByReference {}
		public static class ByValue extends EnvelopedKeyBlob implements Structure.ByValue {}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(
					"ulAsymmAlgID",
					"ulSymmAlgID",
					"ECCCipehrBlob",
					"PubKey",
					"cbEncryptedPrivKey"
					);
		}
		public void setulAsymmAlgID(long m_ulAsymmAlgID)
		{
			ulAsymmAlgID = m_ulAsymmAlgID;
		}
		public void setulSymmAlgID(long m_ulSymmAlgID)
		{
			ulSymmAlgID = m_ulSymmAlgID;
		}
		/**
		 * Keeps the given object itself, so later changes the caller makes to it are seen here;
		 * the same holds for setPubKey.
		 */
		public void setECCCipehrBlob(ECCCipher m_ECCCipehrBlob)
		{
			ECCCipehrBlob = m_ECCCipehrBlob;
		}
		public void setPubKey(ECCrefPublicKey m_PubKey)
		{
			PubKey = m_PubKey;
		}
		public void setcbEncryptedPrivKey(byte[] m_cbEncryptedPrivKey)
		{
			System.arraycopy(m_cbEncryptedPrivKey,0,cbEncryptedPrivKey, 0, cbEncryptedPrivKey.length);
		}

		public long getulAsymmAlgID(){
			return ulAsymmAlgID;
		}
		public long getulSymmAlgID(){
			return ulSymmAlgID;
		}
		public ECCCipher getECCCipehrBlob(){
			return ECCCipehrBlob;
		}
		public ECCrefPublicKey getPubKey(){
			return PubKey;
		}
		public byte[] getcbEncryptedPrivKey(){
			return cbEncryptedPrivKey;
		}
	}

	public static class ManageKey extends Structure {
		public int         Index;
		public int         KeyType;
		public int         MacLen;
		public int         KeyLen;
		public byte[]         KeyValue = new byte[64];
		public byte[]         KeyMac = new byte[16];
		public byte[]         KeyTag = new byte[32];
		public long       KeyGentime;

		public ManageKey() {
			super(Structure.ALIGN_NONE);
		}

		public static class ByReference extends ManageKey implements Structure.ByReference {}
		public static class ByValue extends ManageKey implements Structure.ByValue {}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(
					"Index",
					"KeyType",
					"MacLen",
					"KeyLen",
					"KeyValue",
					"KeyMac",
					"KeyTag",
					"KeyGentime"
					);
		}
		public void setIndex(int m_Index)
		{
			Index = m_Index;
		}
		public void setKeyGentime(long m_KeyGentime)
		{
			KeyGentime = m_KeyGentime;
		}
		public void setKeyType(int m_KeyType)
		{
			KeyType = m_KeyType;
		}
		public void setKeyLen(int m_KeyLen)
		{
			KeyLen = m_KeyLen;
		}
		public void setMacLen(int m_MacLen)
		{
			MacLen = m_MacLen;
		}
		/**
		 * Unlike the other array setters, this copies m_KeyTag.length bytes. Input shorter than 32
		 * bytes is accepted and leaves the rest of KeyTag untouched, while input longer than 32
		 * throws.
		 */
		public void setKeyTag(byte[] m_KeyTag)
		{
			System.arraycopy(m_KeyTag,0,KeyTag, 0, m_KeyTag.length);
		}
		public void setKeyValue(byte[] m_KeyValue)
		{
			System.arraycopy(m_KeyValue,0,KeyValue, 0, KeyValue.length);
		}
		public void setKeyMac(byte[] m_KeyMac)
		{
			System.arraycopy(m_KeyMac,0,KeyMac, 0, KeyMac.length);
		}
		public int getIndex(){
			return Index;
		}
		public int getKeyType(){
			return KeyType;
		}
		public int getKeyLen(){
			return KeyLen;
		}
		public int getMacLen(){
			return MacLen;
		}
		public long getKeyGentime(){
			return KeyGentime;
		}
		public byte[] getKeyValue(){
			return KeyValue;
		}
		public byte[] getKeyMac(){
			return KeyMac;
		}
		public byte[] getKeyTag(){
			return KeyTag;
		}
		/**
		 * Adds the four 4-byte ints (16), KeyValue 64, KeyMac 16, KeyTag 32 and the 8-byte
		 * KeyGentime for 136 bytes in total. The sum is hard-coded, so it has to be updated by
		 * hand whenever a field or array size changes.
		 */
		public int getSizeof(){
			return 4*4+ 64 + 16 + 32 + 8;
		}
	}

	/* ECDSA公钥数据结构 */

	public static class ClibECDSArefPublicKey extends Structure {
		public int            bits;
		public int            curve;
		public byte[]         x = new byte[CLIB_ECDSAref_MAX_LEN];
		public byte[]         y = new byte[CLIB_ECDSAref_MAX_LEN];


		public static class ByReference extends ClibECDSArefPublicKey implements Structure.ByReference {}
		public static class ByValue extends ClibECDSArefPublicKey implements Structure.ByValue {}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(
					"bits",
					"curve",
					"x",
					"y"
					);
		}

		public int getBits() {
			return bits;
		}

		public void setBits(int bits) {
			this.bits = bits;
		}

		public int getCurve() {
			return curve;
		}

		public void setCurve(int curve) {
			this.curve = curve;
		}

		public byte[] getX() {
			return x;
		}

		/**
		 * Replaces the array reference instead of copying bytes into it, so the caller and this
		 * structure share one array; setY does the same.
		 */
		public void setX(byte[] x) {
			this.x = x;
		}

		public byte[] getY() {
			return y;
		}

		public void setY(byte[] y) {
			this.y = y;
		}
	}

	/* ECDSA私钥数据结构 */

	public static class ClibECDSArefPrivateKey extends Structure {
		public int            bits;
		public int 			  curve;
		public byte[]         D = new byte[CLIB_ECDSAref_MAX_LEN];

		public static class ByReference extends ClibECDSArefPrivateKey implements Structure.ByReference {}
		public static class ByValue extends ClibECDSArefPrivateKey implements Structure.ByValue {}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(
					"bits",
					"curve",
					"D"
					);
		}
		public int getBits() {
			return bits;
		}

		public void setBits(int bits) {
			this.bits = bits;
		}

		public int getCurve() {
			return curve;
		}

		public void setCurve(int curve) {
			this.curve = curve;
		}

		public byte[] getD() {
			return D;
		}

		/**
		 * Shares the caller's array rather than copying into the 80-byte default, as setX and setY
		 * do in the public key.
		 */
		public void setD(byte[] d) {
			D = d;
		}
	}

	/* ECDSA签名结构 */

	public static class ClibECDSASignature extends Structure {
		public byte[]         r = new byte[CLIB_ECDSAref_MAX_LEN];   /* 签名结果值r */
		public byte[]         s = new byte[CLIB_ECDSAref_MAX_LEN];   /* 签名结果值s */

		public static class ByReference extends ClibECDSASignature implements Structure.ByReference {}
		public static class ByValue extends ClibECDSASignature implements Structure.ByValue {}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList(
					"r",
					"s"
					);
		}

		public byte[] getR() {
			return r;
		}

		/**
		 * r and s are replaced by reference, not copied into the 80-byte arrays allocated above.
		 */
		public void setR(byte[] r) {
			this.r = r;
		}

		public byte[] getS() {
			return s;
		}

		public void setS(byte[] s) {
			this.s = s;
		}
	}
}
