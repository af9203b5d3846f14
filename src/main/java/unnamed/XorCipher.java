package unnamed;

/**
 * XORs each data byte with the key, the key repeated over the data.
 */
public final class XorCipher {
   private byte[] key;

   public XorCipher(byte[] key) {
      this.key = key;
   }

   public final byte[] encrypt(byte[] data) {
      byte[] result = new byte[data.length];

      for(int i = 0; i < data.length; ++i) {
         result[i] = (byte)(data[i] ^ this.key[i % this.key.length]);
      }

      return result;
   }
}
