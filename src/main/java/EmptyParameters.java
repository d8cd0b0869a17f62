/**
 * A CipherParameters implementation that declares no fields or methods.
 */
public final class EmptyParameters implements CipherParameters {
}
