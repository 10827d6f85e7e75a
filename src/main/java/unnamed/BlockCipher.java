package unnamed;

/**
 * Two-key triple DES block cipher: each block is encrypted with the key's first half,
 * decrypted with its second half and encrypted with the first again.
 */

public final class BlockCipher {
	/**
	 * core is shared and setKey changes its state, so every block sequence runs under lock.
	 */
	private static final CipherCore core = new CipherCore();
	private static final int[] lock = new int[0];
	
	/**
	 * Default 16-byte key.
	 */
	public static final byte[] key = {
		0x00, 0x00,
		0x00, 0x00,
		0x00, 0x00,
		0x00, 0x00,
		0x00, 0x00,
		0x00, 0x00,
		0x00, 0x00,
		0x00, 0x00
	};
	
	/**
	 * Encrypts a message.
	 */
	public static byte[] encrypt(byte[] message, byte[] key) {
		int length = message.length;
		// The output is always padded with zero bytes to the next multiple of 8, adding a whole
		// block when already aligned. For example, 0 bytes gives 8, 13 gives 16 and 16 gives 24.
		byte[] result = new byte[((length / 8) + 1) * 8];
		byte[] buffer = new byte[((length / 8) + 1) * 8];
		System.arraycopy(message, 0, buffer, 0, length);
		
		synchronized (lock) {
			int blocks = (length / 8) + 1;
			
			for (int c = 0; c < blocks; c++) {
				core.setKey(key, 0);
				core.encryptBlock(buffer, c * 8, result, c * 8);
				
				core.setKey(key, 8);
				core.decryptBlock(result, c * 8, buffer, c * 8);
				
				core.setKey(key, 0);
				core.encryptBlock(buffer, c * 8, result, c * 8);
			}
		}
		
		return result;
	}

	/**
	 * Decrypts a message.
	 */
	public static byte[] decrypt(byte[] message, byte[] key) {
		int length = message.length;
		byte[] result = new byte[((length / 8) + 1) * 8];
		byte[] buffer = new byte[((length / 8) + 1) * 8];
		System.arraycopy(message, 0, buffer, 0, length);
		
		synchronized (lock) {
			int blocks = (length / 8) + 1;
			
			for (int c = 0; c < blocks; c++) {
				core.setKey(key, 0);
				core.decryptBlock(buffer, c * 8, result, c * 8);
				
				core.setKey(key, 8);
				core.encryptBlock(result, c * 8, buffer, c * 8);
				
				core.setKey(key, 0);
				core.decryptBlock(buffer, c * 8, result, c * 8);
			}
		}
		
		// A plaintext containing a zero byte comes back cut at that byte.
		length = result.length;
		int c = 0;
		
		// result ends at the first zero byte
		while (c < length && result[c] != 0) {
			c++;
		}
		
		byte[] finalResult = new byte[c];
		System.arraycopy(result, 0, finalResult, 0, c);
		
		return finalResult;
	}
}
