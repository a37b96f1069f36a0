/*
 * Draws single cells from an image cut into an equal grid of columns by rows. drawFrame turns an
 * anchor into a top-left position and skips the frame if it misses the current clip. Otherwise it
 * narrows the clip to the cell, draws the whole image offset so the chosen cell lands at that
 * position, and restores the caller's clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	private Image image;
	private int frameWidth, frameHeight, columns, rows;
	
	public SpriteSheet(Image image, int columns, int rows) {
		this.image = image;
		// Integer division drops leftover pixels; a 100-pixel-wide image in 3 columns gives
		// 33-pixel frames.
		frameWidth = image.getWidth() / columns;
		frameHeight = image.getHeight() / rows;
		this.columns = columns;
		this.rows = rows;
	}

	public final void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
		
		int prevClipX = g.getClipX();
		int prevClipY = g.getClipY();
		int prevClipWidth = g.getClipWidth();
		int prevClipHeight = g.getClipHeight();
			
		int halfFrameWidth = frameWidth >> 1;
		int halfFrameHeight = frameHeight >> 1;
		int halfClipWidth = prevClipWidth >> 1;
		int halfClipHeight = prevClipHeight >> 1;
		
		// Anchor combinations not listed here, TOP|LEFT among them, leave x and y as the top-left
		// corner.
		switch (anchor) {
			case Graphics.HCENTER + Graphics.VCENTER:
				x -= halfFrameWidth;
				y -= halfFrameHeight;
				break;
			case Graphics.HCENTER + Graphics.BOTTOM:
				x -= halfFrameWidth;
				y -= frameHeight;
				break;
			case Graphics.HCENTER + Graphics.TOP:
				x -= halfFrameWidth;
				break;
			case Graphics.LEFT + Graphics.VCENTER:
				y -= halfFrameHeight;
				break;
			case Graphics.LEFT + Graphics.BOTTOM:
				y -= frameHeight;
				break;
			case Graphics.RIGHT + Graphics.VCENTER:
				x -= frameWidth;
				y -= halfFrameHeight;
				break;
			case Graphics.RIGHT + Graphics.BOTTOM:
				x -= frameWidth;
				y -= frameHeight;
				break;
			case Graphics.RIGHT + Graphics.TOP:
				x -= frameWidth;
				break;
		}
	
		// Overlap test on centres: the frame meets the clip only if, on each axis, the distance
		// between centres is below the sum of the half-sizes.
		int diffX = (x+halfFrameWidth) - (prevClipX+halfClipWidth);
		if (diffX < 0) {
			diffX = -diffX;
		}
		int diffY = (y+halfFrameHeight) - (prevClipY+halfClipHeight);
		if (diffY<0) {
			diffY = -diffY;
		}
	
		if ((diffX < (halfFrameWidth + halfClipWidth)) && (diffY < (halfFrameHeight + halfClipHeight))) {
	
			int clipX = x;
			int clipY = y;
			int clipWidth = frameWidth;
			int clipHeight = frameHeight;
			int clipRight = prevClipX + prevClipWidth;
			int clipBottom = prevClipY + prevClipHeight;
			int frameRight = x + frameWidth;
			int frameBottom = y + frameHeight;
				
			// Clip edges that fall inside the frame replace the frame's edges, giving the
			// intersection of frame and clip.
			if ((prevClipX > x) && (prevClipX < frameRight)) {
				clipX = prevClipX;
			}
		
			if ((prevClipY > y) && (prevClipY < frameBottom)) {
				clipY = prevClipY;
			}
		
			if ((clipRight > clipX) && (clipRight < frameRight)) {
				clipWidth = clipRight - clipX;
			}
		
			if ((clipBottom > clipY) && (clipBottom < frameBottom)) {
				clipHeight = clipBottom - clipY;
			}

			g.setClip(clipX, clipY, clipWidth, clipHeight);
		
			// Cells are numbered row by row; with 4 columns, frame 6 is column 2, row 1.
			int xx = (frame % columns) * frameWidth;
			int yy = (frame / columns) * frameHeight;
			// clipRect keeps the drawing within the frame's own rectangle.
			g.clipRect(x, y, frameWidth, frameHeight);
			g.drawImage(image, x-xx, y-yy, Graphics.TOP + Graphics.LEFT);
			g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
		}
	}

	public final int getFrameHeight() {
		return frameHeight;
	}
	
	public final int getFrameWidth() {
		return frameWidth;
	}	
}
