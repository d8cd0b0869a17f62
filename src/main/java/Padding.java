/**
 * Adds and checks pad bytes whose value equals the number of pad bytes.
 */
public class Padding {
    /**
     * add the pad bytes to the passed in block, starting at the
     * given offset.
     *
     * @param in the array of bytes to pad.
     * @param inOff the offset to start the padding at.
     * @returns the number of pad bytes added.
     */
    public int addPadding(byte[] in, int inOff) {
        // Every pad byte holds the pad length. For a 16-byte array with inOff 13, three bytes of 3
        // are written. inOff equal to the length writes nothing and returns 0.
        byte num = (byte) (in.length - inOff);

        while (inOff < in.length) {
            in[inOff] = num;
            inOff++;
        }

        return num;
    }

    /**
     * return the number of pad bytes present in the block.
     *
     * @param in the array of bytes to check for padding.
     * @returns the number of pad bytes present in the block, 9 if the
     * count is out of range, 11 if a pad byte does not match.
     */
    public int checkPadding(byte[] in) {
        // The last byte is read as unsigned 0..255.
        int count = in[in.length - 1] & 0xff;

        if (count > in.length || count == 0) {
            return 9;
        }

        // Every counted byte must equal the count, the last one included. A block ending 03 03 03
        // returns 3.
        for (int i = 1; i <= count; i++) {
            if ((in[in.length - i] & 0xff) != count) {
                return 11;
            }
        }

        return count;
    }
}
