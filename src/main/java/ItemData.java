public final class ItemData
{
    public byte kind;
    public int[] stats = new int[8];
    
    public short[] counts = new short[11];
    
    public String label = "";
}
