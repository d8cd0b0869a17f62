/**
 * Buffers input for a block cipher and processes whole blocks, padding the last block when
 * encrypting and checking and removing it when decrypting. init records the direction and sets up
 * the wrapped cipher. processBytes fills buf and runs each full block that has more input after
 * it. doFinal then handles what is left in buf. A full block stays in buf until doFinal, so
 * decryption sees the padded block last.
 */
public final class BufferedBlockCipher
        extends BufferedBlockCipher2
{
    private Padding padding;

    private BufferedBlockCipher(BlockCipher cipher, Padding padding)
    {
        this.cipher = cipher;
        this.padding = padding;
        buf = new byte[cipher.getBlockSize()];
        this.bufOff = 0;
    }

    public BufferedBlockCipher(BlockCipher cipher)
    {
        this(cipher, new Padding());
    }

    public final void init(boolean encrypting, CipherParameters params)
    {
        this.encrypting = encrypting;
        reset();
        this.cipher.init(encrypting, params);
    }

    /**
     * Rounds len plus bufOff up to a whole number of blocks, and adds one extra block when
     * encrypting an exact multiple. Example with 8-byte blocks, bufOff 3: len 13 gives 16, then
     * 24; len 10 gives 13, rounded to 16.
     */
    public final int getBufferedLength(int len)
    {
        int total;
        int rem;

        if ((rem = (total = len + bufOff) % buf.length) == 0)
            return encrypting ? total + buf.length : total;
        return total - rem + buf.length;
    }

    /**
     * Rounds down but holds back one block on an exact multiple, matching what processBytes emits.
     * Example with 8-byte blocks: a total of 16 gives 8, and a total of 13 gives 8.
     */
    public final int getOutputLength(int len)
    {
        int total;
        int rem;

        if ((rem = (total = len + bufOff) % buf.length) == 0)
            return total - buf.length;
        return total - rem;
    }

    public final int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff)
    {
        if (len < 0)
            return -1;

        int blockSize = getBlockSize();
        int outputLength;
        // The size check runs before any copy, so nothing is buffered or written when out is too
        // small.
        if ((outputLength = getOutputLength(len)) > 0 && outputLength + outOff > out.length)
            return 12;
        int total = 0;
        int spaceLeft = buf.length - this.bufOff;
        if (len > spaceLeft)
        {
            System.arraycopy(in, inOff, buf, this.bufOff, spaceLeft);
            total = this.cipher.processBlock(buf, 0, out, outOff);
            this.bufOff = 0;
            len -= spaceLeft;
            inOff += spaceLeft;
            // The loop uses > rather than >=, so a final exact block is copied into buf below
            // instead of being processed.
            while (len > buf.length)
            {
                total += this.cipher.processBlock(in, inOff, out, outOff + total);
                len -= blockSize;
                inOff += blockSize;
            }
        }
        System.arraycopy(in, inOff, buf, this.bufOff, len);

        this.bufOff += len;
        return total;
    }

    public final int doFinal(byte[] out, int outOff)
    {
        int blockSize = this.cipher.getBlockSize();
        int result = 0;
        if (this.encrypting)
        {
            // A full buffer is flushed first and padding fills a new block, so room for two blocks
            // is required.
            if (this.bufOff == blockSize)
            {
                if (outOff + 2 * blockSize > out.length)
                {
                    reset();
                    return 4;
                }

                result = this.cipher.processBlock(buf, 0, out, outOff);
                this.bufOff = 0;
            }

            this.padding.addPadding(buf, this.bufOff);
            result += this.cipher.processBlock(buf, 0, out, outOff + result);

            reset();
        }
        else
        {
            if (this.bufOff != blockSize)
            {
                reset();
                return 5;
            }

            // Decrypts in place. checkPadding's return value is subtracted from the block size to
            // give the count of data bytes copied out.
            result = this.cipher.processBlock(buf, 0, buf, 0);
            this.bufOff = 0;
            try
            {
                result -= this.padding.checkPadding(buf);
                System.arraycopy(buf, 0, out, outOff, result);
            }
            catch (Exception error)
            {
                throw new IllegalArgumentException("pad block corrupted");
            }
            finally
            {
                reset();
            }
        }
        return result;
    }
}
