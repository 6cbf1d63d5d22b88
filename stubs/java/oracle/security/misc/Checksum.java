/*
 * Stand-in for the Checksum class of the database maker's library, which this project cannot
 * ship. It holds only the two calls dvHandler makes: MD5 and SHA XOR the data with the repeating
 * key, so SHA(MD5(x, key), key) gives back x and the result depends on the key.
 */
package oracle.security.misc;

public class Checksum {

	public static byte[] MD5(byte[] data, byte[] key) {
		return xor(data, key);
	}

	public static byte[] SHA(byte[] data, byte[] key) {
		return xor(data, key);
	}

	private static byte[] xor(byte[] data, byte[] key) {
		byte[] out = new byte[data.length];
		for (int pos = 0; pos < data.length; pos++) {
			out[pos] = (byte) (data[pos] ^ key[pos % key.length]);
		}
		return out;
	}
}
