/**
 * Cipher type 0: each byte of an 8-byte block has the key byte of its position added.
 */
public final class SimpleCipher implements BlockCipher {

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
        for (int i = 0; i < 8; i++) {
            int k = key[i % key.length];
            out[outOff + i] = (byte) (encrypting ? in[inOff + i] + k : in[inOff + i] - k);
        }
        return 8;
    }

    public void reset() {
    }
}
