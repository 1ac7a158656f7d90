/*
 * Checks how phone contacts, SMS and MMS reach the app's own store. ContactSyncTask handles
 * contacts, LaunchSyncTask the first full copy, MessageSyncTask the first copy and later changes,
 * and SystemDataProvider the MMS listing; one test also checks that the main service drops its
 * sync observer. Before each test body, setUp stores "FR" as the local country ISO and calls
 * DataTestSupport.register. Rows are added to the phone's providers through the content resolver,
 * mostly by DataTestSupport helpers that return the new system id as a string, and results are
 * read back through the provider singletons.
 */
package com.dormeren.smartms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MmsMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.SystemSmsMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SystemDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.data.sync.SystemSyncManager;
import com.dormeren.smartms.data.sync.task.ContactSyncTask;
import com.dormeren.smartms.data.sync.task.LaunchSyncTask;
import com.dormeren.smartms.data.sync.task.MessageSyncTask;
import com.dormeren.smartms.service.TOTRMainService;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The phone's contacts and SMS brought into the app, read from the stand-in providers. */
@RunWith(RobolectricTestRunner.class)
public class SystemSyncTest {

    /**
     * Only the first number is ever given a phone contact; the second one stays unknown in every
     * test.
     */
    private static final String ALICE_NUMBER = "+33612345678";
    private static final String BOB_NUMBER = "+33698765432";

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = DataTestSupport.freshApp();
        resolver = context.getContentResolver();
        SmartMsPreference.getInstance(context).putString("local_country_iso", "FR");
        DataTestSupport.register();
    }

    @After
    public void tearDown() {
        DataTestSupport.dropSingletons();
    }

    @Test
    public void contactSyncCopiesPhoneContactsThenFollowsTheirChanges() {
        String alice = DataTestSupport.addContact(resolver, "Alice", ALICE_NUMBER);
        String bob = DataTestSupport.addContact(resolver, "Bob", BOB_NUMBER);
        // A contact with no number: the version map size of 2 below expects it not to be brought
        // in.
        DataTestSupport.addContact(resolver, "No number");

        new ContactSyncTask().syncSystemData(context);

        Map<String, String> versions = ContactDataProvider.getInstance(context).getVersionMap();
        assertEquals(2, versions.size());
        assertEquals("Alice", ContactDataProvider.getInstance(context).getContactBySystemContactId(alice).getContactName());
        // The phone row found by number carries the system id of the contact that owns it.
        PhoneItem bobPhone = PhoneDataProvider.getInstance(context).getPhoneItemByNumber(BOB_NUMBER);
        assertEquals(bob, bobPhone.getSystemContactId());

        // Bob is renamed and Alice removed on the phone
        ContentValues name = new ContentValues();
        // The name lives in the contact's StructuredName data row, so the rename updates that row
        // by raw contact id and MIME type; the other contact is deleted as a whole raw contact.
        name.put(StructuredName.DISPLAY_NAME, "Robert");
        resolver.update(Data.CONTENT_URI, name, Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[] { bob, StructuredName.CONTENT_ITEM_TYPE });
        resolver.delete(RawContacts.CONTENT_URI, RawContacts._ID + " = ?", new String[] { alice });

        new ContactSyncTask().syncSystemData(context);

        assertNull(ContactDataProvider.getInstance(context).getContactBySystemContactId(alice));
        assertEquals("Robert", ContactDataProvider.getInstance(context).getContactBySystemContactId(bob).getContactName());
        // After the second sync the local version map must match the phone's, so no change is left
        // to pick up.
        assertEquals(SystemDataProvider.getInstance(context).getSystemVersionMap(),
                ContactDataProvider.getInstance(context).getVersionMap());
    }

    @Test
    public void firstStartImportsThePhonesSmsConversations() {
        String alice = DataTestSupport.addContact(resolver, "Alice", ALICE_NUMBER);
        String fromAlice = DataTestSupport.addSms(resolver, Telephony.Sms.MESSAGE_TYPE_INBOX, ALICE_NUMBER, "hello", 1000L);
        // Two SMS with the first number (one received, one sent) and one from the second number,
        // which has no contact.
        DataTestSupport.addSms(resolver, Telephony.Sms.MESSAGE_TYPE_SENT, ALICE_NUMBER, "hi Alice", 2000L);
        DataTestSupport.addSms(resolver, Telephony.Sms.MESSAGE_TYPE_INBOX, BOB_NUMBER, "who am I?", 3000L);

        new LaunchSyncTask().copySystemData(context);

        // Two threads, one per number, and all three messages.
        assertEquals(2, ThreadDataProvider.getInstance(context).getCountThread());
        assertEquals(3, MessageDataProvider.getInstance(context).getMessagesCount());
        BaseMessage hello = MessageDataProvider.getInstance(context).getMessageBySystemId(fromAlice);
        // The message found by its system id leads to its thread through the stored thread id.
        ThreadItem aliceThread = ThreadDataProvider.getInstance(context).getThreadById(hello.getThreadId());
        assertEquals(ALICE_NUMBER, aliceThread.getRecipientIds());
        assertNotNull(aliceThread.getSystemThreadId());
        // the known sender becomes a contact, the unknown one only a phone
        assertEquals("Alice", ContactDataProvider.getInstance(context).getContactBySystemContactId(alice).getContactName());
        // The unknown sender gets a phone row whose system contact id is null, and the contact
        // count stays at 1.
        assertNull(PhoneDataProvider.getInstance(context).getPhoneItemByNumber(BOB_NUMBER).getSystemContactId());
        assertTrue(ContactDataProvider.getInstance(context).getTotalNumberOfContacts() == 1);
    }

    /** The ongoing sync (TOTRMainService.WakeUpSystemMessage) copies the first time, then follows new SMS. */
    @Test
    public void smsArrivingAfterTheFirstCopyIsSynced() {
        DataTestSupport.addSms(resolver, Telephony.Sms.MESSAGE_TYPE_INBOX, ALICE_NUMBER, "hello", 1000L);
        MessageSyncTask task = new MessageSyncTask();
        // True before the first copy and false after it; this is what separates copySysDataToLocal
        // from syncSysData.
        assertTrue(task.needCopySysData(context));
        task.copySysDataToLocal(context);
        // Dated now, after the first copy, so only the later sync can bring it in.
        String later = DataTestSupport.addSms(resolver, Telephony.Sms.MESSAGE_TYPE_INBOX, ALICE_NUMBER, "again",
                System.currentTimeMillis());

        assertFalse(task.needCopySysData(context));
        task.syncSysData(context);

        // Two, not three: the sync does not copy the first SMS a second time.
        assertEquals(2, MessageDataProvider.getInstance(context).getMessagesCount());
        assertEquals("again", ((SmsMessage) MessageDataProvider.getInstance(context).getMessageBySystemId(later)).getBody());
    }

    /** The main service follows the sync engine while it lives, and leaves it when destroyed. */
    @Test
    public void destroyedMainServiceNoLongerObservesTheSyncEngine() {
        // get() returns the service without running its lifecycle; the two private methods are
        // then called by name, so renaming them fails this test only at run time.
        TOTRMainService service = Robolectric.buildService(TOTRMainService.class).get();
        ReflectionHelpers.callInstanceMethod(service, "initialize");
        ReflectionHelpers.callInstanceMethod(service, "registerObserver");

        service.onDestroy();

        // Private fields are read by name; mObservers is cast to a List and must no longer hold
        // the destroyed service.
        Object observable = ReflectionHelpers.getField(SystemSyncManager.getInstance(context), "mActionObservable");
        assertFalse(((List<?>) ReflectionHelpers.getField(observable, "mObservers")).contains(service));
    }

    /** The MMS store dates its rows in seconds: those within the kept period are listed. */
    @Test
    public void mmsOfTheKeptPeriodAreListed() {
        // The kept period is stored in milliseconds: 86400000 ms is one day.
        SmartMsPreference.getInstance(context).putLong("setting_storage_auto_deletion_date", 86400000L);
        // MMS rows are dated in seconds, so the recent row is 60 s old and the old one 172800 s,
        // two days, outside the one-day period.
        long nowSeconds = System.currentTimeMillis() / 1000;
        addMms("recent", nowSeconds - 60);
        addMms("old", nowSeconds - 2 * 86400);

        List<MmsMessage> kept = SystemDataProvider.getInstance(context).getListOfAllSystemMMS();

        assertEquals(1, kept.size());
        assertEquals("recent", kept.get(0).getSub());
    }

    /** MessageSyncTask hides a phone SMS through setHidden before storing it. */
    @Test
    public void phoneSmsSetHiddenReadsBackHidden() {
        SystemSmsMessage sms = new SystemSmsMessage();
        sms.setHidden(true);

        assertTrue(sms.isHidden());
    }

    /**
     * Inserts one inbox MMS in thread 1 with the given date in seconds and the given subject,
     * which the listing returns through getSub.
     */
    private void addMms(String subject, long dateSeconds) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.THREAD_ID, 1);
        values.put(Telephony.Mms.DATE, dateSeconds);
        values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX);
        values.put(Telephony.Mms.SUBJECT, subject);
        resolver.insert(Telephony.Mms.CONTENT_URI, values);
    }
}
