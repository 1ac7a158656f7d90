// Stand-in for the a_vcard library's VNode: one record (BEGIN:VCARD ... END:VCARD) and its properties in order.
package a_vcard.android.syncml.pim;

import java.util.ArrayList;

public class VNode {

    public String VName;
    public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();

    public VNode(String name) {
        VName = name;
    }
}
