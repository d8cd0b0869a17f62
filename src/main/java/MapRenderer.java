import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {
	static Dispatcher tileImages = new Dispatcher(64);
	static Dispatcher overlayImages = new Dispatcher(32);
	static Dispatcher effectImages = new Dispatcher(64);

	/**
	 * Draws every cell of one frame. Offsets into the packed arrays are running sums: with
	 * frameStepCounts {3,2}, frameIndex 1 and index 1, frameBase is 3+1=4. A layer, frame or index
	 * out of range draws nothing.
	 */
	private static void drawTiles(Graphics graphics, SpriteData sprite, int layer,
			int frame, int index, int originX, int originY, int flipMode,
			int frameIndex, int excludeA, int excludeB,
			int variantOffset, int layerType) {
		if (layer >= sprite.layerCount || frame >= sprite.layerFrameCounts[layer]
				|| index >= sprite.frameStepCounts[frameIndex]) {
			return;
		}

		int frameBase = 0;
		for (int k = 0; k < frameIndex; k++) {
			frameBase += sprite.frameStepCounts[k];
		}
		frameBase += index;
		byte cellCount = sprite.stepCellCounts[frameBase];
		
		int cellBase = 0;
		for (int k = 0; k < frameBase; k++) {
			cellBase += sprite.stepCellCounts[k];
		}
		
		int partBase = 0;
		for (int k = 0; k < layer; k++) {
			partBase += sprite.layerPartCounts[k];
		}
		
		for (int n = 0; n < cellCount; n++) {
			int cellIdx = cellBase + n;
			// Each cell takes four cellRecords entries: tile, slot, x offset and y offset. The tile
			// is read unsigned, so it ranges from 0 to 255.
			int tile = sprite.cellRecords[cellIdx << 2] & 0xFF;
			boolean skip = false;
			
			// decide per layer type whether this cell is drawn
			if (layerType == 1) {
				// Mode 1 drops tiles 1 to 22, except the one equal to excludeA.
				if (tile > 0 && tile <= 22 && tile != excludeA) {
					skip = true;
				}
			} else if (layerType == 3 || layerType == 0) {
				// Modes 0 and 3 keep only these tiles: the one in 5 to 8 whose distance from 5
				// equals variantOffset, the one in 10 to 13 equal to excludeB, and, in the 30 to 84 bands,
				// the one equal to excludeA.
				if ((tile >= 5 && tile <= 8 && tile - 5 != variantOffset)
						|| (tile >= 10 && tile <= 13 && tile != excludeB)
						|| ((tile >= 30 && tile <= 34 || tile >= 40 && tile <= 44
								|| tile >= 50 && tile <= 54 || tile >= 60 && tile <= 64
								|| tile >= 70 && tile <= 74 || tile >= 80 && tile <= 84)
								&& tile != excludeA)) {
					skip = true;
				}
			} else if (layerType == 5) {
				// Mode 5 never draws tiles 5 to 8. Among tiles 10 to 13 it keeps only excludeB.
				if ((tile >= 5 && tile <= 8) || (tile >= 10 && tile <= 13 && tile != excludeB)) {
					skip = true;
				}
			}
			
			if (!skip && (layerType == 1 && tile > 0 && tile <= 22) && tile != excludeA) {
				skip = true;
			}
			
			if (skip)
				continue;
			
			int dx = -sprite.cellRecords[(cellIdx << 2) + 2] + originX;
			int dy = -sprite.cellRecords[(cellIdx << 2) + 3] + originY;
			int found = 0;
			// If the tile matches no partTiles entry of this layer, found stays 0 and the first
			// part's records are used.
			for (int j = partBase; j < (partBase + sprite.layerPartCounts[layer]); j++) {
				if (tile == sprite.partTiles[j]) {
					found = j;
					break;
				}
			}
			short slot = sprite.cellRecords[(cellIdx << 2) + 1];
			int offset = 0;
			for (int k = 0; k < found; k++) {
				offset += sprite.partClipCounts[k];
			}
			int dataIdx = offset + slot;
			// Each clipRecords record is five bytes: the transform, then source x, y, width and
			// height, each read unsigned.
			byte transform = sprite.clipRecords[(dataIdx) * 5];
			int srcX = sprite.clipRecords[(dataIdx) * 5 + 1] & 0xFF;
			int srcY = sprite.clipRecords[(dataIdx) * 5 + 2] & 0xFF;
			int srcW = sprite.clipRecords[(dataIdx) * 5 + 3] & 0xFF;
			int srcH = sprite.clipRecords[(dataIdx) * 5 + 4] & 0xFF;
			Image image;
			// Images are cached by tile id in a separate cache per mode: mode 1 uses overlays,
			// mode 4 uses effects, and every other mode uses tiles.
			if (layerType == 1) {
				image = UiUtil.loadImage(tile, overlayImages, sprite.resourceName);
			} else if (layerType == 4) {
				image = UiUtil.loadImage(tile, effectImages, sprite.resourceName);
			} else {
				image = UiUtil.loadImage(tile, tileImages, sprite.resourceName);
			}
			if (image == null)
				continue;

			// Flip mode 3 swaps transforms 0 and 4, and 5 and 6. Any other transform passes
			// through unchanged.
			if (flipMode == 3) {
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
				UiUtil.drawImageFlipped(graphics, image, -sprite.cellRecords[(cellIdx << 2) + 2], -sprite.cellRecords[(cellIdx << 2) + 3], srcX, srcY, srcW, srcH, originX, originY, transform, flipMode);
			} else if (transform == 0) {
				UiUtil.drawImageAt(graphics, image, dx, dy, srcX, srcY, srcW, srcH);
			} else {
				UiUtil
						.drawImageFlipped(graphics, image, -sprite.cellRecords[(cellIdx << 2) + 2],
								-sprite.cellRecords[(cellIdx << 2) + 3], srcX, srcY, srcW, srcH,
								originX, originY, transform, flipMode);
			}
		}
	}

	/**
	 * Draws frame animFrame of layer 0. A negative animStep draws nothing, but it still advances and
	 * wraps to 0 at the cell count.
	 */
	static void drawLayer(Graphics graphics, SpriteData sprite,
			UnitState unit, int x, int y, int offX, int offY, boolean advance, byte flip) {
		if (unit.animFrame == -1 || sprite == null || sprite.cellRecords == null
				|| sprite.layerCount <= 0 || sprite.layerFrameCounts[0] <= unit.animFrame) {
			return;
		}
		int frame = unit.animFrame;
		byte cellCount = sprite.frameStepCounts[frame];
		if (unit.animStep >= 0) {
			drawTiles(graphics, sprite, 0, unit.animFrame, unit.animStep % cellCount, x - offX, y - offY, flip, frame, unit.pose, unit.frameRate, unit.look, unit.kind);
		}
		if (advance) {
			unit.animStep++;
			if (unit.animStep >= cellCount) {
				unit.animStep = 0;
			}
		}
	}

	/**
	 * anim[1] is the frame, anim[3] the cell counter and anim[2] the cell to restart from. Each
	 * completed pass drops the head of the queue.
	 */
	static void drawAnimated(Graphics graphics, int spriteType,
			int spriteId, int excludeA, int excludeB, byte[] anim, Vector queue,
			int x, int y, int offX, int offY, boolean advance, byte flip) {
		SpriteData sprite = ActorManager.getSpriteSet(spriteType, spriteId);
		if (anim[1] == -1 || sprite == null || sprite.layerFrameCounts == null || sprite.layerFrameCounts[0] <= anim[1]) {
			return;
		}
		int frame = anim[1];
		byte cellCount = sprite.frameStepCounts[frame];
		
		if (anim[3] >= 0) {
			// spriteId is passed as the variant and spriteType as the layer type, so spriteType
			// selects the skip rules and the image cache.
			drawTiles(graphics, sprite, 0, anim[1], anim[3] % cellCount, x - offX, y - offY, flip, frame, excludeA, excludeB, spriteId, spriteType);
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
