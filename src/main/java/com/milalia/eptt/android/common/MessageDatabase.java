/*
 * Keeps message metadata and full message bodies in a local SQLite database, with two tables keyed
 * by the caller's message id, and reports counts to one registered listener. Metadata batches go
 * through addMetaDataToDatabase, which first looks up which ids already exist, inserts only the
 * new rows, and notifies the listener when unopened rows were added; status batches only update
 * rows that already exist. Readers page through metadata ordered by timestamp, in the direction
 * set by setSortOrder. The new-message counter lives only in memory: inserts raise it, and status
 * changes, deletes, mark-all-read and reset set it back to zero, each also notifying the listener.
 * setUsername must be called before metadata is added, or the filter on self-sent request-to-talk
 * and emergency entries never matches.
 */
package com.milalia.eptt.android.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageSort;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Date;

public class MessageDatabase {
    private static final String TAG = "MDB";

    private static final String DATABASE_NAME = "messages.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops both tables and every stored
     * row.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String MESSAGE_TABLE_NAME = "messages";
    private static final String METADATA_TABLE_NAME = "metadata";

    /**
     * Only OLDEST_FIRST gives ascending timestamp order in the paged reads; any other value gives
     * newest first.
     */
    private int sort = MessageSort.NEWEST_FIRST;
    /**
     * Counts UNOPENED metadata rows inserted since the last reset; it is not persisted, so each
     * new instance starts at 0 whatever the database holds.
     */
    private int newMessageCount = 0;
    /**
     * Compared with the metadata sender in isRttOrEmergencyMessage; while null, no entry is
     * filtered out.
     */
    private String username;
    private MessagesHelper helper;
    /**
     * Holds at most one listener; registerListener replaces any earlier one.
     */
    private Listener listener = null;

    /**
     * Receives the in-memory new-message count, the number of metadata rows with status 0, and the
     * total number of metadata rows.
     */
    public interface Listener {
        void newMessage(int newMessages, int unopenedMessages, int totalMessages);
    }

    /**
     * Opens messages.db lazily on the first getReadableDatabase or getWritableDatabase call,
     * creating or upgrading the tables as the stored version requires.
     */
    private static class MessagesHelper extends SQLiteOpenHelper {
        public MessagesHelper(Context context) {
            // calls the super constructor, requesting the default cursor
            // factory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates the underlying database with the metadata and messages tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Debugger.i(TAG, "Creating message database");

            // The getters read columns by position (0 to 10 here, 0 to 7 in the messages table),
            // so reordering or inserting columns in either statement would shift every read. _id
            // holds the caller's message id rather than a generated key.
            db.execSQL("CREATE TABLE " + METADATA_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "msgfrom TEXT,"
                    + "msggroup TEXT,"
                    + "timestamp INTEGER,"
                    + "type INTEGER,"
                    + "status INTEGER,"
                    + "summary TEXT,"
                    + "tocontacts TEXT,"
                    + "total INTEGER,"
                    + "received INTEGER,"
                    + "opened INTEGER);");

            db.execSQL("CREATE TABLE " + MESSAGE_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "sender TEXT,"
                    + "receiverGroup TEXT,"
                    + "receiverContacts TEXT,"
                    + "timestamp INTEGER,"
                    + "type INTEGER,"
                    + "message TEXT,"
                    + "image TEXT);");
        }

        /**
         * Upgrades the database when the structure needs to change by dropping
         * and recreating all tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            Debugger.w(TAG, "Upgrading message database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            // No data is migrated: dropping both tables and recreating them empties the store on
            // any version change.
            db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + METADATA_TABLE_NAME);
            onCreate(db);
        }

    }

    /**
     * Constructor for the MessageDatabase class.
     *
     * @param context A context to use to create the underlying database.
     */
    public MessageDatabase(Context context) {
        // No database is opened here; the helper opens it on first use.
        helper = new MessagesHelper(context);
    }

    public void registerListener(Listener l) {
        listener = l;
    }

    @Override
    public void finalize() throws Throwable {
        // Asks for the writable database only so it can be closed when the object is finalized;
        // this opens the database if it was not already open.
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db != null) {
            db.close();
        }
        super.finalize();
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setSortOrder(int sort) {
        this.sort = sort;
    }

    public int getNewMessageCount() {
        return newMessageCount;
    }

    public void resetNewMessageCount() {
        newMessageCount = 0;
    }

    /**
     * Returns false when the array is null or when any unfiltered entry is already stored, and
     * true otherwise, even if nothing was inserted. Example: mids 5, 7, null, 9 with 7 already
     * stored gives midlist "5,7,9" and midsFound {7}; 5 and 9 are inserted, the result is false,
     * and if only 5 is UNOPENED the counter rises by 1.
     */
    public boolean addMetaDataToDatabase(MessageMetaData[] metadata) {
        if (metadata == null) {
            Debugger.w(TAG, "Ignore addMetaDataToDatabase null");
            return false;
        }
        boolean ret = true;
        int i;

        // Null entries and filtered entries are left out of the IN list, matching the skips in the
        // insert loop below.
        String midlist = "";
        int count = 0;
        for (i = 0; i < metadata.length; i++) {
            if (metadata[i] != null) {
                if (isRttOrEmergencyMessage(metadata[i])) {
                    continue;
                }
                if (count > 0) {
                    midlist += ",";
                }
                midlist += Integer.toString(metadata[i].mid);
                count++;
            }
        }

        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor c = db.query(
               /*String table*/METADATA_TABLE_NAME,
                /*String[] columns*/new String[] {
                   "_id" },
                /*String selection*/"_id IN (" + midlist + ")",
                /*String[] selectionArgs*/null,
                /*String groupBy*/null,
                /*String having*/null,
                /*String orderBy*/null,
                /*String limit*/null);

        // Stays null when no id matches or the read fails, and the insert loop then treats every
        // entry as new.
        int[] midsFound = null;
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    midsFound = new int[c.getCount()];
                    for (i = 0; i < midsFound.length; i++) {
                        // A fresh cursor sits before the first row, so each element needs one
                        // moveToNext before it is read.
                        c.moveToNext();
                        midsFound[i] = c.getInt(0);
                    }
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail addMetaDataToDatabase: " + e);
            } finally {
                c.close();
            }
        }

        int added = 0;

        for (i = 0; i < metadata.length; i++) {
            if (metadata[i] == null) {
                continue;
            }

            // The same filter as in the first pass, so filtered entries are neither looked up nor
            // inserted.
            if (isRttOrEmergencyMessage(metadata[i])) {
                continue;
            }

            boolean isPresent = false;
            // Stops at the first matching stored id; a single duplicate is enough to make the
            // whole call return false.
            for (int j = 0; !isPresent & midsFound != null && j < midsFound.length; j++) {
                if (metadata[i].mid == midsFound[j]) {
                    Debugger.i(TAG, "message meta data " + metadata[i].mid + " already in DB");
                    isPresent = true;
                    ret = false;
                }
            }

            if (!isPresent) {
                addMetadataToDatabase(metadata[i]);

                // Only entries inserted with status UNOPENED count as new; rows with other
                // statuses are stored without touching the counter.
                if (metadata[i].status == MessageMetaData.Status.UNOPENED) {
                    added++;
                }
            }
        }

        // The listener hears nothing when no unopened row was added; its counts are queried after
        // the inserts, so they include the new rows.
        if (added > 0) {
            newMessageCount += added;
            if (listener != null) {
                listener.newMessage(newMessageCount, getUnopenedMessageCount(),
                        getMessageCount());
            }
        }

        return ret;
    }

    private void addMetadataToDatabase(MessageMetaData m) {
        // m.timestamp must be non-null; it is stored as epoch milliseconds and read back with new
        // Date(long).
        long ts = m.timestamp.getTime();
        Debugger.i(TAG, "add mid " + m.mid + " to metadata in db, ts=" + ts + ",r=" + m.received);

        // Gets a writable database. This will trigger its creation if it
        // doesn't already exist.
        SQLiteDatabase wdb = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("_id", m.mid);
        values.put("msgfrom", m.from);
        // Null group, summary or receiver contacts are omitted, so those columns stay NULL and the
        // readers return null for them.
        if (m.group != null) {
            values.put("msggroup", m.group);
        }
        values.put("timestamp", ts);
        values.put("type", m.type);
        values.put("status", m.status);
        if (m.summary != null) {
            // \p{C} removes control, format, private-use, surrogate and unassigned characters, so
            // a summary "Hi\nthere" is stored as "Hithere".
            values.put("summary", m.summary.replaceAll("\\p{C}", ""));
        }
        if (m.receiverContacts != null) {
            // Contacts are joined with commas and split on commas when read, so a contact that
            // contains a comma comes back as two entries, and an empty array is stored as "",
            // which reads back as a one-element array holding "".
            String tocontacts = "";
            for (int j = 0; j < m.receiverContacts.length; j++) {
                if (j > 0) {
                    tocontacts += ",";
                }
                tocontacts += m.receiverContacts[j];
            }
            values.put("tocontacts", tocontacts);
        }
        values.put("total", m.total);
        values.put("received", m.received);
        values.put("opened", m.opened);

        // insert returns -1 instead of throwing when the row cannot be added, such as on a
        // duplicate _id; that result is not checked.
        wdb.insert(METADATA_TABLE_NAME, null, values);
    }

    /**
     * Performs no duplicate check and changes neither the counter nor the listener; the body
     * shares its _id with the metadata row of the same mid, which is how getMessage and
     * deleteMessage find it.
     */
    public void addMessageToDatabase(Message m) {
        Debugger.i(TAG, "add mid " + m.mid + " to messages in db");

        // Gets a writable database. This will trigger its creation if it
        // doesn't already exist.
        SQLiteDatabase wdb = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("_id", m.mid);
        values.put("sender", m.sender);
        if (m.receiverGroup != null) {
            values.put("receiverGroup", m.receiverGroup);
        }
        if (m.receiverContacts != null) {
            String receiverContacts = "";
            for (int j = 0; j < m.receiverContacts.length; j++) {
                if (j > 0) {
                    receiverContacts += ",";
                }
                receiverContacts += m.receiverContacts[j];
            }
            values.put("receiverContacts", receiverContacts);
        }
        values.put("timestamp", m.timestamp.getTime());
        values.put("type", m.type);
        if (m.message != null) {
            values.put("message", m.message);
        }
        if (m.imageMessage != null) {
            values.put("image", m.imageMessage);
        }

        wdb.insert(MESSAGE_TABLE_NAME, null, values);
    }

    /**
     * Returns false when at least one entry matched a stored row and was updated, and true when
     * none did. Example: mids 3 and 4 with only 3 stored updates 3, logs 4, and returns false.
     * Nulls are skipped and no entry is filtered.
     */
    public boolean updateMessageStatusMetaDataInDatabase(MessageStatusMetaData[] metadata) {
        if (metadata == null) {
            Debugger.w(TAG, "Ignore updateMessageStatusMetaDataInDatabase null");
            return false;
        }
        boolean ret = true;
        int i;

        String midlist = "";
        int count = 0;
        for (i = 0; i < metadata.length; i++) {
            if (metadata[i] != null) {
                Debugger.i(TAG, "updateMessageStatusMetaDataInDatabase: " + metadata[i]);

                if (count > 0) {
                    midlist += ",";
                }
                midlist += Integer.toString(metadata[i].mid);
                count++;
            }
        }

        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor c = db.query(
               /*String table*/METADATA_TABLE_NAME,
                /*String[] columns*/new String[] {
                   "_id" },
                /*String selection*/"_id IN (" + midlist + ")",
                /*String[] selectionArgs*/null,
                /*String groupBy*/null,
                /*String having*/null,
                /*String orderBy*/null,
                /*String limit*/null);

        int[] midsFound = null;
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    midsFound = new int[c.getCount()];
                    for (i = 0; i < midsFound.length; i++) {
                        c.moveToNext();
                        midsFound[i] = c.getInt(0);
                    }
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail updateMessageStatusMetaDataInDatabase: " + e);
            } finally {
                c.close();
            }
        }

        // Unknown mids are only logged; a status update never creates a metadata row.
        for (i = 0; i < metadata.length; i++) {
            if (metadata[i] == null) {
                continue;
            }
            boolean isPresent = false;
            for (int j = 0; !isPresent & midsFound != null && j < midsFound.length; j++) {
                if (metadata[i].mid == midsFound[j]) {
                    isPresent = true;
                    ret = false;
                }
            }

            if (isPresent) {
                updateMessageStatusMetadataInDatabase(metadata[i]);
            }
            else {
                Debugger.i(TAG, "message meta data " + metadata[i].mid + " not in DB");
            }
        }

        return ret;
    }

    /**
     * Only the total, received and opened columns are rewritten; status, summary and the other
     * columns keep their stored values.
     */
    private void updateMessageStatusMetadataInDatabase(MessageStatusMetaData m) {
        Debugger.i(TAG, "update mid " + m.mid + " MessageStatusMetaData in db");

        // Gets a writable database. This will trigger its creation if it
        // doesn't already exist.
        SQLiteDatabase wdb = helper.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("total", m.total);
        values.put("received", m.received);
        values.put("opened", m.opened);

        wdb.update(METADATA_TABLE_NAME, values, "_id=" + m.mid, null);
    }

    public int getUnopenedMessageCount() {
        Debugger.i(TAG, "getUnopenedMessageCount");

        SQLiteDatabase db = helper.getReadableDatabase();

        // Counts metadata rows whose status column equals 0, using the cursor's row count rather
        // than a COUNT query.
        Cursor c = db.query(
               /*String table*/METADATA_TABLE_NAME,
                /*String[] columns*/new String[] {
                   "_id" },
                /*String selection*/"status=0",
                /*String[] selectionArgs*/null,
                /*String groupBy*/null,
                /*String having*/null,
                /*String orderBy*/null,
                /*String limit*/null);

        int count = 0;
        if (c != null) {
            try {
                count = c.getCount();
            } catch (Exception e) {
                Debugger.i(TAG, "Fail getUnopenedMessageCount: " + e);
            } finally {
                c.close();
            }
        }

        Debugger.i(TAG, "got " + count + " unopened messages");

        return count;
    }

    /**
     * Counts metadata rows only; stored message bodies play no part.
     */
    public int getMessageCount() {
        Debugger.i(TAG, "getMessageCount");

        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor c = db.query(
               /*String table*/METADATA_TABLE_NAME,
                /*String[] columns*/new String[] {
                   "_id" },
                /*String selection*/null,
                /*String[] selectionArgs*/null,
                /*String groupBy*/null,
                /*String having*/null,
                /*String orderBy*/null,
                /*String limit*/null);

        int count = 0;
        if (c != null) {
            try {
                count = c.getCount();
            } catch (Exception e) {
                Debugger.i(TAG, "Fail getMessageCount: " + e);
            } finally {
                c.close();
            }
        }

        Debugger.i(TAG, "got " + count + " total messages");

        return count;
    }

    /**
     * Returns null when no row has this id or the read throws; fields are taken by position in the
     * metadata table's column order.
     */
    public MessageMetaData getMessageMetaDataByMid(int mid) {
        Debugger.i(TAG, "getMessageMetaData mid=" + mid);
        MessageMetaData m = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(
               /*String table*/METADATA_TABLE_NAME,
                /*String[] columns*/null,
                /*String selection*/"_id=" + mid,
                /*String[] selectionArgs*/null,
                /*String groupBy*/null,
                /*String having*/null,
                /*String orderBy*/null,
                /*String limit*/"1");

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    m = new MessageMetaData();
                    c.moveToNext();
                    m.mid = c.getInt(0);
                    m.from = c.getString(1);
                    m.group = c.getString(2);
                    long ts = c.getLong(3);
                    m.timestamp = new Date(ts);
                    m.type = c.getInt(4);
                    m.status = c.getInt(5);
                    m.summary = c.getString(6);
                    String tocontacts = c.getString(7);
                    if (tocontacts != null) {
                        m.receiverContacts = tocontacts.split(",");
                    }
                    else {
                        m.receiverContacts = null;
                    }
                    m.total = c.getInt(8);
                    m.received = c.getInt(9);
                    m.opened = c.getInt(10);
                    Debugger.i(TAG, "Got mid " + m.mid);
                }
            } catch (Exception e) {
                Debugger.w(TAG, "Fail getMessageMetaData mid=" + mid + ": " + e);
            }
        }
        // The cursor is closed here, after the try block, so an exception during the read still
        // reaches this close.
        c.close();

        return m;
    }

    /**
     * pos is a zero-based offset into the sorted rows; the limit " pos, 1" uses SQLite's LIMIT
     * offset, count form, so with newest first pos 0 is the newest row and pos 2 the third newest.
     * Returns null past the last row.
     */
    public MessageMetaData getMessageMetaData(int pos) {
        Debugger.i(TAG, "getMessageMetaData pos=" + pos);
        MessageMetaData m = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        String orderBy = "timestamp DESC";
        if (sort == MessageSort.OLDEST_FIRST) {
            orderBy = "timestamp ASC";
        }
        Cursor c = db.query(
               /*String table*/METADATA_TABLE_NAME,
                /*String[] columns*/null,
                /*String selection*/null,
                /*String[] selectionArgs*/null,
                /*String groupBy*/null,
                /*String having*/null,
                /*String orderBy*/orderBy,
                /*String limit*/" " + pos + ", 1");

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    m = new MessageMetaData();
                    c.moveToNext();
                    m.mid = c.getInt(0);
                    m.from = c.getString(1);
                    m.group = c.getString(2);
                    long ts = c.getLong(3);
                    m.timestamp = new Date(ts);
                    m.type = c.getInt(4);
                    m.status = c.getInt(5);
                    m.summary = c.getString(6);
                    String tocontacts = c.getString(7);
                    if (tocontacts != null) {
                        m.receiverContacts = tocontacts.split(",");
                    }
                    else {
                        m.receiverContacts = null;
                    }
                    m.total = c.getInt(8);
                    m.received = c.getInt(9);
                    m.opened = c.getInt(10);
                    Debugger.i(TAG, "Got mid " + m.mid + ", ts=" + ts + ", r=" + m.received + " at pos=" + pos);
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail getMessageMetaData: " + e);
            }
        }
        c.close();

        return m;
    }

    /**
     * Returns up to count rows starting at offset pos, with the array sized to the rows actually
     * returned, or null when there are none. Example: 25 rows, pos 20, count 10 yields 5 elements.
     */
    public MessageMetaData[] getMessageMetaData(int pos, int count) {
        Debugger.i(TAG, "getMessageMetaData pos=" + pos + ", count=" + count);
        MessageMetaData[] m = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        String orderBy = "timestamp DESC";
        if (sort == MessageSort.OLDEST_FIRST) {
            orderBy = "timestamp ASC";
        }
        Cursor c = db.query(
               /*String table*/METADATA_TABLE_NAME,
                /*String[] columns*/null,
                /*String selection*/null,
                /*String[] selectionArgs*/null,
                /*String groupBy*/null,
                /*String having*/null,
                /*String orderBy*/orderBy,
                /*String limit*/" " + pos + ", " + count);

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    m = new MessageMetaData[c.getCount()];
                    for (int i = 0; i < m.length; i++) {
                        c.moveToNext();
                        m[i] = new MessageMetaData();
                        m[i].mid = c.getInt(0);
                        m[i].from = c.getString(1);
                        m[i].group = c.getString(2);
                        m[i].timestamp = new Date(c.getLong(3));
                        m[i].type = c.getInt(4);
                        m[i].status = c.getInt(5);
                        m[i].summary = c.getString(6);
                        String tocontacts = c.getString(7);
                        if (tocontacts != null) {
                            m[i].receiverContacts = tocontacts.split(",");
                        }
                        else {
                            m[i].receiverContacts = null;
                        }
                        m[i].total = c.getInt(8);
                        m[i].received = c.getInt(9);
                        m[i].opened = c.getInt(10);
                    }
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail getMessageMetaData[]: " + e);
            }
        }
        c.close();

        return m;
    }

    /**
     * Scans every metadata row in ascending timestamp order and keeps ids whose timestamp is
     * strictly below millis; returns null when none qualify.
     */
    public int[] getMessageMidsOlderThan(long millis) {
        int[] m = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(
               /*String table*/METADATA_TABLE_NAME,
                /*String[] columns*/null,
                /*String selection*/null,
                /*String[] selectionArgs*/null,
                /*String groupBy*/null,
                /*String having*/null,
                /*String orderBy*/"timestamp ASC",
                /*String limit*/null);

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    int count = 0;
                    int[] tmp = new int[c.getCount()];
                    for (int i = 0; i < tmp.length; i++) {
                        c.moveToNext();
                        // Because rows arrive oldest first, the matches fill the first count slots
                        // of tmp. Example: timestamps 100, 200, 300 with millis 250 give tmp {a,
                        // b, 0} and count 2, so {a, b} is copied out.
                        if (c.getLong(3) < millis) {
                            tmp[i] = c.getInt(0);
                            count++;
                        }
                    }
                    if (count > 0) {
                        m = new int[count];
                        System.arraycopy(tmp, 0, m, 0, count);
                    }
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail getMessageMidsOlderThan: " + e);
            }
        }
        c.close();

        Debugger.i(TAG, "getMessageMidsOlderThan: " + millis + ", " + (m != null ? m.length : 0));
        return m;
    }

    /**
     * Reads the body from the messages table only; returns null when no body was stored for this
     * id or the read fails.
     */
    public Message getMessage(int mid) {
        Debugger.i(TAG, "getMessage: " + mid);
        Message m = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(
               /*String table*/MESSAGE_TABLE_NAME,
                /*String[] columns*/null,
                /*String selection*/"_id=" + mid,
                /*String[] selectionArgs*/null,
                /*String groupBy*/null,
                /*String having*/null,
                /*String orderBy*/null,
                /*String limit*/"1");

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToNext();
                    m = new Message();
                    m.mid = c.getInt(0);
                    m.sender = c.getString(1);
                    m.receiverGroup = c.getString(2);
                    String tocontacts = c.getString(3);
                    if (tocontacts != null) {
                        m.receiverContacts = tocontacts.split(",");
                    }
                    else {
                        m.receiverContacts = null;
                    }
                    m.timestamp = new Date(c.getLong(4));
                    m.type = c.getInt(5);
                    m.message = c.getString(6);
                    m.imageMessage = c.getString(7);
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail getMessage: " + e);
            }
        }
        c.close();

        if (m == null) { Debugger.i(TAG, "Message not in DB. mid=" + mid); }

        return m;
    }

    /**
     * Resets the new-message counter and notifies the listener even when no row has this id.
     */
    public void statusMessage(int mid, int status) {
        // Define an update contentvalues object
        ContentValues args = new ContentValues();
        args.put("status", status);
        SQLiteDatabase wdb = helper.getWritableDatabase();
        wdb.update(METADATA_TABLE_NAME, args, "_id=" + mid, null);

        resetNewMessageCount();
        if (listener != null) {
            listener.newMessage(newMessageCount, getUnopenedMessageCount(), getMessageCount());
        }
    }

    /**
     * Removes the metadata row and the message body sharing this id; a missing row in either table
     * is not an error.
     */
    public void deleteMessage(int mid) {
        // Gets a writable database. This will trigger its creation if it
        // doesn't already exist.
        SQLiteDatabase wdb = helper.getWritableDatabase();

        wdb.delete(METADATA_TABLE_NAME, "_id=" + mid, null);
        wdb.delete(MESSAGE_TABLE_NAME, "_id=" + mid, null);

        resetNewMessageCount();
        if (listener != null) {
            listener.newMessage(newMessageCount, getUnopenedMessageCount(), getMessageCount());
        }
    }

    public void markAllAsRead() {
        // Define an update contentvalues object
        ContentValues args = new ContentValues();
        // Status OPENED is written to every metadata row, so the unopened count reported to the
        // listener drops to 0.
        args.put("status", MessageMetaData.Status.OPENED);
        SQLiteDatabase wdb = helper.getWritableDatabase();
        wdb.update(METADATA_TABLE_NAME, args, null, null);

        resetNewMessageCount();
        if (listener != null) {
            listener.newMessage(newMessageCount, getUnopenedMessageCount(), getMessageCount());
        }
    }

    /**
     * Empties both tables but keeps them, unlike onUpgrade, which drops and recreates them.
     */
    public void reset() {
        // Gets a writable database. This will trigger its creation if it
        // doesn't already exist.
        SQLiteDatabase wdb = helper.getWritableDatabase();

        wdb.delete(METADATA_TABLE_NAME, null, null);
        wdb.delete(MESSAGE_TABLE_NAME, null, null);

        resetNewMessageCount();
        if (listener != null) {
            listener.newMessage(newMessageCount, getUnopenedMessageCount(), getMessageCount());
        }
    }

    /**
     * Returns true only when all four hold: the summary equals one of the two literal strings
     * exactly, the sender equals the current username, a group is set, and the type is TEXT. Such
     * entries are skipped by addMetaDataToDatabase.
     */
    private boolean isRttOrEmergencyMessage(MessageMetaData m) {
        if (m != null && ("!!!Request to Talk!!!".equals(m.summary) || "!!!Emergency Call!!!".equals(m.summary))) {
            if (username != null && username.equals(m.from)) {
                if (m.group != null) {
                    if (m.type == Message.Type.TEXT) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

}
