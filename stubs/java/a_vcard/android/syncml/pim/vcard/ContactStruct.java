// Stand-in for the a_vcard library's ContactStruct: a contact to be written as a vCard. Types follow
// the old Contacts provider (phone 1 home, 2 mobile, 3 work, 4 work fax, 5 home fax, 6 pager,
// 7 other; contact method kind 1 e-mail, type 1 home, 2 work).
package a_vcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.List;

public class ContactStruct {

    public static class PhoneData {
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;
    }

    public static class OrganizationData {
        public int type;
        public String companyName;
        public String positionName;
        public boolean isPrimary;
    }

    public static class ContactMethod {
        public int kind;
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;
    }

    /** The structured name, fields separated by ";". */
    public String name;
    /** The full name shown for the contact. */
    public String phoneticName;
    public byte[] photoBytes;
    public String photoType;
    public List<PhoneData> phoneList = new ArrayList<PhoneData>();
    public List<OrganizationData> organizationList = new ArrayList<OrganizationData>();
    public List<ContactMethod> contactmethodList = new ArrayList<ContactMethod>();

    public void addPhone(int type, String data, String label, boolean isPrimary) {
        PhoneData phone = new PhoneData();
        phone.type = type;
        phone.data = data;
        phone.label = label;
        phone.isPrimary = isPrimary;
        phoneList.add(phone);
    }

    public void addOrganization(int type, String companyName, String positionName, boolean isPrimary) {
        OrganizationData organization = new OrganizationData();
        organization.type = type;
        organization.companyName = companyName;
        organization.positionName = positionName;
        organization.isPrimary = isPrimary;
        organizationList.add(organization);
    }

    public void addContactmethod(int kind, int type, String data, String label, boolean isPrimary) {
        ContactMethod method = new ContactMethod();
        method.kind = kind;
        method.type = type;
        method.data = data;
        method.label = label;
        method.isPrimary = isPrimary;
        contactmethodList.add(method);
    }
}
