/**
 * Implements the IDEA block cipher on 8-byte blocks made of four 16-bit words. init expands the
 * ByteData key into 52 subkeys, inverting and reordering them for decryption, and stores them.
 * processBlock checks the buffers and calls crypt, which runs eight rounds and an output transform
 * built from mulMod, addition mod 65536 and XOR. Calling processBlock before init throws
 * IllegalStateException. Every block uses the same subkeys, so reset has nothing to clear.
 */
public final class IdeaCipher implements BlockCipher {
  private int[] subkeys = null;
  public final void init(boolean encrypting, CipherParameters params) {
    if (params instanceof ByteData) {
      byte[] key = ((ByteData) params).getData();
      int[] sub;
      if (!encrypting) {
        int[] raw = expandKey(key);// 展开密钥
        // 创建解密密钥
        int pos = 52;
        int[] dk = new int[52];
        int[] k = new int[6];
        int rp   = 0;

        k[0] = raw[rp++];
        k[1] = raw[rp++];
        k[2] = raw[rp++];
        k[3] = raw[rp++];

        // dk is filled from its end backwards: the first four encryption subkeys become its last
        // four, as multiplicative inverses and additive negations mod 65536. For example, k[1] = 1
        // gives 0xffff.
        int t1 = mulInverse(k[0]);
        int t2 = (0 - k[1]) & 0xffff;
        int t3 = (0 - k[2]) & 0xffff;
        int t4 = mulInverse(k[3]);

        //
        // final 变换
        //
        pos--;
        dk[pos] = t4;
        pos--;
        dk[pos] = t3;
        pos--;
        dk[pos] = t2;
        pos--;
        dk[pos] = t1;

        int round = 1;
        //
        // 中间变换
        //
        while (round < 8) {
          // The two MA subkeys are written second-then-first going backwards, so read forwards
          // they keep their original order.
          int addA = raw[rp++];
          k[4] = raw[rp++];
          k[5] = addA;
          pos--;
          dk[pos] = k[4];
          pos--;
          dk[pos] = k[5];

          k[0] = raw[rp++];
          k[1] = raw[rp++];
          k[2] = raw[rp++];
          k[3] = raw[rp++];

          int mulA = mulInverse(k[0]);
          int negA = (0 - k[1]) & 0xffff;
          int negB = (0 - k[2]) & 0xffff;
          int mulB = mulInverse(k[3]);

          // Written backwards, these land forwards as mulA, negB, negA, mulB, swapping the two
          // additive keys to match the way each crypt round swaps x2 and x3.
          pos--;
          dk[pos] = mulB;
          pos--;
          dk[pos] = negA;
          pos--;
          dk[pos] = negB;
          pos--;
          dk[pos] = mulA;

          round++;
        }

        int addC = raw[rp++];
        k[4] = raw[rp++];
        k[5] = addC;
        pos--;
        dk[pos] = k[4];
        pos--;
        dk[pos] = k[5];

        k[0] = raw[rp++];
        k[1] = raw[rp++];
        k[2] = raw[rp++];
        // rp is not advanced after this read, which takes index 51, the last of raw's 52 entries.
        k[3] = raw[rp];

        int mulA = mulInverse(k[0]);
        int negA = (0 - k[1]) & 0xffff;
        int negB = (0 - k[2]) & 0xffff;
        int mulB = mulInverse(k[3]);

        // This group becomes dk[0..3], the first keys decryption uses. It keeps the additive keys
        // unswapped because it undoes the output transform, which has no swap.
        pos--;
        dk[pos] = mulB;
        pos--;
        dk[pos] = negB;
        pos--;
        dk[pos] = negA;
        pos--;
        dk[pos] = mulA;

        sub = dk;
      }
      else {
        sub = expandKey(key);// 创建加密密钥
      }
      this.subkeys = sub;
      return;
    }
    // Any params other than ByteData is rejected. A null params fails instanceof and then throws
    // NullPointerException from getClass.
    throw new IllegalArgumentException("invalid parameter passed to IDEA init - " + params.getClass().getName());
  }

  public final int getBlockSize() {
    return 8;
  }

  public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
    if (subkeys == null) {
      throw new IllegalStateException("IDEA engine not initialised");
    }

    // A short input or output buffer is an error; nothing is written.
    if ((inOff + 8) > in.length) {
      throw new IllegalArgumentException("input buffer too short");
    }

    if ((outOff + 8) > out.length) {
      throw new IllegalArgumentException("output buffer too short");
    }

    crypt(subkeys, in, inOff, out, outOff);
    return 8;
  }

  public final void reset() {}

  private static int readWord(byte[] in, int off) {
    // Reads a big-endian unsigned 16-bit word: bytes 0x12 and 0xFE give 0x12FE.
    return ((in[off] << 8) & 0x0000ff00) + (in[off+1] & 0xff);
  }

  private static void writeWord(int x, byte[] out, int offset) {
    out[offset]   = (byte)(x >>> 8);
    out[offset+1] = (byte)(x >>> 0);
  }

  private static int mulMod(int x, int y) {
    int result;
    // Multiplies mod 65537 with 0 standing for 65536. Since 65536 is -1 mod 65537, x = 0 gives
    // 65537 - y.
    if (x == 0) {
      result = (65537 - y);
    }
    else if (y == 0) {
      result = (65537 - x);
    }
    else {
      int low   = (x * y) & 0xffff;
      int high  = (x * y) >>> 16;

      // Uses 65536 ≡ -1 mod 65537, so the product reduces to low - high, plus 65537 when that is
      // negative. After masking, adding 65537 is the same as adding 1. Example: 256 * 512 =
      // 0x20000 gives low 0 and high 2, so 0 - 2 + 1 = -1, which masks to 65535. The product fits
      // in 32 unsigned bits, hence the >>>.
      result = low - high + ((low < high) ? 1 : 0);
    }
    return result & 0xffff;
  }


  //
  // IDEA 处理一个 8 字节分组
  //
  private void crypt(int[] keys, byte[] in, int off, byte[] out, int outOff) {
    int keyIdx =  0;
    int x1  = readWord(in, off);
    int x2  = readWord(in, off+2);
    int x3  = readWord(in, off+4);
    int x4  = readWord(in, off+6);

    int round = 0;
    while (round < 8) {
      // Each of the eight rounds uses six subkeys, so keyIdx reaches 48 before the output
      // transform uses subkeys 48 to 51.
      x1 = mulMod(x1, keys[keyIdx++]);
      x2 = x2 + keys[keyIdx++];
      x2 = x2 & 0xffff;
      x3 = x3 + keys[keyIdx++];
      x3 = x3 & 0xffff;
      x4 = mulMod(x4, keys[keyIdx++]);

      // t0 and t1 keep the pre-mix x3 and x2, so the final XORs both apply the MA output and swap
      // the two middle words.
      int t0 = x3;
      int t1 = x2;
      x3 = x3 ^ x1;
      x2 = x2 ^ x4;
      x3 = mulMod(x3, keys[keyIdx++]);
      x2 = x2 + x3;
      x2 = x2 & 0xffff;
      x2 = mulMod(x2, keys[keyIdx++]);
      x3 = x3 + x2;
      x3 = x3 & 0xffff;

      x1 = x1 ^ x2;
      x4 = x4 ^ x3;
      x2 = x2 ^ t0;
      x3 = x3 ^ t1;

      round++;
    }
    x1 = mulMod(x1, keys[keyIdx++]);
    // The output transform adds into x3 before x2 and writes x3 in the second word, which undoes
    // the middle-word swap of the last round.
    x3 = x3 + keys[keyIdx++];

    x3 = x3 & 0xffff;
    x2 = x2 + keys[keyIdx++];

    x2 = x2 & 0xffff;
    x4 = mulMod(x4, keys[keyIdx]);

    writeWord(x1, out, outOff);
    writeWord(x3, out, outOff+2);
    writeWord(x2, out, outOff+4);
    writeWord(x4, out, outOff+6);
  }

  //
  // 创建加密密钥
  //
  private int[] expandKey(byte[] key) {
    int[] result = new int[52];

    // 不足 16 字节的密钥在前面补零
    if (key.length < 16) {
      // A key shorter than 16 bytes is right-aligned in zeros, so a 2-byte key ends up in bytes 14
      // and 15. Bytes past the 16th of a longer key are never read.
      byte[] tmp = new byte[16];

      System.arraycopy(key, 0, tmp, tmp.length - key.length, key.length);

      key = tmp;
    }

    //
    // 前 8 个子密钥直接取自密钥字节
    //
    for (int i=0; i<8; i++) {
      result[i] = readWord(key, i<<1);
    }

    //
    // 结果中剩余的密钥已填充
    //
    for (int j=8; j<52; j++)
    {
      // Each group of eight subkeys is the 128-bit key rotated left by 25 more bits. j & 7 chooses
      // which earlier words supply those bits, and the last two positions of a group wrap back to
      // the start of the previous group.
      if ((j & 0x7) < 6) {
        result[j] = ((result[j- 7] & 0x007f) << 9 | result[j- 6] >> 7) & 0xffff;
      }
      else if ((j & 0x7) == 6) {
        result[j] = ((result[j- 7] & 0x007f) << 9 | result[j-14] >> 7) & 0xffff;
      }
      else {
        result[j] = ((result[j-15] & 0x007f) << 9 | result[j-14] >> 7) & 0xffff;
      }
    }

    return result;
  }

  //
  // 模 65537 的乘法逆元
  //
  private static int mulInverse(int x) {
    // 0 and 1 are returned unchanged because each is its own inverse, with 0 standing for 65536.
    if (x < 2) {
      return x;
    }

    // Runs extended Euclid on 65537 and x, keeping the coefficients mod 65536. t1 holds a negated
    // coefficient, hence the 1 - t1 on return. Example: x = 2 gives t1 = 32768 and y = 1, so the
    // result is (1 - 32768) & 0xffff = 32769, and 2 * 32769 = 65538 ≡ 1.
    int t1 = 65537 / x;
    int y = 65537 % x;

    if (y == 1) {
      return (1 - t1) & 0xffff;
    }

    int t0 = 1;

    for (;;) {
      int q = x / y;
      x %= y;
      t0 += (q * t1);
      t0 &= 0xffff;
      if (x == 1) {
        return t0;
      }

      q = y / x;
      y %= x;
      t1 += (q * t0);
      t1 &= 0xffff;

      if (y == 1) {
        return (1 - t1) & 0xffff;
      }
    }
  }
}
