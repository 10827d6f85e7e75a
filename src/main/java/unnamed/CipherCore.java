package unnamed;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * One DES stage of BlockCipher: an 8-byte key taken from the 16-byte key at the given offset,
 * applied to one 8-byte block.
 */
public final class CipherCore {
	private final DESEngine engine = new DESEngine();
	private final byte[] stageKey = new byte[8];

	public final void setKey(byte[] key, int offset) {
		System.arraycopy(key, offset, stageKey, 0, 8);
	}

	public final void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
		// The engine is re-initialised on every call, so encryption and decryption can alternate
		// on one instance and a later setKey takes effect.
		engine.init(true, new KeyParameter(stageKey));
		engine.processBlock(in, inOff, out, outOff);
	}

	public final void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
		engine.init(false, new KeyParameter(stageKey));
		engine.processBlock(in, inOff, out, outOff);
	}
}
