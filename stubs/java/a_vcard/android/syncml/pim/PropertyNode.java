// Stand-in for the a_vcard library's PropertyNode: one property line of a vCard, its name upper-cased
// without group, its value decoded (quoted-printable to text, BASE64 kept as Base64 text).
package a_vcard.android.syncml.pim;

public class PropertyNode {

    public String propName;
    public String propValue;

    public PropertyNode(String propName, String propValue) {
        this.propName = propName;
        this.propValue = propValue;
    }
}
