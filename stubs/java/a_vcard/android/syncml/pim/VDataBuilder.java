// Stand-in for the a_vcard library's VDataBuilder: collects the records a parser reads, in the order
// they begin (a record nested in another, such as an AGENT card, comes after its parent).
package a_vcard.android.syncml.pim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class VDataBuilder {

    public List<VNode> vNodeList = new ArrayList<VNode>();

    private final Deque<VNode> mOpen = new ArrayDeque<VNode>();

    public void startRecord(String type) {
        VNode node = new VNode(type);
        vNodeList.add(node);
        mOpen.push(node);
    }

    public void endRecord() {
        mOpen.pop();
    }

    /** Adds to the innermost open record. */
    public void addProperty(String name, String value) {
        mOpen.peek().propList.add(new PropertyNode(name, value));
    }
}
