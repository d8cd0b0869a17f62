public final class BufferedBlockCipher
        extends BufferedBlockCipher2
{
    private Padding mode;

    private BufferedBlockCipher(BlockCipher cipher, Padding mode)
    {
        this.cipher = cipher;
        this.mode = mode;
        super.buf = new byte[cipher.getBlockSize()];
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
        if (params instanceof KeyParameter)
        {
            KeyParameter key = (KeyParameter) params;
            Padding mode = this.mode;
            BlockCipher cipher = this.cipher;
            KeyParameter keyCopy = key;
            cipher.init(encrypting, key);
        }
        else
        {
            Padding mode = this.mode;
            this.cipher.init(encrypting, params);
        }
    }

    public final int getBufferedLength(int len)
    {
        int total;
        int rem;

        if ((rem = (total = len + bufOff) % super.buf.length) == 0)
            return encrypting ? total + super.buf.length : total;
        return total - rem + super.buf.length;
    }

    public final int getOutputLength(int len)
    {
        int total;
        int rem;

        if ((rem = (total = len + bufOff) % super.buf.length) == 0)
            return total - super.buf.length;
        return total - rem;
    }

    public final int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff)
    {
        if (len < 0)
            return -1;

        int blockSize = getBlockSize();
        int outputLength;
        if ((outputLength = getOutputLength(len)) > 0 && outputLength + outOff > out.length)
            return 12;
        int total = 0;
        int spaceLeft = super.buf.length - this.bufOff;
        if (len > spaceLeft)
        {
            System.arraycopy(in, inOff, super.buf, this.bufOff, spaceLeft);
            total = 0 + this.cipher.processBlock(super.buf, 0, out, outOff);
            this.bufOff = 0;
            len -= spaceLeft;
            inOff += spaceLeft;
            while (len > super.buf.length)
            {
                total += this.cipher.processBlock(in, inOff, out, outOff + total);
                len -= blockSize;
                inOff += blockSize;
            }
        }
        System.arraycopy(in, inOff, super.buf, this.bufOff, len);

        this.bufOff += len;
        return total;
    }

    public final int doFinal(byte[] out, int outOff)
    {
        int blockSize = this.cipher.getBlockSize();
        int result = 0;
        if (this.encrypting)
        {
            if (this.bufOff == blockSize)
            {
                if (outOff + 2 * blockSize > out.length)
                {
                    reset();
                    return 4;
                }

                result = this.cipher.processBlock(super.buf, 0, out, outOff);
                this.bufOff = 0;
            }

            this.mode.addPadding(super.buf, this.bufOff);
            result += this.cipher.processBlock(super.buf, 0, out, outOff + result);

            reset();
        }
        else
        {
            if (this.bufOff != blockSize)
            {
                reset();
                return 5;
            }

            result = this.cipher.processBlock(super.buf, 0, super.buf, 0);
            this.bufOff = 0;
            try
            {
                result -= this.mode.checkPadding(super.buf);
                System.arraycopy(super.buf, 0, out, outOff, result);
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
