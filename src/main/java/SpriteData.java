import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData
{
    byte version;
    
    String resourceName;
    byte[] header;
    byte[] palette;
    byte[] mask;
    byte[] frameOffsets;
    byte[] pixels;
    byte[] colors;
    byte[] extra;
    
    short[] frameIndex;
    
    static Dispatcher spriteCache = new Dispatcher(64);
    static Dispatcher pictureCache = new Dispatcher(32);
    static Dispatcher stateCache = new Dispatcher(64);
    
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
        cache.put(new Integer(slot), sprite);
        return sprite;
    }

    private void readFrom(DataInputStream reader)
    {
        try
        {
        	version = reader.readByte();
        	byte headerCount=reader.readByte();
        	header = new byte[headerCount];
        	for (int i = 0; i < headerCount; i++) header[i]= reader.readByte();
        	byte paletteCount=reader.readByte();
        	palette = new byte[paletteCount];
        	for (int i = 0; i < paletteCount; i++) palette[i]= reader.readByte();	
        	byte maskCount=reader.readByte();
        	mask = new byte[maskCount];
        	for (int i = 0; i < maskCount; i++) mask[i]= reader.readByte();
        	short frameOffsetsCount=reader.readShort();
        	frameOffsets = new byte[frameOffsetsCount];
        	for (int i = 0; i < frameOffsetsCount; i++) frameOffsets[i]= reader.readByte();
        	byte pixelsCount=reader.readByte();
        	pixels = new byte[pixelsCount];
        	for (int i = 0; i < pixelsCount; i++) pixels[i]= reader.readByte();
        	byte colorsCount=reader.readByte();
        	colors = new byte[colorsCount];
        	for (int i = 0; i < colorsCount; i++) colors[i]= reader.readByte();
        	short extraCount=reader.readShort();
        	extra = new byte[extraCount];
        	for (int i = 0; i < extraCount; i++) extra[i]= reader.readByte();
        	short frameIndexCount=reader.readShort();
        	frameIndex = new short[frameIndexCount];
        	for (int i = 0; i < frameIndexCount; i++) frameIndex[i]= reader.readByte();	
        }
        catch(IOException e)
        {
        }
    }
}
