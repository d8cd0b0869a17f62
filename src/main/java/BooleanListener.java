public interface BooleanListener extends PacketHandler {
    /**
     * Callback with an event code and the new flag. Implementers must also handle packets.
     */
    public abstract void onChanged(int event, boolean value);
}
