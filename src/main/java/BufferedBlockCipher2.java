/**
 * Buffers input and passes it block by block to the underlying cipher.
 */
public class BufferedBlockCipher2 {
    /**
     * constructor for subclasses
     */
    protected BufferedBlockCipher2() {
    }

    /**
     * Reset the buffer and initialise the underlying cipher.
     *
     * @param encrypting if true the cipher is initialised for encryption,
     * if false for decryption.
     * @param cipherParameters the key and other data required by the cipher.
     */
    public void init(boolean encrypting, CipherParameters cipherParameters) {
        // Clearing the buffer before cipher.init keeps bytes buffered under the old key out of the
        // new run.
        this.encrypting = encrypting;
        reset();
        cipher.init(encrypting, cipherParameters);
    }

    /**
     * return the blocksize for the underlying cipher.
     *
     * @return the blocksize for the underlying cipher.
     */
    public final int getBlockSize() {
        return cipher.getBlockSize();
    }

    public int getOutputLength(int len) {
        // Bytes available as whole blocks. With an 8-byte buf, bufOff 3 and len 10: 13 - 13 % 8 =
        // 8.
        return (len + bufOff) - ((len + bufOff) % buf.length);
    }

    public int getBufferedLength(int len) {
        return len + bufOff;
    }

    /**
     * process an array of bytes, producing output blocks if necessary.
     *
     * @param in the input bytes.
     * @param out the space for any output that might be produced.
     * @param outOff the offset from which the output will be copied.
     * @return the number of output bytes copied to out, 0 if out is too small.
     */
    public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
        if (len < 0)throw new IllegalArgumentException("Can't have a negative input length!");

        int blockSize = getBlockSize();
        int outLen2 = 0;

        int length = getOutputLength(len);

        // Returns 0 without consuming input when out cannot hold the full blocks from outOff on.
        if ((length > 0) && ((outOff + length) > out.length))
            return 0;

        int gapLen = buf.length - bufOff;
        // When input exceeds the space left, the buffer is topped up and processed first. Later
        // whole blocks go straight from in.
        if (len > gapLen) {
            System.arraycopy(in, inOff, buf, bufOff, gapLen);

            outLen2 += cipher.processBlock(buf, 0, out, outOff + outLen2);

            bufOff = 0;
            len -= gapLen;
            inOff += gapLen;

            // The strict comparison keeps the last block, even a full one, for the buffer path.
            // With an 8-byte block and 16 bytes left, one block goes direct and the final 8 are
            // buffered and flushed below.
            while (len > buf.length) {
                outLen2 += cipher.processBlock(in, inOff, out, outOff + outLen2);

                len -= blockSize;
                inOff += blockSize;
            }
        }

        System.arraycopy(in, inOff, buf, bufOff, len);

        bufOff += len;

        // A full buffer is flushed at once, so bufOff stays below buf.length between calls.
        if (bufOff == buf.length) {
            outLen2 += cipher.processBlock(buf, 0, out, outOff + outLen2);
            bufOff = 0;
        }

        return outLen2;
    }

    /**
     * Check that no input is left in the buffer and reset.
     *
     * @param out the output array.
     * @param outOff the offset into out.
     * @return 0 on success, 1 if out is too short, 2 if bytes remain in the buffer.
     */
    public int doFinal(byte[] out, int outOff) {
        // Only checks state. It writes no output and adds no padding.
        if (outOff + bufOff > out.length) {
            return 1;
        }

        if (bufOff != 0) {
            return 2;
        }

        reset();
        return 0;
    }

    /**
     * Reset the buffer and cipher. After resetting the object is in the same
     * state as it was after the last init (if there was one).
     */
    public final void reset() {
        // Zeroes the buffer so earlier input does not linger.
        for (int j = 0; j < buf.length; ) {
            buf[j] = (byte) 0;
            j++;
        }

        bufOff = 0;
        cipher.reset();
    }

    protected boolean encrypting;

    protected BlockCipher cipher;
    protected byte[] buf;

    protected int bufOff;
}
