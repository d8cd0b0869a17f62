/**
 * A plain holder for a profession, eight slot item ids, eleven attributes and a label.
 */
public final class ItemData
{
    public byte profession;
    public int[] slotItemIds = new int[8];
    
    public short[] attributes = new short[11];
    
    public String label = "";
}
