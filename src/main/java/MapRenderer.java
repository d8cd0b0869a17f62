import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {
	static Dispatcher tileImages = new Dispatcher(64);
	static Dispatcher overlayImages = new Dispatcher(32);
	static Dispatcher effectImages = new Dispatcher(64);

	/**
	 * Draws every cell of one frame. Offsets into the packed arrays are running sums: with colors
	 * {3,2}, frameIndex 1 and index 1, frameBase is 3+1=4. A layer, frame or index out of range
	 * draws nothing.
	 */
	private static void drawTiles(Graphics graphics, SpriteData sprite, int layer,
			int frame, int index, int originX, int originY, int flipMode,
			int frameIndex, int excludeA, int excludeB,
			int variantOffset, int layerType) {
		if (layer >= sprite.version || frame >= sprite.pixels[layer]
				|| index >= sprite.colors[frameIndex]) {
			return;
		}

		int frameBase = 0;
		for (int k = 0; k < frameIndex; k++) {
			frameBase += sprite.colors[k];
		}
		frameBase += index;
		byte cellCount = sprite.extra[frameBase];
		
		int pixelBase = 0;
		for (int k = 0; k < frameBase; k++) {
			pixelBase += sprite.extra[k];
		}
		
		int partBase = 0;
		for (int k = 0; k < layer; k++) {
			partBase += sprite.header[k];
		}
		
		for (int n = 0; n < cellCount; n++) {
			int mode = layerType;
			int variant = variantOffset;
			int exclB = excludeB;
			int exclA = excludeA;
			int partStart = partBase;
			int pixelStart = pixelBase;
			int flip = flipMode;
			int oy = originY;
			int ox = originX;
			int cellNo = n;
			int layerNo = layer;
			SpriteData spr = sprite;
			Graphics g = graphics;

			int cellIdx = pixelStart + cellNo;
			// Each cell takes four frameIndex entries: tile, slot, x offset and y offset. The tile
			// is read unsigned, so it ranges from 0 to 255.
			int tile = spr.frameIndex[cellIdx << 2] & 0xFF;
			boolean skip = false;
			
			// decide per layer type whether this cell is drawn
			if (mode == 1) {
				// Mode 1 drops tiles 1 to 22, except the one equal to exclA.
				if (tile > 0 && tile <= 22 && tile != exclA) {
					skip = true;
				}
			} else if (mode == 3 || mode == 0) {
				// Modes 0 and 3 keep only these tiles: the one in 5 to 8 whose distance from 5
				// equals variant, the one in 10 to 13 equal to exclB, and, in the 30 to 84 bands,
				// the one equal to exclA.
				if ((tile >= 5 && tile <= 8 && tile - 5 != variant)
						|| (tile >= 10 && tile <= 13 && tile != exclB)
						|| ((tile >= 30 && tile <= 34 || tile >= 40 && tile <= 44
								|| tile >= 50 && tile <= 54 || tile >= 60 && tile <= 64
								|| tile >= 70 && tile <= 74 || tile >= 80 && tile <= 84)
								&& tile != exclA)) {
					skip = true;
				}
			} else if (mode == 5) {
				// Mode 5 never draws tiles 5 to 8. Among tiles 10 to 13 it keeps only exclB.
				if ((tile >= 5 && tile <= 8) || (tile >= 10 && tile <= 13 && tile != exclB)) {
					skip = true;
				}
			}
			
			if (!skip && (mode == 1 && tile > 0 && tile <= 22) && tile != exclA) {
				skip = true;
			}
			
			if (skip)
				continue;
			
			int dx = -spr.frameIndex[(cellIdx << 2) + 2] + ox;
			int dy = -spr.frameIndex[(cellIdx << 2) + 3] + oy;
			int found = 0;
			// If the tile matches no palette entry of this layer, found stays 0 and the first
			// part's records are used.
			for (int j = partStart; j < (partStart + spr.header[layerNo]); j++) {
				if (tile == spr.palette[j]) {
					found = j;
					break;
				}
			}
			short slot = spr.frameIndex[(cellIdx << 2) + 1];
			int offset = 0;
			for (int k = 0; k < found; k++) {
				offset += spr.mask[k];
			}
			int dataIdx = offset + slot;
			// Each frameOffsets record is five bytes: the transform, then source x, y, width and
			// height, each read unsigned.
			byte transform = spr.frameOffsets[(dataIdx) * 5];
			int srcX = spr.frameOffsets[(dataIdx) * 5 + 1] & 0xFF;
			int srcY = spr.frameOffsets[(dataIdx) * 5 + 2] & 0xFF;
			int srcW = spr.frameOffsets[(dataIdx) * 5 + 3] & 0xFF;
			int srcH = spr.frameOffsets[(dataIdx) * 5 + 4] & 0xFF;
			Image image;
			// Images are cached by tile id in a separate cache per mode: mode 1 uses overlays,
			// mode 4 uses effects, and every other mode uses tiles.
			if (mode == 1) {
				image = UiUtil.loadImage(tile, overlayImages, spr.resourceName);
			} else if (mode == 4) {
				image = UiUtil.loadImage(tile, effectImages, spr.resourceName);
			} else {
				image = UiUtil.loadImage(tile, tileImages, spr.resourceName);
			}
			if (image == null)
				continue;

			// Flip mode 3 swaps transforms 0 and 4, and 5 and 6. Any other transform passes
			// through unchanged.
			if (flip == 3) {
				switch (transform) {
				case 0:
					transform = 4;
					break;
				case 4:
					transform = 0;
					break;
				case 5:
					transform = 6;
					break;
				case 6:
					transform = 5;
					break;
				}
				UiUtil.drawImageFlipped(g, image, -spr.frameIndex[(cellIdx << 2) + 2], -spr.frameIndex[(cellIdx << 2) + 3], srcX, srcY, srcW, srcH, ox, oy, transform, flip);
			} else if (transform == 0) {
				UiUtil.drawImageAt(g, image, dx, dy, srcX, srcY, srcW, srcH);
			} else {
				UiUtil
						.drawImageFlipped(g, image, -spr.frameIndex[(cellIdx << 2) + 2],
								-spr.frameIndex[(cellIdx << 2) + 3], srcX, srcY, srcW, srcH,
								ox, oy, transform, flip);
			}
		}
	}

	/**
	 * Draws frame skillA of layer 0. A negative skillB draws nothing, but it still advances and
	 * wraps to 0 at the cell count.
	 */
	static void drawLayer(Graphics graphics, SpriteData sprite,
			UnitState unit, int x, int y, int offX, int offY, boolean advance, byte flip) {
		if (unit.skillA == -1 || sprite == null || sprite.frameIndex == null
				|| sprite.version <= 0 || sprite.pixels[0] <= unit.skillA) {
			return;
		}
		int frame = 0 + unit.skillA;
		byte cellCount = sprite.colors[frame];
		if (unit.skillB >= 0) {
			drawTiles(graphics, sprite, 0, unit.skillA, unit.skillB % cellCount, x - offX, y - offY, flip, frame, unit.pose, unit.frameRate, unit.team, unit.facing);
		}
		if (advance) {
			unit.skillB++;
			if (unit.skillB >= cellCount) {
				unit.skillB = 0;
			}
		}
	}

	/**
	 * anim[1] is the frame, anim[3] the cell counter and anim[2] the cell to restart from. Each
	 * completed pass drops the head of the queue.
	 */
	static void drawAnimated(Graphics graphics, int spriteId,
			int spriteType, int excludeA, int excludeB, byte[] anim, Vector queue,
			int x, int y, int offX, int offY, boolean advance, byte flip) {
		SpriteData sprite = ActorManager.getSpriteSet(spriteId, spriteType);
		if (anim[1] == -1 || sprite == null || sprite.pixels == null || sprite.pixels[0] <= anim[1]) {
			return;
		}
		int frame = 0 + anim[1];
		byte cellCount = sprite.colors[frame];
		
		if (anim[3] >= 0) {
			// spriteType is passed as the variant and spriteId as the layer type, so spriteId
			// selects the skip rules and the image cache.
			drawTiles(graphics, sprite, 0, anim[1], anim[3] % cellCount, x - offX, y - offY, flip, frame, excludeA, excludeB, spriteType, spriteId);
		}
		
		if (advance) {
			anim[3]++;
			if (anim[3] >= cellCount) {
				anim[3] = anim[2];
				if (queue != null && !queue.isEmpty()) {
					queue.removeElementAt(0);
				}
			}
		}
	}
}
