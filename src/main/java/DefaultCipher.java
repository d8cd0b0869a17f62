/**
 * Cipher type 2 (and unknown types): each byte of an 8-byte block is XORed with a key byte,
 * the key read from its end, and the block is reversed.
 */
public final class DefaultCipher implements BlockCipher {

    private byte[] key;
    private boolean encrypting;

    public void init(boolean encrypting, CipherParameters params) {
        this.key = ((ByteData) params).getData();
        this.encrypting = encrypting;
    }

    public int getBlockSize() {
        return 8;
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            int k = key[key.length - 1 - i % key.length];
            if (encrypting) {
                block[7 - i] = (byte) (in[inOff + i] ^ k);
            } else {
                block[i] = (byte) (in[inOff + 7 - i] ^ k);
            }
        }
        System.arraycopy(block, 0, out, outOff, 8);
        return 8;
    }

    public void reset() {
    }
}
