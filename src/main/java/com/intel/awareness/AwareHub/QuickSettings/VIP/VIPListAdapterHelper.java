/*
 * Saves a VIP contact list to SharedPreferences as a count plus indexed name and number entries,
 * reads it back, and checks it against the device contacts. storeContactsInfo clears the
 * preferences and rewrites entries with no gaps from index 0. getVIPList and getVIPListNumbers
 * then read index 0 up to the stored count. ProcessContacts runs off the main thread: it loads the
 * stored VIPs, queries every contact and each of its phone numbers, builds a list of all contacts
 * without duplicates, then repairs or drops VIPs that no longer match. AsyncTask delivers both
 * lists to onResult on the main thread.
 */
package com.intel.awareness.AwareHub.QuickSettings.VIP;

import android.content.Context;
import android.content.CursorLoader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;

public final class VIPListAdapterHelper {

    /**
     * Default returned for a missing preference entry; a stored name or number equal to this
     * string is treated the same as a missing one.
     */
    public static final String INVALIDINFO = "Error";

    private VIPListAdapterHelper() {
        // Disable Instantiation
    }

    /**
     * The loop condition re-reads the count on every pass, and an absent count gives an empty
     * list. Entries missing a name or a number are skipped, so the result can be shorter than the
     * count: with count 3 and no "number1" key, only entries 0 and 2 are returned.
     */
    public static ArrayList<ContactInfo> getVIPList(SharedPreferences sp) {
        ArrayList<ContactInfo> ret = new ArrayList<ContactInfo>();

        for (int i = 0; i < sp.getInt(VIPSettingsConstants.PREFERENCES_VIP_LIST_NUMBER, 0); ++i) {
            ContactInfo info = new ContactInfo();
            info.mName = sp.getString(
                    VIPSettingsConstants.PREFERENCES_VIP_LIST_CONTACT_NAME_PREFIX + i, INVALIDINFO);
            info.mNumber = sp
                    .getString(VIPSettingsConstants.PREFERENCES_VIP_LIST_CONTACT_NUMBER_PREFIX + i,
                            INVALIDINFO);

            if (!info.mName.equals(INVALIDINFO) && !info.mNumber.equals(INVALIDINFO)) {
                ret.add(info);
            }
        }

        return ret;
    }

    /**
     * Walks the same indexes as getVIPList but checks only the number, so an entry whose name is
     * missing still contributes its number here.
     */
    public static ArrayList<String> getVIPListNumbers(SharedPreferences sp) {
        ArrayList<String> ret = new ArrayList<String>();

        for (int i = 0; i < sp.getInt(VIPSettingsConstants.PREFERENCES_VIP_LIST_NUMBER, 0); ++i) {
            String number = sp
                    .getString(VIPSettingsConstants.PREFERENCES_VIP_LIST_CONTACT_NUMBER_PREFIX + i,
                            INVALIDINFO);
            if (!number.equals(INVALIDINFO)) {
                ret.add(number);
            }
        }

        return ret;
    }

    /**
     * A null list writes nothing and keeps the previous list. Otherwise editor.clear() removes
     * every key in these preferences, not only VIP keys, so other values kept in the same file are
     * lost on each store.
     */
    public static void storeContactsInfo(SharedPreferences sp,
            ArrayList<ContactInfo> contactInfo) {
        if (contactInfo != null) {
            int i = 0;
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();

            for (ContactInfo ci : contactInfo) {
                // make sure data is valid
                if (ci.mName != null && ci.mNumber != null && !ci.mName.equals(INVALIDINFO)
                        && !ci.mNumber.equals(INVALIDINFO)) {
                    editor.putString(VIPSettingsConstants.PREFERENCES_VIP_LIST_CONTACT_NAME_PREFIX
                            + i, ci.mName);
                    editor.putString(VIPSettingsConstants.PREFERENCES_VIP_LIST_CONTACT_NUMBER_PREFIX
                            + i, ci.mNumber);
                    // The index grows only for accepted items, so stored indexes have no gaps:
                    // [valid, invalid, valid] is stored as name0/number0 and name1/number1 with
                    // count 2.
                    ++i;
                }
            }

            editor.putInt(VIPSettingsConstants.PREFERENCES_VIP_LIST_NUMBER, i);
            // The clear, the entries and the count are written together in one commit.
            editor.commit();
        }
    }

    /**
     * Mutable name and number pair; processContacts edits VIP instances of this class in place.
     */
    public static class ContactInfo {
        public String mName;
        public String mNumber;

        /**
         * Returns false if any of the four fields is null, so two entries with null fields never
         * count as the same, even with each other.
         */
        public boolean sameAs(ContactInfo ci) {
            return (mName != null && mNumber != null && ci.mName != null
                    && ci.mNumber != null
                    && mName.equals(ci.mName)
                    && mNumber.equals(ci.mNumber));
        }
    };

    /**
     * mAllContacts holds the device contacts with duplicates removed; mVIPs holds the stored VIPs
     * after they are checked against those contacts.
     */
    public static class ProcessedContactsInfo {
        public ArrayList<ContactInfo> mAllContacts;
        public ArrayList<ContactInfo> mVIPs;
    }

    /**
     * Callers override onResult to receive the lists; the task expects the VIP preferences as its
     * first parameter.
     */
    public static class ProcessContacts extends AsyncTask<SharedPreferences, Void,
            ProcessedContactsInfo> {
        Context mContext;
        /**
         * Holds each name and number pair already added, keyed by the name and the number.
         */
        private HashMap<String, String> mAllContactsHash;

        public ProcessContacts(Context context) {
            mContext = context;
            mAllContactsHash = new HashMap<String, String>();
        }

        /**
         * Empty by default; onPostExecute calls it on the main thread.
         */
        protected void onResult(ProcessedContactsInfo result) {
        };

        @Override
        protected ProcessedContactsInfo doInBackground(SharedPreferences... params) {
            ArrayList<ContactInfo> vipList = getVIPList(params[0]);
            ArrayList<ContactInfo> allContacts = new ArrayList<ContactInfo>();
            ProcessedContactsInfo ret = new ProcessedContactsInfo();

            // The result references the same lists that are filled and edited below, so later
            // additions and removals appear in the returned object.
            ret.mAllContacts = allContacts;
            ret.mVIPs = vipList;

            // Building a CursorLoader sets up a content observer that needs a Looper on the
            // current thread. A background thread has none by default, so one is prepared here, or
            // the existing one is reused.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            // Contacts are sorted by display name, so allContacts comes out in name order, with
            // each contact's numbers in phone row order.
            CursorLoader cursorLoader = new CursorLoader(mContext,
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[] {
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                    },
                    null,
                    null,
                    ContactsContract.Contacts.DISPLAY_NAME);
            // loadInBackground runs the query synchronously on this worker thread.
            Cursor cursor = cursorLoader.loadInBackground();

            // If the contacts query gives null, allContacts stays empty and the VIP list is
            // returned without the repair step.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String currentName = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String currentID = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    // One phone query is made per contact, filtered by that contact's _ID.
                    CursorLoader phoneCursorLoader = new CursorLoader(mContext,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[] {
                                    ContactsContract.CommonDataKinds.Phone.NUMBER
                            },
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[] {
                                    currentID
                            },
                            null);

                    Cursor cursorToCurrentName = phoneCursorLoader.loadInBackground();

                    if (cursorToCurrentName != null) {
                        while (cursorToCurrentName.moveToNext()) {
                            String currentNumber = cursorToCurrentName.getString(
                                    cursorToCurrentName
                                            .getColumnIndex(
                                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Spaces and hyphens are removed, so "555-12 34" becomes "5551234".
                            // Stored VIP numbers only match exactly if they were saved in this
                            // form.
                            String fixedNumber = fixTheNumber(currentNumber);

                            // A null number yields a null fixed number, so that row is skipped; a
                            // null name is still added.
                            if (fixedNumber != null && currentNumber != null) {
                                ContactInfo ci = new ContactInfo();
                                ci.mName = currentName;
                                ci.mNumber = fixedNumber;

                                // Item can only be added when the contacts is valid and not a
                                // duplicated one
                                boolean duplicate = false;
                                // The key joins name and number with a newline, as in
                                // "Ann\n5551234", so the same number listed under two different
                                // names is kept twice.
                                final String pair = ci.mName + "\n" + ci.mNumber;
                                if (mAllContactsHash.containsKey(pair)) {
                                    duplicate = true;
                                }

                                if (!duplicate) {
                                    allContacts.add(ci);
                                    mAllContactsHash.put(pair, ci.mNumber);
                                }

                            }
                        }

                        // Each phone cursor is closed before moving to the next contact.
                        cursorToCurrentName.close();
                    }

                }
                cursor.close();

                // Runs only after every contact has been collected, because matching needs the
                // full list.
                processContacts(vipList, allContacts);
            }

            return ret;
        }

        private String fixTheNumber(String number) {
            if (number == null) {
                return null;
            }
            return number.replace(" ", "").replace("-", "");
        }

        /**
         * Edits vips in place. Exact matches are kept. An unmatched VIP takes the name of a
         * contact with the same number; failing that, it takes the number of a contact with the
         * same name. If neither is found, the VIP is removed.
         */
        private void processContacts(ArrayList<ContactInfo> vips, ArrayList<ContactInfo> allContacts) {
            // First, find all VIPs who do not appear in the allcontacts list, compare by the full
            // name and phone number
            ArrayList<ContactInfo> noMatch = new ArrayList<ContactInfo>();
            for (ContactInfo ciVIP : vips) {
                boolean match = false;
                for (ContactInfo ci : allContacts) {
                    if (ciVIP.sameAs(ci)) {
                        match = true;
                        break;
                    }
                }

                if (!match) {
                    noMatch.add(ciVIP);
                }
            }

            // Second, try to fix the name and phone number in the second round of comparison
            ArrayList<ContactInfo> removeList = new ArrayList<ContactInfo>();
            for (ContactInfo ciNoMatch : noMatch) {
                ContactInfo partialMatch = null;

                // use phone as a key to compare
                for (ContactInfo ci : allContacts) {
                    if (ciNoMatch.mNumber != null
                            && ci.mNumber != null
                            && ciNoMatch.mNumber.equals(ci.mNumber)) {
                        partialMatch = ci;
                        break;
                    }
                }
                // For example, VIP ("Bob","5551234") and contact ("Robert","5551234") make the VIP
                // ("Robert","5551234").
                if (partialMatch != null) {
                    ciNoMatch.mName = partialMatch.mName;
                    continue;
                }

                // use name as a key to compare
                for (ContactInfo ci : allContacts) {
                    if (ciNoMatch.mName != null
                            && ci.mName != null
                            && ciNoMatch.mName.equals(ci.mName)) {
                        // The search stops at the first contact with this name that is not already
                        // a VIP. If every such contact is already a VIP, the last one found is
                        // used. For example, VIP ("Ann","000"), with contacts ("Ann","111")
                        // already a VIP and ("Ann","222"), takes "222".
                        partialMatch = ci;

                        // The contact matches by name but may have multiple numbers, check
                        // whether this one is already a VIP
                        boolean sameAsExistingVIP = false;
                        for (ContactInfo vip : vips) {
                            if (partialMatch.sameAs(vip)) {
                                sameAsExistingVIP = true;
                            }
                        }

                        if (!sameAsExistingVIP) {
                            // It is a valid contact of this name
                            break;
                        }
                    }
                }
                if (partialMatch != null) {
                    ciNoMatch.mNumber = partialMatch.mNumber;
                    continue;
                }

                // Reached only when neither the number nor the name matched any contact.
                removeList.add(ciNoMatch);
            }

            // Third, remove all items in removeList
            for (ContactInfo ciRemove : removeList) {
                // ContactInfo does not override equals, so this removes the exact instance
                // collected above, not another entry with the same values.
                vips.remove(ciRemove);
            }
        }

        @Override
        protected void onPostExecute(ProcessedContactsInfo result) {
            // Runs on the main thread after doInBackground and passes the result to onResult.
            onResult(result);
        }
    };
}
