/*
 * Dial pad screen that finds contacts while the user types. Keys from DialerKeyboardView and the
 * delete button edit mPhoneNumber and write it back to the EditText. A TextWatcher then moves the
 * cursor, toggles the delete button and starts a search. RefreshDataAsyncTask queries a contact
 * cursor off the main thread. On the main thread it collects every phone whose international
 * number contains the typed digits into mSearchResultList and shows the first match along with a
 * count. Tapping that summary opens DialerSearchResultActivity with the list, and the number
 * picked there comes back into the field. The call button acts on the first result and offers VoIP
 * through a dialog when that phone allows it.
 */
package com.dormeren.smartms.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.CachedItemsCursor;
import com.dormeren.smartms.data.provider.ContactCursorManager;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.ui.dialer.DialerKeyboardView;
import com.dormeren.smartms.ui.util.ContactSelectionUtil;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class DialerActivity extends BaseActivity implements DialerKeyboardView.DialerKeyListener {

    private static final String TAG = Logger.getTagForClass(DialerActivity.class);

    /**
     * Whitespace is removed before searching, so "06 12" is searched as "0612".
     */
    private static final String REGEX_SPACE = "\\s+";
    private EditText mPhoneNumberEditText;
    private DialerKeyboardView mDialerKeyboardView;
    private ImageButton mDeleteButton;
    private TextView mRecipientCount;
    private TextView mRecipientName;
    private TextView mRecipientNumber;
    /**
     * Kept equal to the field's text by afterTextChanged. Key and delete handlers edit this
     * string, then write it back with setText.
     */
    private String mPhoneNumber = "";
    /**
     * Cursor index at which the last "0" was typed, -1 until one is typed. A later "+" uses it to
     * replace that zero.
     */
    private int mSelectionLastZero = -1;
    private BezelImageView mContactIcon;
    private LinearLayout mContactLayout;
    /**
     * Cursor of the last finished search. It stays open while its rows are in use and is closed
     * when a newer result arrives.
     */
    private Cursor mContactsCursor;
    /**
     * The running search, or null when no search is pending.
     */
    private RefreshDataAsyncTask mRefreshDataAsyncTask;

    private static final int DIALER_SEARCH_RESULT_ACTIVITY_REQUEST_CODE = 57;
    /**
     * Phones matched by the last search, in cursor order. The first entry feeds the summary and
     * the call button.
     */
    private ArrayList<PhoneItem> mSearchResultList = new ArrayList<PhoneItem>();

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // The cast requires the binder to come from TOTRMainService; the activity then
            // registers itself as an observer.
            mService = ((TOTRMainService.MainBinder) boundService).getMainService();
            mService.registerObserver(DialerActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);

        bindService(mServiceConnection);

        initView();
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. A number passed in the launching intent is written into the
        // field once, and the extra is then removed from the intent.
        initResolver(getIntent());
    }

    private void initResolver(Intent intent) {
        if (intent != null) {
            String mExtraPhoneNumber = intent.getStringExtra("extra_dialer_phone_number");
            if (mExtraPhoneNumber != null) {
                // setText fires the TextWatcher, which syncs mPhoneNumber and starts a search.
                mPhoneNumberEditText.setText(mExtraPhoneNumber);
                // Without the removal, every later onResume would put the number back over
                // whatever the user typed since.
                intent.removeExtra("extra_dialer_phone_number");
                Toast.makeText(this, mExtraPhoneNumber, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initView() {
        mPhoneNumberEditText = (EditText) findViewById(R.id.activity_dialer_phone_number_edit_text);
        mDialerKeyboardView = (DialerKeyboardView) findViewById(R.id.activity_dialer_keyboard);
        // Keeps the system keyboard hidden, so input comes only from the dial pad while the field
        // still shows a cursor.
        disableSoftInputFromAppearing(mPhoneNumberEditText);
        mDeleteButton = (ImageButton) findViewById(R.id.activity_dialer_delete);
        mDeleteButton.setEnabled(false);

        mRecipientCount = (TextView) findViewById(R.id.activity_dialer_nbr_contact);
        mContactLayout = (LinearLayout) findViewById(R.id.activity_dialer_contact_layout);
        mContactLayout.setVisibility(View.INVISIBLE);
        mRecipientName = (TextView) findViewById(R.id.activity_dialer_contact_name);
        mRecipientNumber = (TextView) findViewById(R.id.activity_dialer_contact_number);
        mContactIcon = (BezelImageView) findViewById(R.id.activity_dialer_contact_icon);
    }

    private void initEvent() {
        mContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DialerSearchResultActivity.class);
                intent.putParcelableArrayListExtra("extra_dialer_search_result_list", mSearchResultList);
                intent.putExtra("extra_dialer_search_content", mPhoneNumber);
                startActivityForResult(intent, DIALER_SEARCH_RESULT_ACTIVITY_REQUEST_CODE);
            }
        });

        mDialerKeyboardView.setDialerKeyListener(this);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes the character before the cursor together with any selected range.
                // Example: for "0612" with the cursor at 2 and no selection, the result is "0" +
                // "12" = "012". At position 0, nothing changes.
                if (mPhoneNumberEditText.getSelectionStart() > 0) {
                    mPhoneNumber = mPhoneNumber.substring(0, mPhoneNumberEditText.getSelectionStart() - 1)
                            + mPhoneNumber.substring(mPhoneNumberEditText.getSelectionEnd());
                    mPhoneNumberEditText.setText(mPhoneNumber);
                }
            }
        });

        mPhoneNumberEditText.addTextChangedListener(new TextWatcher() {

            // Cursor position captured in beforeTextChanged, used to place the cursor after the
            // change.
            int selectionStart = 0;
            int count;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText replaces the whole text, so a one-character growth or shrink moves the
                // cursor by one from where it was; any other change puts it at the end. Example:
                // with the cursor at 2 in "0612", typing "5" sets "06512" (before 4, count 5), so
                // the cursor goes to 3.
                if ((count - before) == 1 || (count - before) == -1) {
                    mPhoneNumberEditText.setSelection(selectionStart + (count - before));
                } else {
                    mPhoneNumberEditText.setSelection(mPhoneNumberEditText.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.selectionStart = mPhoneNumberEditText.getSelectionStart();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reading back from the field also covers text set by initResolver and
                // onActivityResult, not just by the keys.
                mPhoneNumber = mPhoneNumberEditText.getText().toString();
                if (mPhoneNumber.length() > 0) {
                    mDeleteButton.setEnabled(true);
                } else {
                    mDeleteButton.setEnabled(false);
                }

                // Every change, including one to empty, restarts or clears the search.
                searchContacts(mPhoneNumber);

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the result screen returns no data, so the field keeps its text.
        if (requestCode == DIALER_SEARCH_RESULT_ACTIVITY_REQUEST_CODE && data != null) {
            String phoneNumber = data.getStringExtra("extra_dialer_phone_number");
            mPhoneNumberEditText.setText(phoneNumber);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    public static void disableSoftInputFromAppearing(EditText editText) {
        // From Honeycomb on, selectable text keeps the cursor visible and movable without the
        // keyboard. Older versions fall back to TYPE_NULL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            editText.setTextIsSelectable(true);
        } else {
            editText.setRawInputType(InputType.TYPE_NULL);
            editText.setFocusable(true);
        }
    }

    @Override
    public void onDialerKeyDown(String Key) {

        // The new key goes in at the cursor unless "+" moves it to the replaced zero.
        int selectionStart = mPhoneNumberEditText.getSelectionStart();
        if (Key.equals("0")) {
            mSelectionLastZero = mPhoneNumberEditText.getSelectionStart();
        }
        if (Key.equals("+")) {
            // "+" replaces the recorded zero only if that index still holds a '0'. Example: typing
            // "0612" records index 0; then "+" removes it to give "612" and inserts at 0, giving
            // "+612". The index is not reset, and later edits can shift what it points at.
            if (mSelectionLastZero > -1 && mSelectionLastZero < mPhoneNumber.length()
                    && mPhoneNumber.charAt(mSelectionLastZero) == '0') {
                selectionStart = mSelectionLastZero;
                mPhoneNumber = mPhoneNumber.substring(0, selectionStart) + mPhoneNumber.substring(selectionStart + 1);
                mPhoneNumberEditText.setText(mPhoneNumber);
            }
        }
        // One setText here, or two when a zero was first removed; each fires the watcher, so the
        // cursor moves by -1 and then +1.
        mPhoneNumber = mPhoneNumber.substring(0, selectionStart) + Key + mPhoneNumber.substring(selectionStart);
        mPhoneNumberEditText.setText(mPhoneNumber);
    }

    @Override
    public void onDialerCall() {
        // Only the first result is used. The dialog appears only when that phone both allows VoIP
        // and has the app installed; every other case just shows a toast.
        if (mSearchResultList != null) {
            if (mSearchResultList.size() > 0) {
                PhoneItem selectedPhoneItem = mSearchResultList.get(0);
                if (selectedPhoneItem.isAllowVoip() && selectedPhoneItem.isTotrInstalled()) {
                    ArrayList<PhoneItem> phoneList = new ArrayList<PhoneItem>();
                    phoneList.add(selectedPhoneItem);
                    showContactAllowedVoipDialog(phoneList);
                } else {
                    Toast.makeText(this, "Starting CallOut", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Starting CallOut", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showContactAllowedVoipDialog(final ArrayList<PhoneItem> phoneList) {

        AlertDialog dialog = DialogUtil.getStandardDialog(this,
                R.string.call_out_selected_contact_allowed_voip_dialog_title,
                R.string.call_out_selected_contact_allowed_voip_dialog_content,
                R.string.global_positive, R.string.global_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogUtil.DIALOG_OK:
                                //call Voip
                                startOutgoingCall(phoneList, null, "live", null);
                                break;
                            case DialogUtil.DIALOG_CANCEL:
                                //call GSM
                                Toast.makeText(getApplicationContext(), "CallOut", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                        // The dialog is dismissed for every button, including unknown ones.
                        dialog.dismiss();
                    }
                });
        dialog.show();

    }

    private void searchContacts(String data) {
        data = data.replaceAll(REGEX_SPACE, "");
        // An empty search cancels the pending task, clears the results and hides the summary
        // without querying.
        if (StringUtil.isEmpty(data)) {
            if (mRefreshDataAsyncTask != null) {
                mRefreshDataAsyncTask.cancel(true);
                mRefreshDataAsyncTask = null;
            }
            mSearchResultList.clear();
            mContactLayout.setVisibility(View.INVISIBLE);
        } else {
            if (mRefreshDataAsyncTask != null) {
                // Only the newest search should apply its result. The cancelled task closes its
                // own cursor in onCancelled.
                mRefreshDataAsyncTask.cancel(true);
            }
            mRefreshDataAsyncTask = new RefreshDataAsyncTask();
            mRefreshDataAsyncTask.execute(data);
        }
    }

    /**
     * Searches contacts for one string. The query runs in doInBackground and the results are
     * applied in onPostExecute.
     */
    private class RefreshDataAsyncTask extends AsyncTask<String, Void, Void> {

        String mSearchContent = "";
        private int mCount;
        private Cursor mCursor;

        @Override
        protected Void doInBackground(String... params) {
            Logger.d(TAG, "Enter RefreshDataAsyncTask doInBackground");
            if (params != null && params.length != 0) {
                mSearchContent = params[0];
            }

            mCursor = ContactCursorManager.getInstance(getApplicationContext())
                    .getCursorOfSearchContact(ContactSelectionUtil.ContactSelectionMode.MODE_ALL_SINGLE_CONTACTS, mSearchContent, false);
            if (mCursor != null) {
                // mCount counts matching contacts from the cursor, not phones, so it can differ
                // from the size of mSearchResultList.
                mCount = mCursor.getCount();
            }
            Logger.d(TAG, "Exit RefreshDataAsyncTask doInBackground");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Closing the previous cursor before keeping the new one means only one search cursor
            // is held at a time.
            if (mContactsCursor != null) {
                mContactsCursor.close();
            }
            mContactsCursor = mCursor;
            mSearchResultList.clear();
            if (mContactsCursor != null) {
                while (mContactsCursor.moveToNext()) {
                    // The cast requires the search cursor to be a CachedItemsCursor of ContactItem
                    // so that each row's contact can be read.
                    CachedItemsCursor<ContactItem> contactItemCursor = (CachedItemsCursor<ContactItem>) mContactsCursor;
                    List<PhoneItem> phoneList = PhoneDataProvider.getInstance(getApplicationContext())
                            .getPhonesBySystemContactId(contactItemCursor.GetItem().getSystemContactId());
                    if (phoneList != null) {
                        for (PhoneItem phoneItem : phoneList) {
                            if (phoneItem != null) {
                                // A plain substring test against the space-stripped input. For
                                // example, "612" matches any international number that contains
                                // "612".
                                if (phoneItem.getInternationalNumber().contains(mSearchContent)) {
                                    // Only the first matching phone fills the summary, together
                                    // with the contact it belongs to.
                                    if (mSearchResultList.isEmpty()) {
                                        SMImageLoader.getInstance().display(mContactIcon, contactItemCursor.GetItem(), R.drawable.contact_generic_man_4);
                                        mRecipientName.setText(contactItemCursor.GetItem().getContactName());
                                        mRecipientNumber.setText(phoneItem.getInternationalNumber());
                                    }
                                    mSearchResultList.add(phoneItem);
                                }
                            }
                        }
                    }
                }
            }
            // Visibility follows the contact count, not the list size, so the summary can show
            // even when no phone text matched.
            if (mCount > 0) {
                mRecipientCount.setText(String.valueOf(mCount));
                mContactLayout.setVisibility(View.VISIBLE);
                // Passes the typed text with its spaces, not the stripped search string.
                ViewUtil.underlineText(mRecipientNumber, mPhoneNumber);
            } else {
                mContactLayout.setVisibility(View.INVISIBLE);
            }
            // Marks the activity as having no pending search.
            mRefreshDataAsyncTask = null;
        }

        @Override
        protected void onCancelled(Void result) {
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }
}
