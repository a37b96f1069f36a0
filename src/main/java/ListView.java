/*
 * Shows and navigates a menu tree of MenuItem nodes for the owning BowlingCanvas. selected is the
 * current item and its parent's children form the visible list, so selected must be set before
 * drawList runs. moveSelection changes selected or returns an item's action to the caller.
 * drawList paints up to six 18-pixel rows around the selection, with selector marks and, for
 * longer lists, a scroll bar.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListView {

    BowlingCanvas owner;
    int width = 0;
    MenuItem root = new MenuItem();
    MenuItem selected;

    public ListView(BowlingCanvas owner) {
        this.owner = owner;
        width = 176;
    }

    /**
     * Direction 1 moves up and 0 moves down, both wrapping at the list ends. Direction 2
     * activates: action -1 returns to the parent, 1 enters the first child, -2 does nothing, and
     * any other action is returned. All other cases return 0.
     */
    final int moveSelection(int direction) {
        if (selected == null) {
            return 0;
        }
        if (direction == 1) {
            Vector menu = selected.parent.children;
            int i = menu.indexOf(selected);
            if (--i == -1) {
                i = menu.size() - 1;
            }
            selected = (MenuItem) menu.elementAt(i);
        }
        if (direction == 0) {
            Vector menu0 = selected.parent.children;
            int j = menu0.indexOf(selected);
            if (++j == menu0.size()) {
                j = 0;
            }
            selected = (MenuItem) menu0.elementAt(j);
        }
        if (direction == 2) {
            if (selected.action == -1) {
                selected = selected.parent;
                return 0;
            }
            if (selected.action == 1) {
                selected = (MenuItem) selected.children.elementAt(0);
                return 0;
            }
            if (selected.action == -2) {
                return 0;
            }
            return selected.action;
        }
        return 0;
    }

    final void drawList(Graphics g, boolean paint) {
        int[] spacing = new int[20];
        int centerX = width >> 1;
        int y = 77;
        int diff = 0;
        int topIndex = 0;
        int sub = 0;
        // Screen 7 lifts the list and its clip window by 14 pixels.
        if (owner.currentScreen == 7) {
            sub = 14;
            y = 63;
        }
        // index is the selected position plus 2, or plus 1 for the last item, so one row stays
        // visible below the selection; in ten items, position 7 gives 9, scrolling by three rows
        // (54 pixels with no extra spacing).
        int index = selected.parent.children.indexOf(selected) + 2;
        if (index == selected.parent.children.size() + 1) {
            --index;
        }
        if (index > 6) {
            topIndex = index - 6;
            for (int i = 0; i < topIndex; ++i) {
                diff += spacing[i] + 18;
            }
        }
        int idx = 0;
        Enumeration enu = selected.parent.children.elements();
        while (enu.hasMoreElements()) {
            MenuItem item = (MenuItem) enu.nextElement();
            int width = owner.measureText(item.label);
            int space = 0;
            int offset = 0;
            if (width > 0) {
                // only a leading space moves the split offset
                while (space <= 0) {
                    int spaceIndex = item.label.indexOf(' ', offset);
                    if (spaceIndex == 0) {
                        offset = spaceIndex + 1;
                        continue;
                    }
                    space = width;
                }
            }
            int sh = 0;
            // The clip window is six rows tall, 108 pixels with no extra spacing, and hides rows
            // scrolled above or below.
            for (int i = topIndex; i < 6 + topIndex; ++i) {
                sh += spacing[i] + 18;
            }
            g.setClip(0, 77 - sub, 176, sh);
            if (item == selected) {
                // Selector marks sit on either side of the text, at least 10 pixels from the
                // centre; anchors 24 and 20 are TOP|RIGHT and TOP|LEFT.
                int gapWidth = width >> 1;
                if (gapWidth < 10) {
                    gapWidth = 10;
                }
                g.drawImage(owner.imgMenuSelector, centerX - gapWidth - 3, y - diff + 1, 24);
                g.drawImage(owner.imgMenuSelector, centerX + gapWidth + 3, y - diff + 1, 20);
            }
            String text;
            // Items with action -3 take up a row but draw no text.
            if (item.action != -3) {
                if (spacing[idx] == 0) {
                    text = item.label;
                } else {
                    owner.drawText(g, item.label.substring(0, offset), centerX, y - diff, 17);
                    y += spacing[idx];
                    text = item.label.substring(offset, item.label.length());
                }
                owner.drawText(g, text, centerX, y - diff, 17);
            }
            y += 18;
            ++idx;
        }
        if (paint && 6 < selected.parent.childCount) {
            g.setClip(0, 0, 176, 208);
            int scrollY = 77;
            if (owner.currentScreen == 7) {
                scrollY -= 14;
            }
            g.setColor(15196826);
            g.drawRect(169, scrollY, 5, 108);
            int height = scrollY;
            // Thumb height is the visible share of 108 pixels: 648 is 6 × 108, so 12 items give
            // 54.
            int indicatorHeight = 648 / selected.parent.childCount;
            // MenuItem.index is 1-based; the thumb moves once the selection is past the fifth item
            // and pins to the bottom for the last two, so item 8 of 12 sits at scrollY + 27.
            if (5 < selected.index) {
                height = selected.parent.childCount - 2 < selected.index
                        ? scrollY + 108 - indicatorHeight
                        : scrollY + 108 * (selected.index - 5) / selected.parent.childCount;
            }
            g.fillRect(169, height, 5, indicatorHeight);
        }
    }
}
