/*
 * Converts strings to and from Base64 text using the CB64 alphabet with = padding. encode turns
 * each group of three input chars into four output symbols. decode reverses this through the toInt
 * lookup table, which the static block builds once.
 */
package eu.evverix.remotecontrol.ehc602.web.api;

public class Base64 {

	static private char[] CB64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	static private int[] toInt   = new int[128];
	static {
		// Maps each alphabet char back to its 6-bit index; every other entry, including '=', stays
		// 0.
		for(int i=0; i< CB64.length; i++) toInt[CB64[i]]= i;
	}

	public static String encode(String str) {
		int i = 0;
		StringBuffer sBuffer = new StringBuffer();
		char[] charArray = str.toCharArray();
		char[] block = new char[3]; 
		// Each char is used as one byte, so input chars must be below 256; a higher value makes
		// block[0] >> 2 exceed 63. Example: Man (77, 97, 110) gives indices 19, 22, 5, 46, which
		// encode as TWFu.
		for(int cur = 0; cur < charArray.length; cur++) {
			block[i++] = charArray[cur];
			if (i==3) {
				i = 0;
				sBuffer.append(encodeBlockChar(block,block.length));
			}
		}
		// One or two leftover chars are zero-filled and encoded with len set to the real count, so
		// M alone becomes TQ==.
		if (i>0) {
			int len = i;
			while(i < 3) block[i++] = 0;
			i = i + 1;
			sBuffer.append(encodeBlockChar(block,len));
		}
		return new String(sBuffer);
	}

	private static String encodeBlock(char[] block) {
		return encodeBlock(block,block.length);
	}

	private static String encodeBlock(char[] block,int len) {
		return new String(encodeBlockChar(block,len));
	}

	private static char[] encodeBlockChar(char[] block,int len) {
		char[] enc = new char[4];
		enc[0] = CB64[block[0] >> 2];
		enc[1] = CB64[((block[0] & 0x03) << 4) |
		              ((block[1] & 0xf0) >> 4)];
		enc[2] = len > 1 ? CB64[((block[1] & 0x0f) << 2) |
		                        ((block[2] & 0xc0) >> 6)] : '=';
		enc[3] = len > 2 ? CB64[block[2] & 0x3f] : '=';
		return enc;
	}

	public static String decode(String str) {
		int padd = str.endsWith("==") ? 2 : str.endsWith("=") ? 1: 0;
		// Three bytes per four symbols, minus padding: TQ== gives 4*3/4-2 = 1, and an empty string
		// gives an empty result. Chars at or above 128 throw, because toInt has 128 entries.
		byte[] data = new byte[str.length() * 3 / 4 - padd];
		int charsLeft = data.length;
		int byteIdx = 0;
		int b1,b2,b3,b4, mask = 0xff;

		for(int i=0; i< str.length();) {
			b1 = toInt[str.charAt(i++)];
			b2 = toInt[str.charAt(i++)];

			// The mask keeps the low eight bits, since shifted values can exceed a byte (b2 << 4
			// reaches 1008). charsLeft ends the loop once data is full, so padding symbols are
			// never written.
			data[byteIdx++] = (byte) (((b1 << 2) | (b2 >> 4)) & mask);
			if (--charsLeft == 0) break;

			b3 = toInt[str.charAt(i++)];
			data[byteIdx++] = (byte) (((b2 << 4) | (b3 >> 2)) & mask);
			if (--charsLeft == 0) break;

			b4 = toInt[str.charAt(i++)];
			data[byteIdx++] = (byte) (((b3 << 6) | b4) & mask);
			if (--charsLeft == 0) break;
		}
		// Bytes become text through the platform default charset.
		return new String(data);
	}
}
