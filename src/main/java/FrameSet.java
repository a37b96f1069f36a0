/*
 * Loads a table of animation frames for one sprite image and draws a chosen frame. Each frame is a
 * row of integer cells; a bit mask says which columns exist, and columnIndex maps a column's bit
 * number to its position in the row. The constructor picks either the packed format, with a
 * header, mask and flags, or the simple format, with a fixed mask and signed bytes. drawFrame
 * clips a frame's rectangle to the clipMin and clipMax bounds, then draws the whole image shifted
 * by the frame's origin.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet {

    /**
     * Bit numbers in the column mask for each kind of cell; they index columnIndex, not the row
     * itself.
     */
    static int widthColumn = 3;
    static int heightColumn = 4;
    static int originXColumn = 1;
    static int originYColumn = 2;
    static int shiftXColumn = 5;
    static int shiftYColumn = 6;
    /**
     * Holds -1 for a column absent from the loaded data.
     */
    int[] columnIndex;
    int[][] cells;
    Image image = null;
    int columnMask;
    int columnCount;
    int drawWidth;
    int drawHeight;
    short frameCount = 0;
    int flags;
    /**
     * Drawing bounds; both readers set the maximum to 176 by 208.
     */
    int clipMinX = 0, clipMinY = 0, clipMaxX = 0, clipMaxY = 0;
    /**
     * The last drawn rectangle after clipping, left in these fields by drawFrame.
     */
    int drawX;
    int drawY;

    public FrameSet(Image image, String path, boolean simple) {
        columnIndex = new int[32];
        try {
            System.gc();
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            if (simple) {
                readSimple(image, stream);
            } else {
                readPacked(image, stream);
            }
            stream.close();
            System.gc();
        } catch (Exception ex) {
        }
    }

    private void readPacked(Image image, DataInputStream stream) {
        this.image = image;
        cells = null;
        System.gc();
        try {
            int i;
            int mask;
            // The first two header bytes are read and discarded.
            stream.readUnsignedShort();
            // Flag bit 0 selects 16-bit cells instead of 8-bit cells.
            flags = stream.readUnsignedByte();
            frameCount = (short) stream.readUnsignedShort();
            columnMask = stream.readInt();
            columnCount = 0;
            // each set bit in the mask marks a column present in the data
            for (i = 0; i < 31; i++) {
                mask = 1 << i;
                if ((columnMask & mask) == mask) {
                    columnIndex[i] = columnCount++;
                } else {
                    columnIndex[i] = -1;
                }
            }
            cells = new int[frameCount][columnCount];
            for (i = 0; i < frameCount; i++) {
                for (int j = 0; j < columnCount; j++) {
                    if ((flags & 1) == 1) {
                        // Shift columns are read signed so that frames can move left or up; every
                        // other column is read unsigned.
                        if (j != columnIndex[shiftXColumn] && j != columnIndex[shiftYColumn]) {
                            cells[i][j] = stream.readUnsignedShort();
                        } else {
                            cells[i][j] = stream.readShort();
                        }
                    } else if (j != columnIndex[shiftXColumn] && j != columnIndex[shiftYColumn]) {
                        cells[i][j] = stream.readUnsignedByte();
                    } else {
                        cells[i][j] = stream.readByte();
                    }
                }
            }
        } catch (IOException ex) {
        }
        clipMinX = 0;
        clipMinY = 0;
        clipMaxX = 176;
        clipMaxY = 208;
    }

    private void readSimple(Image image, DataInputStream stream) {
        this.image = image;
        cells = null;
        System.gc();
        try {
            int i;
            int mask;
            frameCount = (short) (byte) stream.read();
            // Mask 30 sets bits 1 to 4, giving origin x, origin y, width and height at row
            // positions 0 to 3 and no shift columns.
            columnMask = 30;
            columnCount = 0;
            for (i = 0; i < 31; i++) {
                mask = 1 << i;
                if ((columnMask & mask) == mask) {
                    columnIndex[i] = columnCount++;
                } else {
                    columnIndex[i] = -1;
                }
            }
            cells = new int[frameCount][columnCount];
            for (i = 0; i < frameCount; i++) {
                for (int j = 0; j < columnCount; j++) {
                    // Every simple-format cell is a signed byte.
                    cells[i][j] = stream.readByte();
                }
            }
        } catch (IOException ex0) {
            ex0.printStackTrace();
        }
        clipMaxX = 176;
        clipMaxY = 208;
    }

    public final boolean drawFrame(Graphics g, int frameIndex, int x, int y) {
        int frameX, frameY, rightExcess, bottomExcess;
        // Out-of-range indices draw nothing and return false.
        if (frameIndex > frameCount - 1 || frameIndex < 0) {
            return false;
        }
        drawWidth = cells[frameIndex][columnIndex[widthColumn]];
        drawHeight = cells[frameIndex][columnIndex[heightColumn]];
        frameX = x;
        frameY = y;
        // The shift is applied only when both shift columns were loaded.
        if (columnIndex[shiftXColumn] > -1 && columnIndex[shiftYColumn] > -1) {
            frameX += cells[frameIndex][columnIndex[shiftXColumn]];
            frameY += cells[frameIndex][columnIndex[shiftYColumn]];
        }
        drawX = frameX;
        drawY = frameY;
        // Left and top overhang is cut from the size; a 20-wide frame at x -5 becomes 15 wide at x
        // 0.
        if (drawX < clipMinX) {
            drawWidth -= clipMinX - drawX;
            drawX = clipMinX;
        }
        if (drawY < clipMinY) {
            drawHeight -= clipMinY - drawY;
            drawY = clipMinY;
        }
        if ((rightExcess = (drawX + drawWidth) - clipMaxX) > 0) {
            drawWidth -= rightExcess;
        }
        if ((bottomExcess = (drawY + drawHeight) - clipMaxY) > 0) {
            drawHeight -= bottomExcess;
        }
        // Returns false when the frame lies wholly outside the bounds.
        if (drawWidth <= 0 || drawHeight <= 0) {
            return false;
        }
        // The clip stays at the frame's rectangle after the call; callers that need their own clip
        // must set it again.
        g.setClip(drawX, drawY, drawWidth, drawHeight);
        // Subtracting the origin places the frame's source rectangle at frameX, frameY; 20 is
        // TOP|LEFT.
        g.drawImage(image, frameX - cells[frameIndex][columnIndex[originXColumn]], frameY - cells[frameIndex][columnIndex[originYColumn]], 20);
        return true;
    }

    /**
     * Unclipped height from the table, with no index check, unlike drawFrame.
     */
    public final int getFrameHeight(int frameIndex) {
        return cells[frameIndex][columnIndex[heightColumn]];
    }

    public final int getFrameWidth(int frameIndex) {
        return cells[frameIndex][columnIndex[widthColumn]];
    }
}
