/*
 * Encodes a byte array as standard Base64 text, using the table A-Z, a-z, 0-9, '+' and '/'. encode
 * passes the whole array to encodeBytes. encodeBytes turns each full 3-byte group into 4
 * characters, then writes a trailing 1 or 2 bytes as one last 4-character block padded with '='.
 */
package unnamed;

final public class Base64 {

	private static final byte[] encodeTable =
	{
		'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P',
		'Q','R','S','T','U','V','W','X','Y','Z',
		'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p',
		'q','r','s','t','u','v','w','x','y','z',
		'0','1','2','3','4','5','6','7','8','9',
		'+','/',
	};

	// 英数字と '+' '/' 以外は [-2]
	// '=' は [-1]。文末に使用。
	private static final byte[] decodeTable = {
		/* 0 - 15 */
		-2,-2,-2,-2,
		-2,-2,-2,-2,
		-2,-2,-2,-2,
		-2,-2,-2,-2,
		/* 16 - 31 */
		-2,-2,-2,-2,
		-2,-2,-2,-2,
		-2,-2,-2,-2,
		-2,-2,-2,-2,
		/* 32 - 47 */
		-2,-2,-2,-2,                //32sp 33! 34" 35#
		-2,-2,-2,-2,                //36$ 37% 38& 39'
		-2,-2, -2,62,               //40( 41) 42* 43+
		-2,-2, -2,63,               //44, 45- 46. 47/
		/* 48 - 63 */
		52,53,54,55,                //48 49 50 51
		56,57,58,59,                //52 53 54 55
		60,61, -2,-2,               //56 57 58 59
		-2,-1, -2,-2,               //60 61 62 63
		/* 64 - 79 */
		-2, 0, 1, 2,                //64 65 66 67
		 3, 4, 5, 6,                //68 69 70 71
		 7, 8, 9,10,                //72 73 74 75
		11,12,13,14,                //76 77 78 79
		/* 80 - 95 */
		15,16,17,18,                //80 81 82 83
		19,20,21,22,                //84 85 86 87
		23,24,25, -2,               //88 89 90 91
		-2,-2,-2,-2,                //92 93 94 95
		/* 96 - 111 */
		-2,26,27,28,                // 96 97 98 99
		29,30,31,32,                //100 101 102 103
		33,34,35,36,                //104 105 106 107
		37,38,39,40,                //108 109 110 111
		/* 112 - 127 */
		41,42,43,44,                //112 113 114 115
		45,46,47,48,                //116 117 118 119
		49,50,51, -2,               //120 121 122 123
		-2,-2,-2,-2,                //124 125 126 127
	};

	private Base64() {
	}

	/*
	 * 3 bytes are encoded into 4 characters;
	 * a trailing 1 or 2 bytes are padded with '='
	 */
	private static String encodeBytes(byte src[],int start,int length){
		byte dest[];
		int i0,stop,d0,s0,sl;
		i0 = 0;
		s0 = start;
		// stop lies two bytes before the end, so the loop runs only while s0+2 is still in range:
		// length 5 gives one full group and leaves 2 bytes, and length 0 or 1 skips the loop.
		stop = s0 + length - 2;
		// The output length rounds up to whole 4-character blocks, so 5 bytes give 4*((5+2)/3) = 8
		// characters and 0 bytes give an empty string.
		d0 = 4 * ((length+2)/3);
		dest = new byte[d0];
		// Each mask drops the sign bits that >> copies from a negative byte, so every table index
		// stays in 0..63.
		while(s0<stop){
			// top 6 bits of byte 0
			dest[i0++] = encodeTable[(src[s0]>>2) & 0x3f];
			// low 2 bits of byte 0, top 4 bits of byte 1
			dest[i0++] = encodeTable[(((src[s0 ]& 0x03)<<4) | (((src[s0+1]>>4) &0x0f)))];
			// low 4 bits of byte 1, top 2 bits of byte 2
			dest[i0++] = encodeTable[(((src[s0+1]&0x0f)<<2) | (((src[s0+2]>>6) &0x03)))];
			// low 6 bits of byte 2
			dest[i0++] = encodeTable[src[s0+2]&0x3f];
			s0+=3;
		}
		sl = s0 - start;
		// sl counts the bytes used by full groups, so anything left over is 1 or 2 bytes that
		// share the last block.
		if(sl<length){
			// remaining 1 or 2 bytes
			dest[i0] = encodeTable[(src[s0]>>2) & 0x3f];
			dest[i0+3] = '=';
			if((start+length- s0)==1) {
				// With one byte left, its low 2 bits become the top of the second character, and
				// the block ends "==".
				dest[i0+1] = encodeTable[(src[s0]&0x03)<<4];
				dest[i0+2] = '=';
			}else{
				dest[i0+1] = encodeTable[(((src[s0 ]&0x03)<<4) | ((src[s0+1]>>4)&0x0f))];
				// With two bytes left, the third character holds the low 4 bits of the second byte
				// shifted up, and only the fourth character is '='.
				dest[i0+2] = encodeTable[((src[s0+1]&0x0f)<<2)]; 
			}
		}
		// Every byte in dest is an ASCII character, so the String holds exactly the encoded text.
		return new String(dest);
	}

	public static final String encode(byte src[]){
		return encodeBytes(src,0,src.length);
	}
}
