/*
 * Checks the block cipher wrappers. ByteCipher takes an engine and a key and returns output padded
 * to whole 8-byte blocks; BufferedBlockCipher streams bytes through an engine with processBytes
 * and then doFinal. The tests compare one IDEA block with a fixed expected block, and check that
 * each of the three engines decrypts its own output for lengths below, at and above one block.
 * They also check that input and output offsets leave the result unchanged, and that decrypting
 * with another key throws IllegalArgumentException.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CipherTest {

    /**
     * Reads two hex digits per byte; with an odd length, the last digit is dropped because the
     * length is halved first.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Gives fixed test data: for example, n = 3 gives 3, 10, 17, and values past 127 wrap through
     * the byte cast.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7 + 3);
        }
        return b;
    }

    @Test
    public void ideaGivesThePublishedVector() throws Exception {
        ByteCipher c = new ByteCipher(new IdeaCipher(), hex("00010002000300040005000600070008"));
        byte[] out = c.encrypt(hex("0000000100020003"));
        // An 8-byte plaintext comes back as 16 bytes because padding always adds a block, so only
        // the first block is compared.
        assertEquals(16, out.length);
        byte[] first = new byte[8];
        System.arraycopy(out, 0, first, 0, 8);
        assertArrayEquals(hex("11FBED2B01986DE5"), first);
    }

    @Test
    public void everyEngineDecryptsWhatItEncryptsBelowAtAndAboveTheBlock() throws Exception {
        BlockCipher[] engines = {new SimpleCipher(), new IdeaCipher(), new DefaultCipher()};
        for (int type = 0; type < engines.length; type++) {
            ByteCipher c = new ByteCipher(engines[type], "guaiwu123123jiaoyou".getBytes());
            int[] lengths = {0, 5, 8, 13, 16, 39};
            for (int i = 0; i < lengths.length; i++) {
                byte[] plain = bytes(lengths[i]);
                byte[] sealed = c.encrypt(plain);
                // Length 8 seals to (8/8+1)*8 = 16 and length 0 to 8, so a full block still gets a
                // whole padding block; 13 gives 16 and 39 gives 40.
                assertEquals((lengths[i] / 8 + 1) * 8, sealed.length);
                assertArrayEquals(plain, c.decrypt(sealed));
            }
        }
    }

    @Test
    public void offsetsAreKeptAndAWrongKeyIsRefused() throws Exception {
        byte[] key = "guaiwu123123jiaoyou".getBytes();
        byte[] plain = bytes(21);
        BufferedBlockCipher c = new BufferedBlockCipher(new IdeaCipher());
        c.init(true, new ByteData(key));
        byte[] in = new byte[24];
        System.arraycopy(plain, 0, in, 3, 21);
        byte[] out = new byte[29];
        // The 21 plain bytes start at offset 3 of the input and are written from offset 5 of the
        // output; out holds 29 = 5 + 24 bytes, which is 21 rounded up to three blocks.
        int n = c.processBytes(in, 3, 21, out, 5);
        // doFinal writes the padded last block after what processBytes produced, so n is the total
        // that is compared with the one-shot encryption.
        n += c.doFinal(out, 5 + n);
        byte[] sealed = new ByteCipher(new IdeaCipher(), key).encrypt(plain);
        assertEquals(sealed.length, n);
        for (int i = 0; i < n; i++) {
            assertEquals(sealed[i], out[5 + i]);
        }
        try {
            // With the wrong key the decryption must end in IllegalArgumentException; a normal
            // return fails the test.
            new ByteCipher(new IdeaCipher(), "guaiwu456456jiaoyou".getBytes()).decrypt(sealed);
            fail("decrypted with another key");
        } catch (IllegalArgumentException expected) {
        }
    }
}
