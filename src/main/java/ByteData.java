/**
 * Wraps a key as CipherParameters, copying the caller's bytes when constructed so later changes to
 * the caller's array do not alter the stored key.
 */
public final class ByteData
        implements CipherParameters
{
    private byte[]  data;

    public ByteData(
            byte[]   data)
    {
        this(data, 0, data.length);
    }

    private ByteData(
            byte[]   data,
            int      off,
            int      len)
    {
        this.data = new byte[len];

        System.arraycopy(data, off, this.data, 0, len);
    }

    /**
     * 返回密钥字节.
     */
    public byte[] getData()
    {
        return data;
    }
}
