/*
 * Builds menu trees: addChild appends a child whose 1-based index equals the new childCount and
 * links it back to this node as parent. findChild searches the children from last to first, so
 * with duplicate ids the most recently added one is found.
 */
import java.util.Vector;

public final class MenuItem {

    int index;
    int id;
    int action;
    String label;
    MenuItem parent;
    Vector children = new Vector(1, 1);
    int childCount;

    public MenuItem() {
        childCount = 0;
        index = 0;
    }

    public final void addChild(int id, int action, String label) {
        childCount++;
        MenuItem item = new MenuItem();
        item.id = id;
        item.action = action;
        item.label = label;
        item.index = childCount;
        item.parent = this;
        children.addElement(item);
    }

    final MenuItem findChild(int id) {
        for (int i = children.size(); --i >= 0;) {
        	MenuItem item = (MenuItem) children.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }
}
