/**
 * Marker for what a BlockCipher is initialised with (ByteData, KeyParameter, EmptyParameters).
 */
public interface CipherParameters {
}
