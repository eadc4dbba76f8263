/*
 * Creates and migrates the mail app's SQLite schema. onCreate builds every table directly at the
 * current layout, while onUpgrade applies cumulative steps keyed on the stored version. Besides
 * the fixed box tables, each name listed in QualeRexFolders is itself a table, and the migrations
 * alter those tables as well. Flag columns added by migrations default to 4, matching the defaults
 * in onCreate.
 */
package qualerex.emailpro.com.database;

import qualerex.emailpro.com.StringUtil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite helper holding the credentials, accounts, per-box message tables and last update dates.
 */
public final class MailDbHelper extends SQLiteOpenHelper {

    /**
     * 7 is the schema version: a stored lower version triggers onUpgrade and a higher one triggers
     * onDowngrade.
     */
    public MailDbHelper(final Context context) { super(context, "afdiskemaildb", null, 7); }

    @Override
    public final void onCreate(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS credentials (fullUsername VARCHAR PRIMARY KEY, password VARCHAR)");
        // One row per account, holding its incoming and outgoing server settings; the foreign key
        // links each account to its credentials row.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS accounts (" +
            "fullUsername VARCHAR PRIMARY KEY, " +
            "shortUsername VARCHAR, " +
            "totalMessages INT, " +
            "isDefault BOOLEAN, " +
            "incomingHost TEXT, " +
            "incomingPort INT, " +
            "incomingProtocol TEXT, " +
            "outgoingHost TEXT, " +
            "outgoingPort INT, " +
            "outgoingProtocol TEXT, " +
            "socketFactory TEXT, " +
            "FOREIGN KEY(fullUsername) REFERENCES credentials(fullUsername))");

        // Only inbox has a primary key, over fullUsername, messageSubject and sentDate, so a
        // second row with the same three values is rejected; drafts, sent, outbox and trash accept
        // duplicates.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS inbox (fullUsername VARCHAR, shortUsername VARCHAR, folderName VARCHAR, sender VARCHAR, emailAddress VARCHAR, allTo VARCHAR, allCC VARCHAR, sentDate DATETIME, messageSubject TEXT, messageContent TEXT, contentFlag VARCHAR,  colorTag INT, hasAttachment INT, attachmentNames TEXT, originalDate TEXT, isEncrypted INT, isDecrypted INT, isRead INT, isFlagged INT DEFAULT 4, isTooLarge INT DEFAULT 4, FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername), FOREIGN KEY(shortUsername) REFERENCES accounts(shortUsername), PRIMARY KEY (fullUsername, messageSubject, sentDate))");

        // drafts has recipients and originalBody in place of sender and has no isFlagged column;
        // the version 5 migration leaves drafts out as well.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS drafts (fullUsername VARCHAR, shortUsername VARCHAR, folderName VARCHAR, recipients VARCHAR, emailAddress VARCHAR, allTo VARCHAR, allCC VARCHAR, sentDate DATETIME, messageSubject TEXT, originalBody TEXT, messageContent TEXT, contentFlag VARCHAR,  colorTag INT, hasAttachment INT, attachmentNames TEXT, originalDate TEXT, isEncrypted INT, isDecrypted INT, isRead INT, isTooLarge INT DEFAULT 4, FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername), FOREIGN KEY(shortUsername) REFERENCES accounts(shortUsername))");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sent (fullUsername VARCHAR, shortUsername VARCHAR, folderName VARCHAR, recipients VARCHAR, emailAddress VARCHAR, allTo VARCHAR, allCC VARCHAR, sentDate DATETIME, messageSubject TEXT, messageContent TEXT, contentFlag VARCHAR,  colorTag INT, hasAttachment INT, attachmentNames TEXT, originalDate TEXT, isEncrypted INT, isDecrypted INT, isRead INT, isFlagged INT DEFAULT 4, isTooLarge INT DEFAULT 4, FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername), FOREIGN KEY(shortUsername) REFERENCES accounts(shortUsername))");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS outbox (fullUsername VARCHAR, shortUsername VARCHAR, folderName VARCHAR, recipients VARCHAR, emailAddress VARCHAR, allTo VARCHAR, allCC VARCHAR, sentDate DATETIME, messageSubject TEXT, messageContent TEXT, contentFlag VARCHAR,  colorTag INT, hasAttachment INT, attachmentNames TEXT, originalDate TEXT, isEncrypted INT, isDecrypted INT, isRead INT, isFlagged INT DEFAULT 4, isTooLarge INT DEFAULT 4, FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername), FOREIGN KEY(shortUsername) REFERENCES accounts(shortUsername))");

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS trash (fullUsername VARCHAR, shortUsername VARCHAR, folderName VARCHAR, sender VARCHAR, emailAddress VARCHAR, allTo VARCHAR, allCC VARCHAR, sentDate DATETIME, messageSubject TEXT, messageContent TEXT, contentFlag VARCHAR,  colorTag INT, hasAttachment INT, attachmentNames TEXT, originalDate TEXT, isEncrypted INT, isDecrypted INT, isRead INT, isFlagged INT DEFAULT 4, isTooLarge INT DEFAULT 4, FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername), FOREIGN KEY(shortUsername) REFERENCES accounts(shortUsername))");

        // Holds per-account recentDate and oldestDate as text; with no key, nothing limits an
        // account to a single row.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS lastUpdate (" +
                "fullUsername VARCHAR, " +
                "recentDate TEXT, " +
                "oldestDate TEXT, " +
                "FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername))");

        // Each folderName here is also the name of a per-folder table; UNIQUE keeps one row per
        // folder, and the upgrade steps read this list to alter those tables.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS QualeRexFolders(folderName VARCHAR UNIQUE, totalMessages INT)");

        // Lets freed pages be reclaimed incrementally
        sqLiteDatabase.execSQL("PRAGMA AUTO_VACUUM=INCREMENTAL");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase sqliteDatabase, final int oldVersion, final int newVersion) {
        Log.v("DBHelper", "onupdate");

        // Steps are cumulative and ordered: each block runs when the stored version is below its
        // number, so upgrading from 3 applies the 4, 5, 6 and 7 steps in turn.
        if(oldVersion < 4) {
            // Rewrites 8 to 4. Because the match is on sentdate, every inbox row that shares a
            // sentdate with a row holding 8 is set to 4, not just that row.
            sqliteDatabase.execSQL("UPDATE inbox SET isRead=4 WHERE sentdate IN (SELECT sentdate FROM inbox WHERE isRead=8)");
            sqliteDatabase.execSQL("UPDATE inbox SET isEncrypted=4 WHERE sentdate IN (SELECT sentdate FROM inbox WHERE isEncrypted=8)");
            sqliteDatabase.execSQL("UPDATE inbox SET hasAttachment=4 WHERE sentdate IN (SELECT sentdate FROM inbox WHERE hasAttachment=8)");
        }

        if(oldVersion < 5) {
            // The ALTERs on the fixed tables sit in try blocks, so a table that already has the
            // column or does not exist does not stop the upgrade.
            final String col5 = "isFlagged INT DEFAULT 4";

            try { sqliteDatabase.execSQL("ALTER TABLE inbox ADD COLUMN " + col5); } catch(final Exception e) {}
            try { sqliteDatabase.execSQL("ALTER TABLE sent ADD COLUMN " + col5); } catch(final Exception e) {}
            try { sqliteDatabase.execSQL("ALTER TABLE outbox ADD COLUMN " + col5); } catch(final Exception e) {}
            try { sqliteDatabase.execSQL("ALTER TABLE trash ADD COLUMN " + col5); } catch(final Exception e) {}

            // Per-folder ALTERs have no try; an exception there leaves onUpgrade, and because
            // SQLiteOpenHelper runs it in a transaction, the whole upgrade is rolled back.
            final Cursor folderNames = sqliteDatabase.rawQuery("SELECT folderName FROM QualeRexFolders", null);
            folderNames.moveToFirst();
            // moveToFirst, then moveToNext after each row, walks the cursor once; with no folders
            // getCount is 0 and the body never runs.
            for(int i = 0; i < folderNames.getCount(); i++) {
                sqliteDatabase.execSQL("ALTER TABLE " + EmailDatabase.quoteIdentifier(folderNames.getString(folderNames.getColumnIndex("folderName"))) + " ADD COLUMN " + col5);
                folderNames.moveToNext();
            }

            folderNames.close();
        }

        if(oldVersion < 6) {
            // Replaces every stored password with its StringUtil.base64Encode form, updating each
            // row by fullUsername; the version check keeps already encoded text from being encoded
            // again.
            final Cursor credentials = sqliteDatabase.query("credentials", null, null, null, null, null, null, null);
            credentials.moveToFirst();
            for(int i = 0; i < credentials.getCount(); i++) {
                final String username = credentials.getString(credentials.getColumnIndex("fullUsername"));
                final String password = credentials.getString(credentials.getColumnIndex("password"));

                final ContentValues values = new ContentValues();
                values.put("fullUsername", username);
                values.put("password", StringUtil.base64Encode(password));
                sqliteDatabase.update("credentials", values, "fullUsername=?", new String[] { username });

                credentials.moveToNext();
            }
            credentials.close();
        }

        if(oldVersion < 7) {
            // Same pattern as the version 5 step, this time for isTooLarge and also covering
            // drafts.
            final String col7 = "isTooLarge INT DEFAULT 4";

            try { sqliteDatabase.execSQL("ALTER TABLE inbox ADD COLUMN " + col7); } catch(final Exception e) {}
            try { sqliteDatabase.execSQL("ALTER TABLE drafts ADD COLUMN " + col7); } catch(final Exception e) {}
            try { sqliteDatabase.execSQL("ALTER TABLE sent ADD COLUMN " + col7); } catch(final Exception e) {}
            try { sqliteDatabase.execSQL("ALTER TABLE outbox ADD COLUMN " + col7); } catch(final Exception e) {}
            try { sqliteDatabase.execSQL("ALTER TABLE trash ADD COLUMN " + col7); } catch(final Exception e) {}

            final Cursor folderNames = sqliteDatabase.rawQuery("SELECT folderName FROM QualeRexFolders", null);
            folderNames.moveToFirst();
            for(int i = 0; i < folderNames.getCount(); i++) {
                sqliteDatabase.execSQL("ALTER TABLE '" + folderNames.getString(folderNames.getColumnIndex("folderName")) + "' ADD COLUMN " + col7);
                folderNames.moveToNext();
            }

            folderNames.close();
        }
    }

    @Override
    public final void onConfigure(final SQLiteDatabase sqliteDatabase) { super.onConfigure(sqliteDatabase); }

    @Override
    public final void onDowngrade(final SQLiteDatabase sqliteDatabase, final int oldVersion, final int newVersion) {
        // The base SQLiteOpenHelper implementation throws SQLiteException, so opening a database
        // stored above version 7 fails.
        super.onDowngrade(sqliteDatabase, oldVersion, newVersion);
    }
}
