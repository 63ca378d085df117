/*
 * Static helpers convert between byte arrays, hex strings and big-endian integers, and read bit
 * fields out of byte arrays. Hex output is lowercase with two digits per byte, while parsing
 * accepts either case because the input is upper-cased first. Several helpers chain:
 * intToHexString goes through intToByteArray and then bytesToHexString, and byteToInt pads a
 * single byte through byteArrayToInt. getInt counts bits from the most significant bit of the
 * first byte.
 */
package com.mividex.authenticatorsdk.util;

/*
 * 工具类 
 */ 
public class BytesUtil {
 
   /** 将byte[]转换成16进制字符串
    * @param buf
    * @return 16进制字符串，buf为空时返回null
    */ 
   public static String bytesToHexString(byte[] buf) {  
	   return bytesToHexString(buf, 0, buf.length);
    }  
    
    /** 将byte转换成16进制字符串，单字节
     * 
     * @param buf
     * @return
     */
    public static String byteToHexString(byte buf) {
    	return bytesToHexString(new byte[]{buf});
    }
    
    public static String intToHexStringOneByte(int i) {
    	String s = intToHexString(i);
    	// intToHexString always yields eight digits, so the last two are the low byte; for 0x1A2
    	// it gives "000001a2" and this returns "a2".
    	return s.substring(s.length()-2, s.length());
    }
    
    public static byte hexStringToByte(String hexString) {
    	byte[] hexBytes = hexStringToBytes(hexString);
    	// Only the first parsed byte is returned; a null or empty string makes hexStringToBytes
    	// return null, so this line then throws.
    	return hexBytes[0];
    }
    
    public static String intToHexString(int src) {
    	return bytesToHexString(intToByteArray(src));
    }
    
    /** 将byte[]的一部分转换成16进制字符串
     * @param buf
     * @param start
     * @param length
     * @return 16进制字符串，buf为null或length不大于0时返回null
     */ 
    public static String bytesToHexString(byte[] buf, int start, int length) {  
    	StringBuilder stringBuilder = new StringBuilder("");  
     	if (buf == null || length <= 0) {  
         	return null;  
     	}
     	for (int i = 0; i < length; i++) {  
         	// Masking with 0xFF maps negative bytes to 0..255, so (byte)0xF3 becomes 243 and
         	// prints as "f3" instead of a sign-extended value.
         	int v = buf[start + i] & 0xFF;  
         	String hv = Integer.toHexString(v);  
         	if (hv.length() < 2) {  
             	stringBuilder.append(0);  
         	}  
         	stringBuilder.append(hv);  
     	}  
     	return stringBuilder.toString();  
    } 
    
    /** 将16进制字符串转换成byte[] 
    * @param src
    * @return byte[]，src为null或空时返回null
    */ 
   public static byte[] hexStringToBytes(String src) {  
    	byte[] result = null;  
     	if (src != null && !src.equals("")) {  
         	src = src.toUpperCase();  
         	// Each byte takes two characters; an odd trailing character is dropped by the integer
         	// division.
         	int length = src.length() / 2;  
         	char[] cs = src.toCharArray();  
         	byte[] bytes = new byte[length];  
         	for (int i = 0; i < length; i++) {  
             	int pos = i * 2;  
             	// The even-index character gives the high nibble, so "3A" becomes 0x3A.
             	bytes[i] = (byte) (charToByte(cs[pos]) << 4 | charToByte(cs[pos + 1]));  
         	}  
         	result = bytes;  
     	}  
    	return result;  
    } 
   
   /** 将整形值转换成byte[]数组
    * 
    * @param value
    * @return
    */
   public static byte[] intToByteArray(int value) { 
		byte[] result = new byte[4];
		result[0] = (byte) (value >>> 24);// 取最高8位放到0下标
		result[1] = (byte) (value >> 16 & 0xff);// 取次高8位放到1下标
		result[2] = (byte) (value >> 8  & 0xff);// 取次低8位放到2下标
		result[3] = (byte) (value >> 0  & 0xff);// 取最低8位放到3下标
		return result;
	}
   
   /** 将长整形值转换成byte[]，长度为8字节
    * 
    * @param v
    * @return
    */
   public static byte[] longToByteArray(long v) {
       byte[] writeBuffer = new byte[8];
       writeBuffer[0] = (byte)(v >> 56 & 0xff);
       writeBuffer[1] = (byte)(v >> 48 & 0xff);
       writeBuffer[2] = (byte)(v >> 40 & 0xff);
       writeBuffer[3] = (byte)(v >> 32 & 0xff);
       writeBuffer[4] = (byte)(v >> 24 & 0xff);
       writeBuffer[5] = (byte)(v >> 16 & 0xff);
       writeBuffer[6] = (byte)(v >> 8 & 0xff);
       writeBuffer[7] = (byte)(v & 0xff);
       return writeBuffer;
   }

   /** 将byte[]数组转换为int值，不足4字节时高位补0
	 * 
	 * @param buf
	 * @return
	 */
	public static int byteArrayToInt(byte[] buf) {
		if (buf.length < 4) {
			byte[] padded = new byte[4];
			// Short arrays are right-aligned into four bytes, so {0x01, 0x02} becomes {0, 0, 0x01,
			// 0x02} and yields 258; longer arrays have only their first four bytes read.
			System.arraycopy(buf, 0, padded, 4 - buf.length, buf.length);
			buf = padded;
		}
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (buf[i] & 0xff) << shift;
		}
		return value;
	}
	
	/** 从byte中获取位(bit)，最多获取32bit
	 * 
	 * @param bytes
	 * @param start bit
	 * @param num  bit
	 * @return
	 */
	public static int getInt(byte[] bytes, int start, int num) {
		int value = 0x0;
		// Zero or more than 32 bits returns 0; the long accumulator holds up to five spanned bytes
		// when a 32-bit field straddles byte edges.
		if (num == 0 || num > 32) {
			return value;
		}
		long result = 0x0;
		long mask = 0x0;
		// Example: bytes {0xAB, 0xCD}, start 4, num 8 spans bytes 0 to 1, giving 0xABCD; shifting
		// right by 16 - 12 = 4 gives 0xABC, and the 8-bit mask leaves 0xBC.
		int byteNumBeg = start / 8;
		int byteNumEnd = (start + num - 1) / 8;
		for (int i = byteNumBeg; i <= byteNumEnd; i++) {
			result = (result << 8) | (bytes[i] & 0xff);
		}
		result >>= (byteNumEnd + 1) * 8 - (start + num);
		for (int i = 0; i < num; i++) {
			mask = (mask << 1) | 0x1;
		}
		result = result & mask;
		value = (int) result;
		return value;
	}
	
	public static int getInt(byte[] bytes, int byteNum, int start, int num) {
		// byteNum is turned into a bit offset (times 8) and added to the bit position inside that
		// byte.
		return getInt(bytes, (byteNum << 3) + start, num);
	}
	
	private static byte charToByte(char c) {  
        return (byte) "0123456789ABCDEF".indexOf(c);  
    }
	
	public static int byteToInt(byte b) {
		// Placed in the lowest byte, b is read as unsigned, so (byte)-1 gives 255.
		return byteArrayToInt(new byte[]{0,0,0,b});
	}
	
	public static String longToHexString(long l) {
        StringBuilder sb = new StringBuilder(Long.toHexString(l));
        // Left-pads with zeros to 16 digits, so 255L becomes "00000000000000ff".
        while (sb.length() < 16) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }
	
	public static int bytesToInt(byte b1, byte b2) {
		// b1 is the high byte: bytesToInt(0x12, 0x34) returns 0x1234.
		return (((b1 & 0xff) << 8) | (b2 & 0xff));
	}
}
