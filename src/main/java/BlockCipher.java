/**
 * ListData.createByType picks the implementation. BufferedBlockCipher2 adds up processBlock
 * results as output byte counts, so each call should return the bytes it wrote.
 */
public interface BlockCipher {
    /**
     * initialise the cipher.
     *
     * @param forEncryption if true the cipher is initialised for
     *  encryption, if false for decryption.
     * @param params the key and other data required by the cipher.
     */
    public void init(boolean forEncryption, CipherParameters params);

    /**
     * return the block size for this cipher (in bytes).
     *
     * @return the block size for this cipher in bytes.
     */
    public int getBlockSize();

    /**
     * encrypt/decrypt a single block using the cipher.
     *
     * @param in the byte array containing the data to be encrypted/decrypted.
     * @param inOff offset into the in array the data starts at.
     * @param out the array the encrypted/decrypted block is to be placed in.
     * @param outOff offset into the out array to start copying the data at.
     */
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff);

    /**
     * Reset the cipher. After resetting the cipher is in the same state
     * it was after the last init (if there was one).
     */
    public void reset();
}
