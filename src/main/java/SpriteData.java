/*
 * Loads sprite layout tables from a resource named pattern + slot + ".bin" and caches them by slot
 * in a Dispatcher. load returns the cached object when there is one. Otherwise it reads the file
 * through readFrom and caches the result even if reading failed, so a missing or short file leaves
 * an object with null or partial tables that is not read again. Each table is stored as a length
 * followed by that many values.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData
{
    byte layerCount;
    
    String resourceName;
    byte[] layerPartCounts;
    byte[] partTiles;
    byte[] partClipCounts;
    byte[] clipRecords;
    byte[] layerFrameCounts;
    byte[] frameStepCounts;
    byte[] stepCellCounts;
    
    short[] cellRecords;
    
    static Dispatcher spriteCache = new Dispatcher(64);
    static Dispatcher pictureCache = new Dispatcher(32);
    static Dispatcher stateCache = new Dispatcher(64);
    
    /**
     * The cache key is the slot alone, so within one cache the pattern does not separate entries.
     */
    static SpriteData load(String pattern, int slot, Dispatcher cache)
    {
        Object existing = cache.get(new Integer(slot));
        if(existing != null)
            return (SpriteData)existing;
        
        SpriteData sprite = new SpriteData();
        DataInputStream reader = null;
        try
        {
            reader = new DataInputStream(UiUtil.openResource(pattern + slot + ".bin"));
            sprite.resourceName = pattern;
            sprite.readFrom(reader);
        }
        catch(Exception e)
        {
        }
        finally
        {
        	try
            { if(reader != null) reader.close(); }
        	catch(Exception e)
            {}
        }
        // Caches the object whether or not the read succeeded, so a failed load is never retried
        // for this slot.
        cache.put(new Integer(slot), sprite);
        return sprite;
    }

    private void readFrom(DataInputStream reader)
    {
        try
        {
        	// Tables are read in a fixed order. clipRecords, stepCellCounts and cellRecords have
        	// short lengths; the rest have signed byte lengths, which cover 0 to 127.
        	layerCount = reader.readByte();
        	byte layerPartCountsLength=reader.readByte();
        	layerPartCounts = new byte[layerPartCountsLength];
        	for (int i = 0; i < layerPartCountsLength; i++) layerPartCounts[i]= reader.readByte();
        	byte partTilesLength=reader.readByte();
        	partTiles = new byte[partTilesLength];
        	for (int i = 0; i < partTilesLength; i++) partTiles[i]= reader.readByte();	
        	byte partClipCountsLength=reader.readByte();
        	partClipCounts = new byte[partClipCountsLength];
        	for (int i = 0; i < partClipCountsLength; i++) partClipCounts[i]= reader.readByte();
        	short clipRecordsLength=reader.readShort();
        	clipRecords = new byte[clipRecordsLength];
        	for (int i = 0; i < clipRecordsLength; i++) clipRecords[i]= reader.readByte();
        	byte layerFrameCountsLength=reader.readByte();
        	layerFrameCounts = new byte[layerFrameCountsLength];
        	for (int i = 0; i < layerFrameCountsLength; i++) layerFrameCounts[i]= reader.readByte();
        	byte frameStepCountsLength=reader.readByte();
        	frameStepCounts = new byte[frameStepCountsLength];
        	for (int i = 0; i < frameStepCountsLength; i++) frameStepCounts[i]= reader.readByte();
        	short stepCellCountsLength=reader.readShort();
        	stepCellCounts = new byte[stepCellCountsLength];
        	for (int i = 0; i < stepCellCountsLength; i++) stepCellCounts[i]= reader.readByte();
        	short cellRecordsLength=reader.readShort();
        	cellRecords = new short[cellRecordsLength];
        	// Each cell value is read as one signed byte and widened into the short array.
        	for (int i = 0; i < cellRecordsLength; i++) cellRecords[i]= reader.readByte();	
        }
        catch(IOException e)
        {
        }
    }
}
