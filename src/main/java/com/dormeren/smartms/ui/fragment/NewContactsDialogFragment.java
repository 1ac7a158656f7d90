/*
 * Shows a dialog listing contacts passed in as parcelable arguments, and reports taps and
 * dismissal to an optional NewContactClickListener. newInstance stores the list, and onCreateView
 * reads it back and binds it to a NewContactsAdapter. onCreateView also wires the list and the
 * dismiss button to this fragment.
 */
package com.dormeren.smartms.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.ui.adapter.NewContactsAdapter;
import com.dormeren.smartms.ui.view.contact.NewContactIemView;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class NewContactsDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    public static final String TAG = Logger.getTagForClass(NewContactsDialogFragment.class);
    private static final String CONTACT_LIST_KEY = "contact_list_key";
    private ListView mContactListView;
    private ArrayAdapter<ContactItem> mAdapter;
    private List<ContactItem> mContactList;
    private ImageButton mDismissButton;
    /**
     * Not kept in the arguments, so after the fragment is recreated it is null until set again.
     * Until then, taps and dismissal are not reported.
     */
    private NewContactClickListener mNewContactClickListener;

    /**
     * Package-private. The list must be an ArrayList, since it is cast before being stored.
     */
    static NewContactsDialogFragment newInstance(List<ContactItem> contactList) {
        NewContactsDialogFragment newContactsDialogFragment = new NewContactsDialogFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(CONTACT_LIST_KEY, (ArrayList<? extends Parcelable>) contactList);

        newContactsDialogFragment.setArguments(args);

        return newContactsDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContactList = getArguments().getParcelableArrayList(CONTACT_LIST_KEY);
        View v = inflater.inflate(R.layout.fragment_new_contact, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mContactListView = (ListView) v.findViewById(R.id.fragment_new_contact_list);
        mDismissButton = (ImageButton) v.findViewById(R.id.fragment_new_contact_dismiss_button);
        // Touching outside does not close the dialog; only the dismiss button, back or code do.
        getDialog().setCanceledOnTouchOutside(false);
        initData();
        initEvent();

        return v;
    }

    private void initEvent() {
        mContactListView.setOnItemClickListener(this);
        mContactListView.setOnItemLongClickListener(this);
        mDismissButton.setOnClickListener(this);
    }

    private void initData() {
        // Rows use the contact_item layout with contact_item_name as their text view, backed
        // directly by the list read from the arguments.
        mAdapter = new NewContactsAdapter(getActivity(), R.layout.contact_item, R.id.contact_item_name, mContactList);
        mContactListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast requires the adapter to return NewContactIemView rows. The row itself is passed
        // on so the listener can treat it as checkable.
        NewContactIemView newContactIemView = (NewContactIemView) view;
        ContactItem contactItem = newContactIemView.getContactItem();
        // With no listener set, a tap is ignored.
        if (mNewContactClickListener != null)
            mNewContactClickListener.onNewContactItemClick(contactItem, newContactIemView);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        NewContactIemView newContactIemView = (NewContactIemView) view;
        newContactIemView.getContactItem();

        // Returning false reports the long press as not handled.
        return false;
    }

    public void setNewContactClickListener(NewContactClickListener newContactClickListener) {
        mNewContactClickListener = newContactClickListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mNewContactClickListener != null)
            mNewContactClickListener.onNewContactDialogDismiss();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Callbacks for a tapped contact, given together with its row as a Checkable, and for the
     * dialog closing.
     */
    public interface NewContactClickListener {
        void onNewContactItemClick(ContactItem contactItem, NewContactsAdapter.Checkable newContactIemView);

        void onNewContactDialogDismiss();
    }

}
