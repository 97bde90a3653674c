/*
 * Applies the RC4 stream cipher: rc4 builds a fresh key schedule from the key string with
 * _prepareKey, then _rc4 XORs each data byte with the keystream. Since every call starts a new
 * schedule, calling rc4 twice with the same key restores the original bytes.
 */
package com.ut.mini.librarys;

public class UTMCRC4 {
	// RC4key
	private static class RC4Key {
		public int state[] = new int[256];
		public int x, y;
	}

	public static byte[] rc4(byte[] pData, String pPrivateKey) {
		byte[] lResult = null;
		// check paramters
		if (pData != null && pPrivateKey != null) {
			// key
			RC4Key lRC4Key = _prepareKey(pPrivateKey);
			if (lRC4Key != null) {
				lResult = _rc4(pData, lRC4Key);
			}
		}
		return lResult;
	}

	// initialize key
	private static RC4Key _prepareKey(String pPrivateKey) {
		RC4Key lRC4Key = null;
		if (pPrivateKey != null) {
			lRC4Key = new RC4Key();
			// initialize
			for (int i = 0; i < 256; i++) {
				lRC4Key.state[i] = i;
			}
			lRC4Key.x = 0;
			lRC4Key.y = 0;
			int j = 0;
			int k = 0;
			for (int i = 0; i < 256; i++) {
				try {
					// An empty key makes charAt(0) throw, and the catch turns that into a null
					// schedule; j cycles through key characters, e.g. 0,1,2,0 for a
					// three-character key.
					k = ((pPrivateKey.charAt(j) + lRC4Key.state[i] + k) % 256);
					// swap state[i],state[k]
					int lSwapInt = lRC4Key.state[i];
					lRC4Key.state[i] = lRC4Key.state[k];
					lRC4Key.state[k] = lSwapInt;
					// next
					j = (j + 1) % pPrivateKey.length();
				} catch (Exception e) {
					// key is empty
					lRC4Key = null;
					break;
				}
			}
		}
		return lRC4Key;
	}

	// encrypt
	private static byte[] _rc4(byte[] pData, RC4Key pKey) {
		byte[] lResult = null;
		if (pData != null && pKey != null) {
			int x = pKey.x;
			int y = pKey.y;
			for (int i = 0; i < pData.length; i++) {
				x = (x + 1) % 256;
				y = (pKey.state[x] + y) % 256;
				// swap state[x],state[y]
				int lSwapInt = pKey.state[x];
				pKey.state[x] = pKey.state[y];
				pKey.state[y] = lSwapInt;
				int xorIndex = (pKey.state[x] + pKey.state[y]) % 256;
				// The input array itself is changed in place and returned.
				pData[i] ^= pKey.state[xorIndex];
			}
			// Saving x and y lets a later _rc4 call on this key continue the keystream.
			pKey.x = x;
			pKey.y = y;
			lResult = pData;
		}
		return lResult;
	}
}
