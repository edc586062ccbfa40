/*
 * Works with the phone's contacts through ContactsContract and opens WhatsApp chats through an
 * intent. All lookups go through one private helper that returns null both for no match and for a
 * failed query; hasContact turns that into false and getContactName into the number itself.
 * addContact writes a whole new contact as one batch, and the class keeps no state beyond its
 * lazily created single instance.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Looks up and adds phone contacts, and opens a WhatsApp chat with a number.
 */
public class WhatsAppContactManager {

    private static WhatsAppContactManager instance;

    public static WhatsAppContactManager getInstance() {
        if (instance == null) {
            synchronized (WhatsAppContactManager.class) {
                if (instance == null) {
                    instance = new WhatsAppContactManager();
                }
            }
        }

        return instance;
    }

    /**
     * Also false when the contacts cannot be read, since the helper returns null in that case too.
     */
    public boolean hasContact(Context context, String number) {
        return findContactName(context, number) != null;
    }

    /**
     * The name of the contact with this number, or the number itself when there is none.
     */
    public String getContactName(String number, Context context) {
        // Falls back to the number so a caller can show the result without a null check.
        String name = findContactName(context, number);
        return name != null ? name : number;
    }

    /**
     * Adds a phone contact with the name and a mobile number.
     */
    public void addContact(String name, String number, Context context)
            throws RemoteException, OperationApplicationException {
        // Three inserts applied together: the raw contact first, then a name row and a phone row
        // that both point back to it.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Null account type and name make a local contact that is not tied to any sync account.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // Back reference 0 fills RAW_CONTACT_ID with the id produced by operation 0, the
        // raw-contact insert, so that insert must stay first in the list.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        // Saved as a mobile number, exactly as passed, with no formatting.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        // One call applies the whole batch; a failure reaches the caller as RemoteException or
        // OperationApplicationException.
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    }

    /**
     * Opens a WhatsApp chat with the number.
     */
    public void openChat(String number, Activity activity) {
        // smsto: with the package set targets WhatsApp's chat screen directly; without WhatsApp
        // installed, startActivity throws ActivityNotFoundException, so isAppInstalled can be
        // checked first.
        Intent chat = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        chat.setPackage("com.whatsapp");
        activity.startActivity(chat);
    }

    /**
     * Returns null when no contact has the number or the contacts cannot be read.
     */
    private String findContactName(Context context, String number) {
        try {
            // The number is URI-encoded into the lookup path so characters like "+" or spaces
            // arrive intact; PhoneLookup matches numbers loosely, not by exact text.
            Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(lookup,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                // When several contacts share the number only the first row is used; an empty
                // cursor gives null.
                String name = cursor.moveToFirst() ? cursor.getString(0) : null;
                cursor.close();
                return name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
