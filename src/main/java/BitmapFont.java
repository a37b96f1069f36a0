/*
 * Renders text with a proportional bitmap font whose glyphs are rectangles on one shared image.
 * The constructor reads a glyph metrics resource through load, then buildCharMap hashes each
 * character of the charset string into 128 buckets that pair it with its glyph index. drawString
 * and stringWidth both resolve characters through findGlyph and advance by the same widths, so the
 * width used for right or centre anchoring matches what is drawn. Drawing narrows the Graphics
 * clip to each visible glyph and restores the caller's clip afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Bucket arrays indexed by character code modulo 128; glyphKeys[b][k] is a character and
     * glyphValues[b][k] its glyph index, and buildCharMap grows both arrays of a bucket together
     * so they stay the same length.
     */
    char[][] glyphKeys;
    char[][] glyphValues;
    Image[] images;
    /**
     * Glyph n's entries start at n * 4, written as code << 2 in drawString.
     */
    char[] glyphMetrics;
    /**
     * Advance used for a space; spaces draw nothing and get no letterSpacing.
     */
    byte spaceWidth = 1;
    char glyphCount;
    int lineHeight;
    String charset;

    /**
     * Any exception while opening or reading the resource is discarded, so the font can be left
     * without metrics or character map.
     */
    public BitmapFont(Image image, String path, String charset, byte spaceWidth) {
        glyphKeys = new char[128][];
        glyphValues = new char[128][];
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            load(image, stream, charset, spaceWidth);
            stream.close();
        } catch (Exception ex) {
        }
        System.gc();
    }

    private void load(Image image, DataInputStream stream, String charset, byte spaceWidth) {
        images = new Image[1];
        images[0] = image;
        glyphMetrics = null;
        System.gc();
        try {
        	int i;
            // The glyph count is a single byte read from the stream.
            glyphCount = (char) stream.read();
            // four bytes per glyph: source x, source y, width, height
            glyphMetrics = new char[glyphCount * 4];
            for (i = 0; i < glyphCount * 4; i++) {
                glyphMetrics[i] = (char) stream.read();
            }
            // Line height comes from the first glyph's height and drives VCENTER and BOTTOM
            // anchoring in drawString.
            lineHeight = glyphMetrics[3];
        } catch (IOException ex) {
            // On a read failure charset is not stored and buildCharMap does not run.
            return;
        }
        this.charset = charset;
        this.spaceWidth = spaceWidth;
        buildCharMap();
        System.gc();
    }

    // Buckets every charset character by its code modulo 128, mapping it to its glyph index.
    private void buildCharMap() {
        int index = 0;
        char pos = 0;
        while (pos < charset.length()) {
            char ch = charset.charAt(pos);
            // The glyph index is the character's position in charset; with charset "AB", 'B' (66)
            // goes into bucket 66 with value 1, and a character 128 above it would share that
            // bucket.
            index = charset.charAt(pos) % 128;
            // Each append grows the bucket by one copy; tmp holds the old keys plus the new one.
            char[] tmp = new char[glyphKeys[index] != null ? glyphKeys[index].length + 1 : 1];
            if (glyphKeys[index] != null) {
                System.arraycopy(glyphKeys[index], 0, tmp, 0, glyphKeys[index].length);
            }
            tmp[tmp.length - 1] = ch;
            glyphKeys[index] = new char[tmp.length];
            System.arraycopy(tmp, 0, glyphKeys[index], 0, tmp.length);
            // tmp is reused for the values: it has the right length because both bucket arrays
            // grow together, so the old values overwrite the copied keys and the last slot then
            // receives pos.
            if (glyphValues[index] != null) {
                System.arraycopy(glyphValues[index], 0, tmp, 0, glyphValues[index].length);
            }
            tmp[tmp.length - 1] = pos++;
            glyphValues[index] = new char[tmp.length];
            System.arraycopy(tmp, 0, glyphValues[index], 0, tmp.length);
        }
        System.gc();
    }

    public final void drawString(Graphics g, String str, int x, int y, int anchor,
            int letterSpacing, byte tint) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;
        char glyphWidth;
        char glyphHeight;
        char code;
        boolean clipped = false;
        // Anchor bits follow the Graphics constants: RIGHT (8) and HCENTER (1) shift x by the full
        // or half string width, VCENTER (2) and BOTTOM (32) shift y by half or full lineHeight;
        // other bits keep x, y as the top-left corner.
        if ((anchor & 8) == 8) {
            x -= stringWidth(str, letterSpacing);
        }
        if ((anchor & 1) == 1) {
            x -= stringWidth(str, letterSpacing) >> 1;
        }
        if ((anchor & 2) == 2) {
            y -= lineHeight >> 1;
        }
        if ((anchor & 32) == 32) {
            y -= lineHeight;
        }
        // A tint selects one of the images; out-of-range values fall back to image 0.
        if (tint < 0 || tint > images.length - 1) {
            tint = 0;
        }
        for (int i = 0; i < str.length(); i++) {
            code = str.charAt(i);
            if (code == ' ') {
                x += spaceWidth;
                continue;
            } else {
                // Characters missing from the charset draw glyph 0.
                code = findGlyph(code);
            }
            glyphWidth = glyphMetrics[(code << 2) + 2];
            glyphHeight = glyphMetrics[(code << 2) + 3];
            int right = x + glyphWidth;
            int bottom = y + glyphHeight;
            // Glyphs wholly outside the caller's clip are not drawn but still advance x.
            if ((right > clipX) && (x < clipRight) && (bottom > clipY) && (y < clipBottom)) {
                clipped = true;
                int drawX = x, drawY = y, drawW = glyphWidth, drawH = glyphHeight;
                if (x < clipX) {
                    drawW -= clipX - x;
                    drawX = clipX;
                }
                if (y < clipY) {
                    drawH -= clipY - y;
                    drawY = clipY;
                }
                // Right and bottom edges are cut back to the clip; with a clip ending at 176, a
                // glyph at x 170 with width 10 is drawn 6 pixels wide.
                if (clipRight < right) {
                    drawW = clipRight - drawX;
                }
                if (clipBottom < bottom) {
                    drawH = clipBottom - drawY;
                }
                if (drawW < 0) {
                    drawW = 0;
                }
                if (drawH < 0) {
                    drawH = 0;
                }
                g.setClip(drawX, drawY, drawW, drawH);
                // The whole image is drawn shifted by the glyph's source position with TOP|LEFT
                // (20), so only the glyph's rectangle shows through the clip.
                g.drawImage(images[tint], x - glyphMetrics[code << 2], y - glyphMetrics[(code << 2) + 1], 20);
            }
            x += glyphWidth + letterSpacing;
        }
        // The caller's clip is restored only if some glyph changed it.
        if (clipped) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Returns glyph 0 for characters not in the charset, the same glyph as the first charset
     * character.
     */
    private char findGlyph(char c) {
        int index = c % 128;
        if (glyphKeys[index] != null) {
            for (int i = 0; i < glyphKeys[index].length; i++) {
                if (glyphKeys[index][i] == c) {
                    return glyphValues[index][i];
                }
            }
            return (char) 0;
        } else {
            return (char) 0;
        }
    }

    /**
     * Sums glyph widths plus letterSpacing after every non-space glyph, the last one included, and
     * spaceWidth for each space; glyph widths 5 and 6 with spacing 1 give 13.
     */
    public final int stringWidth(String str, int letterSpacing) {
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == ' ') {
                width += spaceWidth;
                continue;
            }
            char glyph = findGlyph(c);
            width += glyphMetrics[(glyph << 2) + 2] + letterSpacing;
        }
        return width;
    }
}
