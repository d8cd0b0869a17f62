/**
 * One-shot ECB encryption with pad bytes over a whole array, on any BlockCipher.
 * The engine may be shared between threads, so both directions are synchronized.
 */
public final class ByteCipher {

    private BlockCipher engine;
    private byte[] key;

    public ByteCipher(BlockCipher engine, byte[] key) {
        this.engine = engine;
        this.key = key;
    }

    public synchronized byte[] encrypt(byte[] in) throws Exception {
        return run(true, in);
    }

    public synchronized byte[] decrypt(byte[] in) throws Exception {
        return run(false, in);
    }

    private byte[] run(boolean encrypting, byte[] in) throws Exception {
        BufferedBlockCipher c = new BufferedBlockCipher(engine);
        c.init(encrypting, new ByteData(key));
        byte[] out = new byte[c.getBufferedLength(in.length)];
        int n = c.processBytes(in, 0, in.length, out, 0);
        int last = c.doFinal(out, n);
        byte[] result = new byte[n + last];
        System.arraycopy(out, 0, result, 0, result.length);
        return result;
    }
}
