/*
 * Parcelable value object for a group: an id, a name, lists of added and removed subscribers, and
 * display strings for those names. writeToParcel packs every field into a single Bundle, and the
 * Parcel constructor reads one Bundle back through readFromBundle, so the two key sets must stay
 * identical. Identity rests on groupId alone: equals compares ids and hashCode folds the same id,
 * so groups with different names but the same id are equal.
 */
package com.dormeren.smartms.data.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Group implements Parcelable {

    private long groupId;

    private String groupName;

    private String addedSubscribersNames;

    private String removedSubscribersNames;

    private ArrayList<String> subscribersAdded;

    private ArrayList<String> subscribersRemoved;

    public static final Creator<Group> CREATOR = new Parcelable.Creator<Group>() {

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }

        @Override
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }
    };

    public Group() {

    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public ArrayList<String> getSubscribersAdded() {
        return subscribersAdded;
    }

    public void setSubscribersAdded(ArrayList<String> subscribersAdded) {
        this.subscribersAdded = subscribersAdded;
    }

    public ArrayList<String> getSubscribersRemoved() {
        return subscribersRemoved;
    }

    public void setSubscribersRemoved(ArrayList<String> subscribersRemoved) {
        this.subscribersRemoved = subscribersRemoved;
    }

    public String getAddedSubscribersNames() {
        return addedSubscribersNames;
    }

    public void setAddedSubscribersNames(String addedSubscribersNames) {
        this.addedSubscribersNames = addedSubscribersNames;
    }

    public String getRemovedSubscribersNames() {
        return removedSubscribersNames;
    }

    public void setRemovedSubscribersNames(String removedSubscribersNames) {
        this.removedSubscribersNames = removedSubscribersNames;
    }

    /**
     * Only strings, a long and string lists are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public Group(Parcel in) {
        Bundle bundle = in.readBundle(ContactItem.class.getClassLoader());
        readFromBundle(bundle);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle val = new Bundle();

        val.putLong("groupId", groupId);
        val.putString("groupName", groupName);
        val.putString("addedSubscribersNames", addedSubscribersNames);
        val.putString("removedSubscribersNames", removedSubscribersNames);
        val.putStringArrayList("subscribersAdded", subscribersAdded);
        val.putStringArrayList("subscribersRemoved", subscribersRemoved);

        dest.writeBundle(val);
    }

    /**
     * Missing keys give 0 for groupId and null for the strings and lists.
     */
    private void readFromBundle(Bundle val) {

        groupId = val.getLong("groupId");
        groupName = val.getString("groupName");
        addedSubscribersNames = val.getString("addedSubscribersNames");
        removedSubscribersNames = val.getString("removedSubscribersNames");
        subscribersAdded = val.getStringArrayList("subscribersAdded");
        subscribersRemoved = val.getStringArrayList("subscribersRemoved");
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o != null) {
            Group group = (Group) o;
            if (group.getGroupId() == groupId) {
                isEqual = true;
            }

        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return (int) (groupId ^ (groupId >>> 32));
    }
}
