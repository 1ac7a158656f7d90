/*
 * Holds one phone number of a contact together with its sync, management and permission flags. An
 * item is built from a database cursor row, copied from another item, or restored from a Parcel.
 * The Cursor and Parcel paths fill every field except hidden, and the Parcel constructor must read
 * in exactly the order writeToParcel writes. Equality and hashing look only at the international
 * number, so two items with the same number count as equal whatever their other fields. The
 * display number is derived lazily from the international number and cached, and the nested
 * comparator orders items by their Totr flag.
 */
package com.dormeren.smartms.data.item;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.Comparator;

public class PhoneItem extends Item implements Parcelable {
    private String mId;
    private String mSystemContactId;
    private String mInternationalNumber;
    private boolean mIsValid;
    private int mPhoneType;
    private int mMgmType;
    private String mFqdn;
    private int mDeviceType = 0;
    private boolean mSynced;
    /**
     * Cache for getDisplayNumber, where null means not computed yet. It is also written to the
     * parcel, so a value formatted before parceling is reused after restore.
     */
    private String mDisplayNumber = null;
    /**
     * Raw admin value; isAdminType treats only 1 as admin.
     */
    private int adminType = 0;
    /**
     * Set only through _setHidden and read only by toString; it is neither loaded from the cursor
     * nor written to the parcel.
     */
    private boolean hidden;
    private boolean TotrInstalled;
    private boolean mPushedFromServer;
    private boolean mAllowVoip;
    private boolean mAllowWalkieTalkie;
    private boolean mAllowCallOut;

    public boolean isTotrInstalled() {
        return TotrInstalled;
    }

    public void _setTotrInstalled(boolean totrInstalled) {
        this.TotrInstalled = totrInstalled;
    }

    public boolean isPushedFromServer() {
        return mPushedFromServer;
    }

    public void _setPushedFromServer(boolean pushedFromServer) {
        mPushedFromServer = pushedFromServer;
    }

    public String getId() {
        return mId;
    }

    public void _setId(String id) {
        this.mId = id;
    }

    public String getSystemContactId() {
        return mSystemContactId;
    }

    public void _setSystemContactId(String sysContactId) {
        this.mSystemContactId = sysContactId;
    }

    public boolean isValidPhoneNumber() {
        return mIsValid;
    }

    public void _setIsValidPhoneNumber(boolean isValidPhoneNumber) {
        this.mIsValid = isValidPhoneNumber;
    }

    public String getInternationalNumber() {
        return mInternationalNumber;
    }

    public void _setInternationalNumber(String internationalNumber) {
        this.mInternationalNumber = internationalNumber;
    }

    /**
     * Formats once and keeps the result. A later _setInternationalNumber does not clear the cache,
     * so the earlier formatted number keeps being returned. If the formatter returns null, the
     * work is repeated on the next call.
     */
    public String getDisplayNumber() {
        if (mDisplayNumber == null) {
            mDisplayNumber = PhoneNumberUtil.getDisplayFormattedNumber(SmartMsApplication.getContext(), getInternationalNumber());
        }
        return mDisplayNumber;
    }

    public int getPhoneType() {
        return mPhoneType;
    }

    public void _setPhoneType(int phoneType) {
        this.mPhoneType = phoneType;
    }

    public int getMgmType() {
        return mMgmType;
    }

    public void _setMgmType(int mgmType) {
        this.mMgmType = mgmType;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void _setDeviceType(int deviceType) {
        this.mDeviceType = deviceType;
    }

    public boolean isSynced() {
        return mSynced;
    }

    public void _setSynced(boolean synced) {
        this.mSynced = synced;
    }

    public String getFqdn() {
        return mFqdn;
    }

    public void _setFqdn(String fqdn) {
        this.mFqdn = fqdn;
    }

    public boolean isAllowVoip() {
        return mAllowVoip;
    }

    public void _setAllowVoip(boolean allowVoip) {
        mAllowVoip = allowVoip;
    }

    public boolean isAllowWalkieTalkie() {
        return mAllowWalkieTalkie;
    }

    public void _setAllowWalkieTalkie(boolean allowWalkieTalkie) {
        mAllowWalkieTalkie = allowWalkieTalkie;
    }

    public boolean isAllowCallOut() {
        return mAllowCallOut;
    }

    public void _setAllowCallOut(boolean allowCallOut) {
        mAllowCallOut = allowCallOut;
    }

    /**
     * Used by Android to rebuild items from a Parcel; newArray only allocates, and every slot
     * starts null.
     */
    public static final Creator<PhoneItem> CREATOR = new Creator<PhoneItem>() {
        @Override
        public PhoneItem createFromParcel(Parcel in) {
            return new PhoneItem(in);
        }

        @Override
        public PhoneItem[] newArray(int size) {
            return new PhoneItem[size];
        }
    };

    public PhoneItem() {}

    public PhoneItem(Cursor cursor) {
        // The first ten columns use getColumnIndexOrThrow, so a cursor lacking any of them makes
        // construction fail with IllegalArgumentException. The cursor must already be positioned
        // on a row.
        mId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        mSystemContactId = cursor.getString(cursor.getColumnIndexOrThrow("system_contact_id"));
        mInternationalNumber = cursor.getString(cursor.getColumnIndexOrThrow("international_number"));
        // An integer flag becomes true only for exactly 1; for example, 0 and 2 both give false.
        mIsValid = cursor.getInt(cursor.getColumnIndexOrThrow("is_valid")) == 1;
        mPhoneType = cursor.getInt(cursor.getColumnIndexOrThrow("phone_type"));
        mMgmType = cursor.getInt(cursor.getColumnIndexOrThrow("mgm_type"));
        mDeviceType = cursor.getInt(cursor.getColumnIndexOrThrow("device_type"));
        mFqdn = cursor.getString(cursor.getColumnIndexOrThrow("fqdn"));
        mSynced = cursor.getInt(cursor.getColumnIndexOrThrow("sync")) == 1;
        adminType = cursor.getInt(cursor.getColumnIndexOrThrow("admin"));
        // These five columns are looked up with getColumnIndex, which returns -1 instead of
        // throwing when a column is absent.
        TotrInstalled = cursor.getInt(cursor.getColumnIndex("is_TOTR_installed")) == 1;
        mPushedFromServer = 1 == cursor.getInt(cursor.getColumnIndex("is_pushed"));
        mAllowVoip = 1 == cursor.getInt(cursor.getColumnIndex("allow_voip"));
        mAllowWalkieTalkie = 1 == cursor.getInt(cursor.getColumnIndex("allow_walkie_talkie"));
        mAllowCallOut = 1 == cursor.getInt(cursor.getColumnIndex("allow_call_out"));
    }

    /**
     * Reads the sixteen values in the same order writeToParcel writes them, and any non-zero byte
     * means true. Adding a field means adding it to both methods at the same position.
     */
    private PhoneItem(Parcel in) {
        mId = in.readString();
        mSystemContactId = in.readString();
        mInternationalNumber = in.readString();
        mIsValid = in.readByte() != 0;
        mPhoneType = in.readInt();
        mMgmType = in.readInt();
        mDeviceType = in.readInt();
        mFqdn = in.readString();
        mSynced = in.readByte() != 0;
        mDisplayNumber = in.readString();
        this.adminType = in.readInt();
        TotrInstalled = in.readByte() != 0;
        mPushedFromServer = in.readByte() != 0;
        mAllowVoip = in.readByte() != 0;
        mAllowWalkieTalkie = in.readByte() != 0;
        mAllowCallOut = in.readByte() != 0;
    }

    /**
     * Copies only the ids, number, validity, type, sync and fqdn fields. The display number stays
     * null and is recomputed on demand, while admin type, hidden and the Totr, pushed and allow
     * flags keep their defaults of 0 and false.
     */
    public PhoneItem(PhoneItem sysItem) {
        this.mId = sysItem.mId;
        this.mSystemContactId = sysItem.mSystemContactId;
        this.mInternationalNumber = sysItem.mInternationalNumber;
        this.mIsValid = sysItem.mIsValid;
        this.mPhoneType = sysItem.mPhoneType;
        this.mMgmType = sysItem.mMgmType;
        this.mDeviceType = sysItem.mDeviceType;
        this.mSynced = sysItem.mSynced;
        this.mFqdn = sysItem.mFqdn;
    }

    @Override
    public int hashCode() {
        // Matches equals, which also looks only at the international number.
        return mInternationalNumber.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format read back by the private Parcel constructor; each boolean
        // becomes one byte, 1 or 0.
        dest.writeString(mId);
        dest.writeString(mSystemContactId);
        dest.writeString(mInternationalNumber);
        dest.writeByte((byte) (mIsValid ? 1 : 0));
        dest.writeInt(mPhoneType);
        dest.writeInt(mMgmType);
        dest.writeInt(mDeviceType);
        dest.writeString(mFqdn);
        dest.writeByte((byte) (mSynced ? 1 : 0));
        dest.writeString(mDisplayNumber);
        dest.writeInt(adminType);
        dest.writeByte((byte) (TotrInstalled ? 1 : 0));
        dest.writeByte((byte) (mPushedFromServer ? 1 : 0));
        dest.writeByte((byte) (mAllowVoip ? 1 : 0));
        dest.writeByte((byte) (mAllowWalkieTalkie ? 1 : 0));
        dest.writeByte((byte) (mAllowCallOut ? 1 : 0));
    }

    public String getConvertPhoneType() {
        // Maps ContactsContract phone type constants to fixed English labels. TYPE_CUSTOM (0)
        // falls through to Phone, as does any value not listed here, including the 0 of an item
        // built with the no-argument constructor.
        switch (mPhoneType) {

            // home
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "Home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "Mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "Work";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                return "Fax Work";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                return "Fax Home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                return "Pager";
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                return "Other";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                return "Callback";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                return "Car";
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                return "Compnay Main";
            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                return "ISDN";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                return "Main";
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                return "Other Fax";
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                return "Radio";
            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                return "Telex";
            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                return "TTY_TDD";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                return "Work Mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                return "Work Pager";
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                return "Assistant";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                return "MMS";

            default:
                return "Phone";
        }

    }

    public int getAdminType() {
        return adminType;
    }

    public boolean isAdminType() {
        // Only the value 1 counts; an admin value of 2, for example, returns false while
        // getAdminType still reports 2.
        return this.adminType == 1;
    }

    public void _setAdminType(int adminType) {
        this.adminType = adminType;
    }

    public void _setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Checks only that the local id is present according to StringUtil.isEmpty.
     * isValidPhoneNumber, by contrast, returns the stored is_valid flag.
     */
    public boolean isValid() {
        if (StringUtil.isEmpty(mId)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "PhoneItem [mId=" + mId + ", mSystemContactId=" + mSystemContactId + ", mSystemRecipientId="
                + ", mInternationalNumber=" + mInternationalNumber + ", mIsValid=" + mIsValid + ", mPhoneType=" + mPhoneType + ", mMgmType=" + mMgmType
                + ", mDeviceType=" + mDeviceType + ", mFqdn=" + mFqdn + ", mSynced=" + mSynced + ", mDisplayNumber=" + mDisplayNumber + ", adminType="
                + adminType + ", hidden=" + hidden + ", TotrInstalled=" + TotrInstalled + ", mPushedFromServer=" + mPushedFromServer + ", mAllowVoip="
                + mAllowVoip + ", mAllowWalkieTalkie=" + mAllowWalkieTalkie + ", mAllowCallOut=" + mAllowCallOut + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PhoneItem)) {
            return false;
        } else {
            PhoneItem phoneItem = (PhoneItem) o;
            String number = phoneItem.getInternationalNumber();
            // Two items with null numbers are equal, and a null number never equals a non-null
            // one; ids, contact ids and flags are ignored.
            return number == null ? getInternationalNumber() == null : number.equals(getInternationalNumber());
        }
    }

    /**
     * An inner, non-static class, so an instance needs an enclosing PhoneItem, as in item.new
     * PhoneBusinessComparator(). An ascending sort places items whose Totr flag is false before
     * those where it is true. Equal flags give 0, so a stable sort keeps their existing order.
     */
    public class PhoneBusinessComparator implements Comparator<PhoneItem> {
        @Override
        public int compare(PhoneItem firstPhoneItem, PhoneItem secondPhoneItem) {
            if (!firstPhoneItem.isTotrInstalled() && secondPhoneItem.isTotrInstalled()) {
                return -1;// put the(Item1) higher
            } else if (firstPhoneItem.isTotrInstalled() && !secondPhoneItem.isTotrInstalled()) {
                return 1;// put the(Item2) higher
            } else {
                return 0;
            }
        }
    }

}
