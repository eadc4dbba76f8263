/*
 * Keeps mail accounts, base64-encoded passwords, per-account sync dates and message rows in
 * SQLite, with one table per built-in folder and one per user folder. Methods get a database
 * handle from dbHelper on each call. Message rows pass through MailAccount objects:
 * messageToValues turns one into column values and messageFromCursor turns a cursor row back into
 * one, while getColumns picks the per-folder column set that mirrors the CREATE TABLE statements.
 * Moves read a row from the source table, re-encode it in the target folder's layout, insert it
 * and then delete the source row. User folder names are quoted by quoteIdentifier and listed in
 * QualeRexFolders, and message content over one mebibyte is written to files through MailStorage,
 * leaving a placeholder text and isTooLarge 0 in the row.
 */
package qualerex.emailpro.com.database;

import qualerex.emailpro.com.R;
import qualerex.emailpro.com.StringUtil;
import qualerex.emailpro.com.cache.MailStorage;
import qualerex.emailpro.com.interfaces.Account;
import qualerex.emailpro.com.interfaces.MailAccount;
import qualerex.emailpro.com.interfaces.MailMessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stores accounts, credentials, sync dates, built-in folders and user folder tables in SQLite.
 * Each user folder is a table named after the folder and registered in QualeRexFolders.
 */
public final class EmailDatabase
{
    /**
     * Tag for some of the log calls; several others pass the literal "DAS" directly.
     */
    private String logTag = "DAS";

    /**
     * Used to resolve localized folder names and string resources and to locate external storage
     * folders through MailStorage.
     */
    private Context context;

    /**
     * Supplies the readable and writable SQLiteDatabase handles; no handle is cached in a field.
     */
    private MailDbHelper dbHelper;

    /**
     * Replaced with a new list on each getAccounts call, so a list returned earlier is not
     * modified by a later call.
     */
    private ArrayList accountList;
    /**
     * Lowercased reserved table names. createFolder and renameFolder lowercase their input before
     * checking it, so "Inbox" or "CREDENTIALS" are rejected too. The set also covers non-message
     * tables such as accounts, credentials and accountsTEMP, so a user folder can never overwrite
     * them.
     */
    private ArrayList defaultFolders;

    public EmailDatabase(Context context)
    {
        dbHelper = new MailDbHelper(context);
        this.context = context;
        defaultFolders = new ArrayList();
        defaultFolders.add("accounts".toLowerCase());
        defaultFolders.add("accountsTEMP".toLowerCase());
        defaultFolders.add("credentials".toLowerCase());
        defaultFolders.add("drafts".toLowerCase());
        defaultFolders.add("QualeRexFolders".toLowerCase());
        defaultFolders.add("inbox".toLowerCase());
        defaultFolders.add("lastUpdate".toLowerCase());
        defaultFolders.add("outbox".toLowerCase());
        defaultFolders.add("sent".toLowerCase());
        defaultFolders.add("trash".toLowerCase());
    }

    /**
     * Creates a user folder table with the inbox column layout but no primary key, and registers
     * it in QualeRexFolders. Reserved names throw SQLiteException before anything is written. A
     * repeated name keeps the existing table, then throws on the UNIQUE folderName.
     */
    public boolean createFolder(String name)
    {
        // Only the lowercased name is checked, so the table itself is still created with the
        // caller's original casing.
        if(defaultFolders.contains(name.toLowerCase()))
        {
            throw new SQLiteException("Default folder exception");
        }
        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        // The name is passed through quoteIdentifier, so names with spaces or apostrophes are
        // allowed; for example Bob's Mail becomes 'Bob''s Mail'. The column list matches inbox's
        // so that deleteMessages can copy rows to trash by position.
        dbFileW.execSQL("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(name) + " (fullUsername VARCHAR, shortUsername VARCHAR, folderName VARCHAR, sender VARCHAR, emailAddress VARCHAR, allTo VARCHAR, allCC VARCHAR, sentDate DATETIME, messageSubject TEXT, messageContent TEXT, contentFlag VARCHAR,  colorTag INT, hasAttachment INT, attachmentNames TEXT, originalDate TEXT, isEncrypted INT, isDecrypted INT, isRead INT, isFlagged INT DEFAULT 4, isTooLarge INT DEFAULT 4, FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername), FOREIGN KEY(shortUsername) REFERENCES accounts(shortUsername))");
        // Necessary to persist empty folders.
        ContentValues foldersData = new ContentValues();
        foldersData.put("folderName", name);
        foldersData.put("totalMessages", 0);
        dbFileW.insertOrThrow("QualeRexFolders", null, foldersData);

        return true;
    }

    /**
     * Returns the first account with isDefault = 1, or null when there is none.
     */
    public Account getDefaultAccount()
    {
        SQLiteDatabase dbFileRd = dbHelper.getReadableDatabase();
        Account account = new Account();

        final String query = "SELECT * FROM accounts WHERE isDefault = 1";
        Cursor accountsCursor = dbFileRd.rawQuery(query, null);
        // When the result is empty, moveToFirst fails and the cursor is not read; the count check
        // below sends that case to the null branch.
        accountsCursor.moveToFirst();
        if(accountsCursor.getCount() > 0)
        {
            account.fullUsername = accountsCursor.getString(accountsCursor.getColumnIndex("fullUsername"));
            account.shortUsername = accountsCursor.getString(accountsCursor.getColumnIndex("shortUsername"));
            account.totalMessages = accountsCursor.getInt(accountsCursor.getColumnIndex("totalMessages"));
            // Set directly rather than read, since the WHERE clause already limits the rows to
            // isDefault = 1.
            account.isDefault = true;
            account.incomingHost = accountsCursor.getString(accountsCursor.getColumnIndex("incomingHost"));
            account.incomingPort = accountsCursor.getInt(accountsCursor.getColumnIndex("incomingPort"));
            account.incomingProtocol = accountsCursor.getString(accountsCursor.getColumnIndex("incomingProtocol"));
            account.outgoingHost = accountsCursor.getString(accountsCursor.getColumnIndex("outgoingHost"));
            account.outgoingPort = accountsCursor.getInt(accountsCursor.getColumnIndex("outgoingPort"));
            account.outgoingProtocol = accountsCursor.getString(accountsCursor.getColumnIndex("outgoingProtocol"));
            account.socketFactory = accountsCursor.getString(accountsCursor.getColumnIndex("socketFactory"));
        }
        else
        {
            account = null;
        }

        accountsCursor.close();
        return account;
    }

    /**
     * Clears the flag on every account that holds it, so a caller can follow it with
     * setDefaultAccount, which only sets a default when none exists. The boolean false is stored
     * as 0.
     */
    public boolean clearDefaultAccount()
    {
        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        Log.v(logTag, "Disabling");
        ContentValues enableData = new ContentValues();
        enableData.put("isDefault", false);
        dbFileW.update("accounts", enableData, "isDefault=1", null);
        return true;
    }

    // Store login credentials.
    public boolean saveCredentials(String accountId, String accountPassword)
    {
        SQLiteDatabase dbFileW;
        ContentValues credentialsData = new ContentValues();

        credentialsData.put("fullUsername", accountId);
        credentialsData.put("password", StringUtil.base64Encode(accountPassword));
        String credentialsQuery = "SELECT fullUsername FROM credentials WHERE fullUsername=?";
        // String.valueOf turns a null accountId into the text "null", which is then matched and
        // stored as an ordinary username.
        String[] credentialsArgs = new String[]{String.valueOf(accountId)};
        dbFileW = dbHelper.getWritableDatabase();
        Cursor credentialsCursor = dbFileW.rawQuery(credentialsQuery, credentialsArgs);

        if(credentialsCursor.getCount() > 0)
        {
            dbFileW.update("credentials", credentialsData, "fullUsername=?", credentialsArgs);
            Log.v("DAS", "Editing only");
        }
        else
        {
            dbFileW.insert("credentials", null, credentialsData);
            Log.v(logTag, "credentials Adding NEW");
        }

        credentialsCursor.close();
        return true;
    }

    /**
     * Works as an upsert on fullUsername. The update writes all eleven columns, so saving an
     * Account whose isDefault is false clears that account's default flag.
     */
    public boolean saveAccount(Account account)
    {
        SQLiteDatabase dbFileW;
        ContentValues accountsData = new ContentValues();

        // Compose accounts values.
        accountsData.put("fullUsername", account.fullUsername);
        accountsData.put("shortUsername", account.shortUsername);
        accountsData.put("totalMessages", account.totalMessages);
        accountsData.put("isDefault", account.isDefault);
        accountsData.put("incomingHost", account.incomingHost);
        accountsData.put("incomingPort", account.incomingPort);
        accountsData.put("incomingProtocol", account.incomingProtocol);
        accountsData.put("outgoingHost", account.outgoingHost);
        accountsData.put("outgoingPort", account.outgoingPort);
        accountsData.put("outgoingProtocol", account.outgoingProtocol);
        accountsData.put("socketFactory", account.socketFactory);

        final String accountsQuery = "SELECT fullUsername FROM accounts WHERE fullUsername=?";
        final String[] accountsArgs = new String[]{String.valueOf(account.fullUsername)};

        dbFileW = dbHelper.getWritableDatabase();
        Cursor accountsCursor = dbFileW.rawQuery(accountsQuery, accountsArgs);

        if(accountsCursor.getCount() > 0)
        {
            dbFileW.update("accounts", accountsData, "fullUsername=?", accountsArgs);
            Log.v(logTag, "Editing only");
        }
        else
        {
            dbFileW.insert("accounts", null, accountsData);
            Log.v(logTag, "Adding NEW");
        }

        accountsCursor.close();
        return true;
    }

    // Used to insert or update drafts messages.
    public boolean saveDraft(MailAccount account, boolean editOnly, String uniqueId)
    {
        Log.v(logTag, "Drafts message");
        ContentValues draftsData = messageToValues(account, "drafts");

        SQLiteDatabase dbFileW;
        dbFileW = dbHelper.getWritableDatabase();

        if(editOnly)
        {
            dbFileW.update("drafts", draftsData, "sentDate=?", new String[]{String.valueOf(uniqueId)});
            Log.v(logTag, "Editing only");
        }
        else
        {
            dbFileW.insert("drafts", null, draftsData);
            Log.v(logTag, "Adding NEW");
        }

        return true;
    }

    // Records the most recent date for an account.
    public boolean setRecentDate(String accountId, String uniqueId)
    {
        ContentValues updateData = new ContentValues();
        updateData.put("fullUsername", accountId);
        updateData.put("recentDate", uniqueId);
        final String updateQuery = "SELECT fullUsername FROM lastUpdate WHERE fullUsername=?";
        final String[] updateArgs = new String[]{String.valueOf(accountId)};

        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        Cursor updateCursor = dbFileW.rawQuery(updateQuery, updateArgs);

        if(updateCursor.getCount() > 0)
        {
            dbFileW.update("lastUpdate", updateData, "fullUsername=?", updateArgs);
            Log.v("DAS", "updating only");
        }
        else
        {
            dbFileW.insert("lastUpdate", null, updateData);
            Log.v("DAS", "update Adding NEW");
        }

        updateCursor.close();
        return true;
    }

    /**
     * The folder name both selects the sender or recipients column in messageToValues and names
     * the target table.
     */
    public boolean insertMessage(String folder, MailAccount account)
    {
        Log.v(logTag, "Inserting " + account.getSubject());
        ContentValues insertData = messageToValues(account, folder);

        SQLiteDatabase dbFileW;
        dbFileW = dbHelper.getWritableDatabase();

        try
        {
            // Round-trips the name through the platform default charset and UTF-8. Where the
            // default charset is UTF-8, as on Android, the name comes out unchanged.
            folder = new String(folder.getBytes(), "UTF-8");
        }
        catch(UnsupportedEncodingException uee)
        {
            uee.printStackTrace();
        }

        // insertOrThrow lets constraint failures reach the caller; for example, inserting a
        // duplicate into inbox violates its (fullUsername, messageSubject, sentDate) primary key.
        dbFileW.insertOrThrow(quoteIdentifier(folder), null, insertData);
        return true;
    }

    // Append trash content items.
    public boolean insertTrashMessage(MailAccount account)
    {
        ContentValues trashData = messageToValues(account, "trash");
        Log.v(logTag, "Appending trash " + account.getSentDate() +
            ": " + account.getFolderName());

        SQLiteDatabase dbFileW;
        dbFileW = dbHelper.getWritableDatabase();
        dbFileW.insert("trash", null, trashData);
        return true;
    }

    /**
     * LIKE makes % and _ in the address act as wildcards and matches ASCII letters without regard
     * to case. The first matching row decides the result.
     */
    public boolean isDefaultAccount(String emailAddress)
    {
        SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
        String isDefaultSql = "SELECT isDefault FROM accounts" +
            " WHERE fullUsername LIKE ?";
        Cursor isDefaultResult = dbRead.rawQuery(isDefaultSql, new String[]{String.valueOf(emailAddress)});
        isDefaultResult.moveToFirst();

        // A matching account must exist. With no row, getInt is called on an empty cursor and
        // throws.
        boolean isDefault = (isDefaultResult.getInt(0) == 1);

        isDefaultResult.close();
        return isDefault;
    }

    /**
     * Safe to call again, since each statement uses IF NOT EXISTS. The handle is the writable one
     * despite its variable name.
     */
    public boolean createTables()
    {
        final SQLiteDatabase dbFileRd = dbHelper.getWritableDatabase();

        /* Create Account Information */
        // Passwords are kept in a separate table.
        dbFileRd.execSQL("CREATE TABLE IF NOT EXISTS credentials (fullUsername VARCHAR PRIMARY KEY, password VARCHAR)");

        // Declared with fullUsername as PRIMARY KEY. deleteAccount later rebuilds this table from
        // a CREATE TABLE AS SELECT copy, which in SQLite keeps the columns and rows but not key or
        // foreign-key constraints.
        dbFileRd.execSQL("CREATE TABLE IF NOT EXISTS accounts (fullUsername VARCHAR PRIMARY KEY, shortUsername VARCHAR, totalMessages INT, isDefault BOOLEAN, incomingHost TEXT, incomingPort INT, incomingProtocol TEXT, outgoingHost TEXT, outgoingPort INT, outgoingProtocol TEXT, socketFactory TEXT, FOREIGN KEY(fullUsername) REFERENCES credentials(fullUsername))");

        /* Create Folder Information */
        // INBOX.
        dbFileRd.execSQL("CREATE TABLE IF NOT EXISTS inbox (fullUsername VARCHAR, shortUsername VARCHAR, folderName VARCHAR, sender VARCHAR, emailAddress VARCHAR, allTo VARCHAR, allCC VARCHAR, sentDate DATETIME, messageSubject TEXT, messageContent TEXT, contentFlag VARCHAR,  colorTag INT, hasAttachment INT, attachmentNames TEXT, originalDate TEXT, isEncrypted INT, isDecrypted INT, isRead INT, isFlagged INT DEFAULT 4, isTooLarge INT DEFAULT 4, FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername), FOREIGN KEY(shortUsername) REFERENCES accounts(shortUsername), PRIMARY KEY (fullUsername, messageSubject, sentDate))");

        // DRAFTS.
        dbFileRd.execSQL("CREATE TABLE IF NOT EXISTS drafts (fullUsername VARCHAR, shortUsername VARCHAR, folderName VARCHAR, recipients VARCHAR, emailAddress VARCHAR, allTo VARCHAR, allCC VARCHAR, sentDate DATETIME, messageSubject TEXT, originalBody TEXT, messageContent TEXT, contentFlag VARCHAR,  colorTag INT, hasAttachment INT, attachmentNames TEXT, originalDate TEXT, isEncrypted INT, isDecrypted INT, isRead INT, isTooLarge INT DEFAULT 4, FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername), FOREIGN KEY(shortUsername) REFERENCES accounts(shortUsername))");

        // SENT.
        dbFileRd.execSQL("CREATE TABLE IF NOT EXISTS sent (fullUsername VARCHAR, shortUsername VARCHAR, folderName VARCHAR, recipients VARCHAR, emailAddress VARCHAR, allTo VARCHAR, allCC VARCHAR, sentDate DATETIME, messageSubject TEXT, messageContent TEXT, contentFlag VARCHAR,  colorTag INT, hasAttachment INT, attachmentNames TEXT, originalDate TEXT, isEncrypted INT, isDecrypted INT, isRead INT, isFlagged INT DEFAULT 4, isTooLarge INT DEFAULT 4, FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername), FOREIGN KEY(shortUsername) REFERENCES accounts(shortUsername))");

        // OUTBOX.
        dbFileRd.execSQL("CREATE TABLE IF NOT EXISTS outbox (fullUsername VARCHAR, shortUsername VARCHAR, folderName VARCHAR, recipients VARCHAR, emailAddress VARCHAR, allTo VARCHAR, allCC VARCHAR, sentDate DATETIME, messageSubject TEXT, messageContent TEXT, contentFlag VARCHAR,  colorTag INT, hasAttachment INT, attachmentNames TEXT, originalDate TEXT, isEncrypted INT, isDecrypted INT, isRead INT, isFlagged INT DEFAULT 4, isTooLarge INT DEFAULT 4, FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername), FOREIGN KEY(shortUsername) REFERENCES accounts(shortUsername))");

        // TRASH.
        dbFileRd.execSQL("CREATE TABLE IF NOT EXISTS trash (fullUsername VARCHAR, shortUsername VARCHAR, folderName VARCHAR, sender VARCHAR, emailAddress VARCHAR, allTo VARCHAR, allCC VARCHAR, sentDate DATETIME, messageSubject TEXT, messageContent TEXT, contentFlag VARCHAR,  colorTag INT, hasAttachment INT, attachmentNames TEXT, originalDate TEXT, isEncrypted INT, isDecrypted INT, isRead INT, isFlagged INT DEFAULT 4, isTooLarge INT DEFAULT 4, FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername), FOREIGN KEY(shortUsername) REFERENCES accounts(shortUsername))");

        // Most recent and oldest dates per account.
        dbFileRd.execSQL("CREATE TABLE IF NOT EXISTS lastUpdate (fullUsername VARCHAR, recentDate TEXT, oldestDate TEXT, FOREIGN KEY(fullUsername) REFERENCES accounts(fullUsername))");

        // Lists user folders so that they can be found even while empty. The UNIQUE constraint
        // makes createFolder fail on a name that is already listed.
        dbFileRd.execSQL("CREATE TABLE IF NOT EXISTS QualeRexFolders(folderName VARCHAR UNIQUE, totalMessages INT)");
        // In SQLite, changing auto_vacuum on a database that already has tables only takes effect
        // after a VACUUM, which deleteAccount runs.
        dbFileRd.execSQL("PRAGMA AUTO_VACUUM=INCREMENTAL");

        return true;
    }

    /**
     * Returns "" when the account has no lastUpdate row, and the stored value otherwise, which is
     * null if only setOldestDate has written the row.
     */
    public String getRecentDate(String accountId)
    {
        Cursor updateCursor;
        String recentDate = "";
        SQLiteDatabase dbFileRd = dbHelper.getReadableDatabase();
        updateCursor = dbFileRd.rawQuery("SELECT recentDate FROM lastUpdate WHERE fullUsername =?",
            new String[]{String.valueOf(accountId)});
        dbFileRd.query("lastUpdate", new String[]{"recentDate"},
            "fullUsername=?", new String[]{accountId}, null, null, null);
        updateCursor.moveToFirst();

        if(updateCursor.getCount() > 0)
        {
            recentDate = updateCursor.getString(0);
        }

        updateCursor.close();
        return recentDate;
    }

    /**
     * Returns false for a null message. For inbox, outbox, sent and trash, matched without regard
     * to case, a constraint failure is treated as already stored: messageRowId stays 0 and the
     * result is true. For example, moveToInbox passes "Inbox"; SQLite table names are
     * case-insensitive, so that name reaches the inbox table.
     */
    public boolean addMessage(MailAccount account, String folderPath)
    {
        SQLiteDatabase dbFileW;
        dbFileW = dbHelper.getWritableDatabase();
        boolean results = true;

        if(account == null)
        {
            results = false;
        }
        else
        {
            long messageRowId = 0;
            String folder = folderPath;

            // "drafts" is not in this list, so it takes the user-folder branch below like any
            // other name.
            if(folder.equalsIgnoreCase("inbox") || folder.equalsIgnoreCase("outbox") ||
                folder.equalsIgnoreCase("sent") || folder.equalsIgnoreCase("trash"))
            {
                Log.v("DAS", "Inserting " + account.getSubject());

                try
                {
                    messageRowId = dbFileW.insertOrThrow(folderPath, null, messageToValues(account, folderPath));
                }
                catch(SQLiteConstraintException sqle)
                {
                    // Message already stored.
                }
            }
            else
            {
                try
                {
                    folder = new String(folder.getBytes(), "UTF-8");
                }
                catch(UnsupportedEncodingException uee)
                {
                    uee.printStackTrace();
                }

                // Built with folder key "", so messageToValues takes its default case and writes
                // sender and isFlagged, matching the user folder layout. In this branch constraint
                // errors are not caught.
                messageRowId = dbFileW.insertOrThrow(quoteIdentifier(folder), null, messageToValues(account, ""));
            }

            if(messageRowId == -1L)
            {
                results = false;
            }
        }

        return results;
    }

    // Delete account, credentials, and all messages belonging to this user.
    public boolean deleteAccount(String accountId)
    {
        Log.v(logTag, "Deleting account");
        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        String[] accountArgs = new String[]{String.valueOf(accountId)};
        dbFileW.delete("inbox", "fullUsername=?", accountArgs);
        dbFileW.delete("accounts", "fullUsername=?", accountArgs);
        dbFileW.delete("drafts", "fullUsername=?", accountArgs);
        dbFileW.delete("sent", "fullUsername=?", accountArgs);
        dbFileW.delete("trash", "fullUsername=?", accountArgs);
        dbFileW.delete("outbox", "fullUsername=?", accountArgs);

        Cursor foldersCursor = dbFileW.query("QualeRexFolders", null, null,
            null, null, null, null);
        // Walks the registry one row at a time. The row count bounds the loop, so an empty
        // registry skips it.
        if(foldersCursor.moveToFirst())
        {
            for(int count = 0; count < foldersCursor.getCount(); count++)
            {
                String path = foldersCursor.getString(foldersCursor.getColumnIndex("folderName"));
                // Registered names are stored unquoted, so each one is quoted here before it is
                // used as a table name.
                dbFileW.delete(quoteIdentifier(path), "fullUsername=?", accountArgs);
                foldersCursor.moveToNext();
            }
        }
        foldersCursor.close();

        // Draft storage folders are named by the digits of a draft's sentDate, as messageToValues
        // builds them. Any entry whose name does not match a remaining drafts row, including the
        // ones just deleted for this account, is removed.
        File folder = MailStorage.getExternalFile(context, "Drafts".toLowerCase());
        if(folder.list().length > 0)
        {
            ArrayList datesList = new ArrayList();
            Cursor datesCursor = dbFileW.query("drafts", new String[]{"sentDate"}, null, null, null, null, null);
            if(datesCursor.moveToFirst())
            {
                Log.v("DAS", "Drafts cursor");
                for(int cursorCount = 0; cursorCount < datesCursor.getCount(); cursorCount++)
                {
                    String date = datesCursor.getString(0);
                    Log.v("DAS", "Date: " + date);
                    // Keeps only digits, so that names compare the same way messageToValues builds
                    // them; for example a value such as "a1-b2:c3" becomes "123".
                    datesList.add(date.replaceAll("[^0-9]", ""));
                    datesCursor.moveToNext();
                }
            }

            datesCursor.close();
            Log.v("DAS", "Drafts db: " + datesList);
            for(File testFile : folder.listFiles())
            {
                Log.v("DAS", "Dates DIR: " + testFile.getName());
                // The comparison is exact string equality with the digit-only names collected
                // above.
                if(!datesList.contains(testFile.getName()))
                {
                    MailStorage.deleteRecursively(testFile, true);
                    Log.v("DAS", testFile.getName() + " deleted");
                }
            }
        }

        // Re-create the accounts table through a temporary copy.
        dbFileW.execSQL("DROP TABLE IF EXISTS accountsTEMP");
        // accountsTEMP is a reserved name in defaultFolders, so this copy cannot collide with a
        // user folder.
        dbFileW.execSQL("CREATE TABLE IF NOT EXISTS accountsTEMP AS SELECT * FROM accounts");
        dbFileW.execSQL("DROP TABLE IF EXISTS accounts");
        // The rebuilt accounts table has the same columns and rows. Being created by CREATE TABLE
        // AS SELECT, it has no PRIMARY KEY, UNIQUE or foreign-key constraint; saveAccount's
        // select-before-insert is what keeps fullUsername unique from then on.
        dbFileW.execSQL("CREATE TABLE IF NOT EXISTS accounts AS SELECT * FROM accountsTEMP");
        dbFileW.delete("credentials", "fullUsername=?", accountArgs);
        dbFileW.delete("lastUpdate", "fullUsername=?", accountArgs);
        // VACUUM reclaims the freed pages and applies the AUTO_VACUUM setting from createTables.
        // SQLite refuses VACUUM inside an open transaction, so this method must not be called
        // inside one.
        dbFileW.execSQL("VACUUM");

        Log.v(logTag, "Done deleting account");
        return true;
    }

    /**
     * Because rowId is an int, concatenating it into the WHERE clause can only produce digits and
     * a possible minus sign. Returns true even if no row matched.
     */
    public boolean deleteMessageById(int rowId, String folderName)
    {
        SQLiteDatabase dbFileW;
        dbFileW = dbHelper.getWritableDatabase();
        dbFileW.delete(quoteIdentifier(folderName), "ROWID=" + rowId, null);

        Log.v(logTag, String.valueOf(rowId));
        return true;
    }

    /**
     * Returns "" when the account has no lastUpdate row, and null if only setRecentDate has
     * written the row.
     */
    public String getOldestDate(String accountId)
    {
        SQLiteDatabase dbFileRd = dbHelper.getReadableDatabase();
        Cursor updateCursor = dbFileRd.rawQuery("SELECT oldestDate FROM lastUpdate WHERE fullUsername =?",
            new String[]{String.valueOf(accountId)});
        updateCursor.moveToFirst();

        String olderDate = "";

        if(updateCursor.getCount() > 0)
        {
            olderDate = updateCursor.getString(0);
        }

        updateCursor.close();
        return olderDate;
    }

    /**
     * Works like setRecentDate, but for oldestDate. An update leaves recentDate as it was.
     */
    public boolean setOldestDate(String accountId, String uniqueId)
    {
        ContentValues updateData = new ContentValues();
        updateData.put("fullUsername", accountId);
        updateData.put("oldestDate", uniqueId);

        final String updateQuery = "SELECT fullUsername FROM lastUpdate WHERE fullUsername=?";
        final String[] updateArgs = new String[]{String.valueOf(accountId)};

        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        Cursor updateCursor = dbFileW.rawQuery(updateQuery, updateArgs);

        if(updateCursor.getCount() > 0)
        {
            dbFileW.update("lastUpdate", updateData, "fullUsername=?", updateArgs);
            Log.v(logTag, "updating oldest to " + uniqueId + " for " + accountId);
        }
        else
        {
            dbFileW.insert("lastUpdate", null, updateData);
            Log.v(logTag, "update Adding oldest to " + uniqueId);
        }

        updateCursor.close();
        return true;
    }

    /**
     * Only updates an existing account row; for an unknown accountId nothing is written.
     */
    public boolean setTotalMessages(String accountId, int totalMessages)
    {
        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("totalMessages", totalMessages);
        dbFileW.update("accounts", values, "fullUsername=?", new String[]{String.valueOf(accountId)});
        Log.v(logTag, "Update done");

        return true;
    }

    // Create an account DTO.
    public Account getAccount(String accountId)
    {
        Account account = null;

        Log.v(logTag, "querying account " + accountId);
        SQLiteDatabase dbFileRd;
        Cursor accountsCursor;

        dbFileRd = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM accounts WHERE fullUsername=?";
        accountsCursor = dbFileRd.rawQuery(query, new String[]{String.valueOf(accountId)});

        if(accountsCursor.getCount() > 0)
        {
            accountsCursor.moveToFirst();
            String shortUsername = accountsCursor.getString(accountsCursor.getColumnIndex("shortUsername"));
            int totalMessages = accountsCursor.getInt(accountsCursor.getColumnIndex("totalMessages"));
            boolean isDefault = accountsCursor.getInt(accountsCursor.getColumnIndex("isDefault")) == 1;
            String incomingHost = accountsCursor.getString(accountsCursor.getColumnIndex("incomingHost"));
            int incomingPort = accountsCursor.getInt(accountsCursor.getColumnIndex("incomingPort"));
            String incomingProtocol = accountsCursor.getString(accountsCursor.getColumnIndex("incomingProtocol"));
            String outgoingHost = accountsCursor.getString(accountsCursor.getColumnIndex("outgoingHost"));
            int outgoingPort = accountsCursor.getInt(accountsCursor.getColumnIndex("outgoingPort"));
            String outgoingProtocol = accountsCursor.getString(accountsCursor.getColumnIndex("outgoingProtocol"));
            String socketFactory = accountsCursor.getString(accountsCursor.getColumnIndex("socketFactory"));

            account = new Account(accountId, shortUsername, totalMessages, isDefault,
                incomingHost, incomingPort, incomingProtocol,
                outgoingHost, outgoingPort, outgoingProtocol,
                socketFactory);
        }

        accountsCursor.close();

        return account;
    }

    // Build a collection of Account objects.
    public ArrayList getAccounts()
    {
        accountList = new ArrayList();
        Log.v(logTag, "querying accounts");
        SQLiteDatabase dbFileRd;
        Cursor accountsCursor;

        dbFileRd = dbHelper.getReadableDatabase();
        // loop over results
        accountsCursor = dbFileRd.rawQuery("SELECT * FROM accounts", null);
        accountsCursor.moveToFirst();

        // The loop runs getCount times and advances after each row. A count of zero skips it, even
        // though moveToFirst failed.
        for(int cursorCount = 0; cursorCount < accountsCursor.getCount(); cursorCount++)
        {
            String accountId = accountsCursor.getString(accountsCursor.getColumnIndex("fullUsername"));
            String shortUsername = accountsCursor.getString(accountsCursor.getColumnIndex("shortUsername"));
            int totalMessages = accountsCursor.getInt(accountsCursor.getColumnIndex("totalMessages"));
            boolean isDefault = accountsCursor.getInt(accountsCursor.getColumnIndex("isDefault")) == 1;
            String incomingHost = accountsCursor.getString(accountsCursor.getColumnIndex("incomingHost"));
            int incomingPort = accountsCursor.getInt(accountsCursor.getColumnIndex("incomingPort"));
            String incomingProtocol = accountsCursor.getString(accountsCursor.getColumnIndex("incomingProtocol"));
            String outgoingHost = accountsCursor.getString(accountsCursor.getColumnIndex("outgoingHost"));
            int outgoingPort = accountsCursor.getInt(accountsCursor.getColumnIndex("outgoingPort"));
            String outgoingProtocol = accountsCursor.getString(accountsCursor.getColumnIndex("outgoingProtocol"));
            String socketFactory = accountsCursor.getString(accountsCursor.getColumnIndex("socketFactory"));

            Account curAccount = new Account(accountId, shortUsername, totalMessages, isDefault,
                incomingHost, incomingPort, incomingProtocol,
                outgoingHost, outgoingPort, outgoingProtocol,
                socketFactory);

            Log.v(logTag, "Account: " + curAccount.fullUsername);
            accountList.add(curAccount);
            accountsCursor.moveToNext();
        }
        accountsCursor.close();

        return accountList;
    }

    /**
     * Returns false for a null message. getMessageId is matched against the sentDate column, which
     * serves as the message key throughout this class. The inbox row is copied to trash first and
     * then deleted, and the result is true when at least one inbox row was removed.
     */
    public boolean deleteInboxMessage(MailMessage message)
    {
        if(message == null)
        {
            return false;
        }

        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();

        // Move it to trash, along with its cached content.
        Cursor inboxCursor = dbFileW.query("inbox", getColumns("inbox", true), "sentDate=?" +
            " AND fullUsername=?", new String[]{message.getMessageId(),
            message.getAccountId()}, null, null, null);
        if(inboxCursor != null && inboxCursor.moveToFirst())
        {
            // An inbox row with isTooLarge 0 becomes a MailAccount with tooLarge true, and
            // messageToValues writes 0 again. Its small placeholder content is copied as is, so
            // the external file keeps its link.
            ContentValues trashData = messageToValues(messageFromCursor(inboxCursor, true, "inbox", false), "inbox");
            inboxCursor.close();
            dbFileW.insert("trash", null, trashData);
        }

        // Delete message from inbox.
        int messageId = dbFileW.delete("inbox", "sentDate = ? AND fullUsername =?",
            new String[]{message.getMessageId(), message.getAccountId()});
        return messageId != 0;
    }

    // Move messages from a folder back to the inbox.
    public boolean moveToInbox(String folderName, ArrayList bundledContent)
    {
        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        Cursor inboxCursor;

        for(Iterator items = bundledContent.iterator(); items.hasNext(); )
        {
            MailMessage message = (MailMessage) items.next();

            inboxCursor = dbFileW.query(quoteIdentifier(folderName), null, "sentDate=? AND fullUsername=?",
                new String[]{message.getMessageId(), message.getAccountId()}, null, null, null);

            if(inboxCursor != null && inboxCursor.moveToFirst())
            {
                MailAccount temp;

                try
                {
                    // Reads the full row, content included. If that throws, the envelope query
                    // below builds the message without content.
                    temp = messageFromCursor(inboxCursor, true, "", false);
                }
                catch(Exception e)
                {
                    // Selects only the folder's header columns. messageFromCursor with envelope
                    // true then fills the content with the too-large resource text and sets
                    // tooLarge.
                    Cursor envelopeCursor = dbFileW.query(quoteIdentifier(folderName), getColumns(folderName, false), "sentDate=? AND fullUsername=?",
                        new String[]{message.getMessageId(), message.getAccountId()}, null, null, null);
                    envelopeCursor.moveToFirst();
                    temp = messageFromCursor(envelopeCursor, false, "", true);
                    envelopeCursor.close();
                }

                // Goes through addMessage's inbox branch, so a duplicate of an existing inbox row
                // is ignored, and the source row below is deleted either way.
                addMessage(temp, "Inbox");
                inboxCursor.close();

                // Delete from the source folder.
                dbFileW.delete(quoteIdentifier(folderName), "sentDate=? AND fullUsername=?",
                    new String[]{message.getMessageId(), message.getAccountId()});
            }
        }

        return true;
    }

    /**
     * Same lookup as moveToInbox. The values are rebuilt with the "sent" key, so the
     * sender-or-recipients text lands in sent's recipients column. There is no envelope fallback
     * here.
     */
    public boolean moveToSent(String folderName, ArrayList bundledContent)
    {
        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        Cursor sentCursor;

        for(Iterator items = bundledContent.iterator(); items.hasNext(); )
        {
            MailMessage message = (MailMessage) items.next();

            sentCursor = dbFileW.query(quoteIdentifier(folderName), null, "sentDate=? AND fullUsername=?",
                new String[]{message.getMessageId(), message.getAccountId()}, null, null, null);

            if(sentCursor != null && sentCursor.moveToFirst())
            {
                // Passing folderName makes messageFromCursor read originalBody when the source is
                // drafts. messageToValues with "sent" does not write it, so it is not copied.
                MailAccount fullMessage = messageFromCursor(sentCursor, true, folderName, false);
                // Move message to sent folder.
                ContentValues sentData = messageToValues(fullMessage, "sent");
                dbFileW.insert("sent", null, sentData);

                // Delete from the source folder.
                dbFileW.delete(quoteIdentifier(folderName), "sentDate=? AND fullUsername=?",
                    new String[]{message.getMessageId(), message.getAccountId()});
                sentCursor.close();
            }
        }

        return true;
    }

    // Generic move to one folder to another.
    public boolean moveMessages(String oldCollection, String newCollection, ArrayList uniqueIds)
    {
        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        Cursor lookupCursor;

        for(Iterator items = uniqueIds.iterator(); items.hasNext(); )
        {
            MailMessage message = (MailMessage) items.next();
            lookupCursor = dbFileW.query(quoteIdentifier(oldCollection), null, "sentDate=? AND fullUsername=?",
                new String[]{message.getMessageId(), message.getAccountId()}, null, null, null);

            if(lookupCursor != null && lookupCursor.moveToFirst())
            {
                MailAccount fullMessage = messageFromCursor(lookupCursor, true, oldCollection, false);
                // Move message to the new folder, in the columns of the new folder.
                ContentValues newData = messageToValues(fullMessage, newCollection);
                String newFolder = newCollection;
                try
                {
                    // Same charset round-trip as in insertMessage; with a UTF-8 default the name
                    // is unchanged.
                    newFolder = new String(newCollection.getBytes(), "UTF-8");
                }
                catch(UnsupportedEncodingException uee)
                {
                    uee.printStackTrace();
                }

                dbFileW.insert(quoteIdentifier(newFolder), null, newData);

                // Delete from the source folder.
                dbFileW.delete(quoteIdentifier(oldCollection), "sentDate=? AND fullUsername=?",
                    new String[]{message.getMessageId(), message.getAccountId()});
                lookupCursor.close();
            }
        }

        return true;
    }

    // getMessages() simultaneously get messages, and sort them.
    public ArrayList getMessages(String queryString, String[] args, int sortMethod, String folder)
    {
        String orderBy = "sentDate DESC";
        String sqlQuery = "";
        String[] flagArgs = null;

        boolean byFlag = false;

        switch(sortMethod)
        {
            // Chronologically: Old to new.
            case 0:
            {
                orderBy = "sentDate" + " ASC";
                break;
            }
            // Chronologically: New to old.
            case 1:
            {
                orderBy = "sentDate" + " DESC";
                break;
            }
            // Addresses.
            case 2:
            {
                // Drafts, outbox and sent store the other party in recipients and have no sender
                // column, so sorting by sender there would name a missing column.
                if(folder.equalsIgnoreCase("drafts") || folder.equalsIgnoreCase("outbox")
                    || folder.equalsIgnoreCase("sent"))
                {
                    orderBy = "recipients ASC";
                }
                else
                {
                    orderBy = "sender" + " ASC";
                }
                break;
            }
            // Subject.
            case 3:
            {
                orderBy = "messageSubject" + " ASC";
                break;
            }
            // Unread first.
            case 4:
            {
                // Rows with lower isRead values come first; markReadAndGetRowId writes 4 when a
                // message is opened.
                orderBy = "isRead" + " ASC";
                break;
            }
            // Star flag.
            case 5:
            {
                // Flag sorting applies only to inbox. Other folders fall back to oldest-first.
                if(folder.equalsIgnoreCase("inbox"))
                {
                    // The projection is built from getColumns so that the outer select exposes the
                    // same names that messageFromCursor reads.
                    String columns = TextUtils.join(", ", getColumns(folder, false));
                    // Since we have to order two sorts...
                    if(args != null)
                    {
                        // In this mode args[0] is bound as a LIKE pattern on fullUsername, and
                        // queryString is not used.
                        String account = args[0];
                        sqlQuery = "SELECT " + columns + " FROM (SELECT " + columns + " FROM inbox" +
                            " WHERE fullUsername LIKE ?" +
                            " ORDER BY sentDate DESC) ORDER BY isFlagged ASC";
                        flagArgs = new String[]{String.valueOf(account)};
                    }
                    else
                    {
                        sqlQuery = "SELECT " + columns + " FROM (SELECT " + columns + " FROM inbox" +
                            " ORDER BY sentDate DESC) ORDER BY isFlagged ASC";
                    }

                    byFlag = true;
                }
                else
                {
                    orderBy = "sentDate ASC";
                }
                break;
            }
        }
        SQLiteDatabase dbRead = dbHelper.getReadableDatabase();

        Cursor messagesResult;
        // Content is never in this projection, so each message carries headers only; getMessage
        // and getMessageById load the content.
        String[] columns = getColumns(folder, false);
        if(!byFlag)
        {
            messagesResult = dbRead.query(quoteIdentifier(folder),
                columns, queryString, args, null, null, orderBy);
        }
        else
        {
            messagesResult = dbRead.rawQuery(sqlQuery, flagArgs);
            Log.v("DAS", "Sorted by flag");
        }
        Log.v("DAS", "Reading " + folder + ":" + messagesResult.getCount());

        ArrayList messageList = new ArrayList();
        try
        {
            if(messagesResult != null && messagesResult.moveToFirst())
            {
                while(!messagesResult.isAfterLast())
                {
                    // includeContent and envelope are both false, so the content is left unset
                    // rather than replaced with the placeholder.
                    MailAccount mailAccount = messageFromCursor(messagesResult, false, "", false);
                    messageList.add(mailAccount);
                    messagesResult.moveToNext();
                }
            }
        }
        finally
        {
            if(messagesResult != null)
            {
                messagesResult.close();
            }
        }

        return messageList;
    }

    // Remove folder and all its contents.
    public boolean deleteFolder(String folderName)
    {
        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        String folderProtect = quoteIdentifier(folderName);
        dbFileW.delete("QualeRexFolders", "folderName = ?", new String[]{String.valueOf(folderName)});
        dbFileW.execSQL("DROP TABLE " + folderProtect);

        return true;
    }

    /**
     * uniqueIds holds Integer ROWIDs, which are joined into an IN list; for example 3, 7 and 12
     * give "3, 7, 12".
     */
    public boolean deleteMessages(String folder, String targetFolder, ArrayList uniqueIds)
    {
        String[] blankArray = new String[uniqueIds.size()];
        for(int count = 0; count < uniqueIds.size(); count++)
        {
            blankArray[count] = Integer.toString((Integer) uniqueIds.get(count));
        }
        String message_ids = TextUtils.join(", ", blankArray);

        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();

        // Copy to trash unless the folder is excluded, then delete from the folder.
        if(!(folder.equalsIgnoreCase("outbox") || folder.equalsIgnoreCase("trash")
            || folder.equalsIgnoreCase("drafts")) &&
            !targetFolder.equalsIgnoreCase("sent") &&
            !getFolderNames().contains(targetFolder) || targetFolder.equalsIgnoreCase("trash"))
        {
            // INSERT INTO trash SELECT * copies by column position, so the source table's column
            // order must line up with trash's. Inbox and user folder tables are created with the
            // same column list as trash.
            dbFileW.execSQL(String.format("INSERT INTO trash SELECT * FROM" +
                " %s" +
                " WHERE ROWID IN (%s)", quoteIdentifier(folder), message_ids));
        }

        // The rows are deleted from the source folder whether or not they were copied.
        dbFileW.execSQL(String.format("DELETE FROM" +
            " %s" +
            " WHERE ROWID IN (%s)", quoteIdentifier(folder), message_ids));

        return true;
    }

    /**
     * Returns true when any network whose type name is WIFI or MOBILE, ignoring case, reports
     * isConnected. Other network types do not count.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfoArray = conMgr.getAllNetworkInfo();

        boolean netWifi = false;
        boolean netMobile = false;

        for(NetworkInfo netInfo : netInfoArray)
        {
            if(netInfo.getTypeName().equalsIgnoreCase("WIFI"))
            {
                if(netInfo.isConnected())
                {
                    netWifi = true;
                    Log.v("NETWORK", "WIFI");
                }
            }

            if(netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
            {
                if(netInfo.isConnected())
                {
                    netMobile = true;
                }
            }
        }

        if(netWifi || netMobile)
        {
            return true;
        }

        return false;
    }

    /**
     * Looks the message up by sentDate, and also by subject and account when accountId is
     * non-empty. When the narrow lookup finds nothing, it retries with sentDate alone. With no
     * match at all it returns a new, empty MailAccount.
     */
    public MailAccount getMessage(String accountId, String uniqueId, String subject,
                                  String folderName)
    {
        MailAccount itemResult = new MailAccount();

        SQLiteDatabase dbFileRd = dbHelper.getReadableDatabase();
        Cursor messageCursor;

        String quotedFolder = quoteIdentifier(folderName);
        if(accountId == null || accountId.equals(""))
        {
            final String query = "SELECT * FROM " + quotedFolder + " WHERE sentDate=?";
            messageCursor = dbFileRd.rawQuery(query, new String[]{String.valueOf(uniqueId)});
        }
        else
        {
            // Subject and account narrow the match because sentDate alone can repeat across
            // accounts.
            final String query = "SELECT * FROM " + quotedFolder + " WHERE sentDate = ?" +
                " AND messageSubject = ?" +
                " AND fullUsername = ?";
            messageCursor = dbFileRd.rawQuery(query, new String[]{uniqueId, subject, accountId});
        }

        if(!messageCursor.moveToFirst())
        {
            Log.v("DAS", subject + " -- " + uniqueId + " is not available");
            final String query = "SELECT * FROM " + quotedFolder + " WHERE sentDate=?";
            messageCursor = dbFileRd.rawQuery(query, new String[]{String.valueOf(uniqueId)});
        }

        if(messageCursor.getCount() > 0)
        {
            try
            {
                // Passing folderName lets drafts rows load originalBody. If the full read throws,
                // the catch below rebuilds the message as an envelope without content.
                itemResult = messageFromCursor(messageCursor, true, folderName, false);
            }
            catch(Exception exception)
            {
                Cursor cursor;
                try
                {
                    cursor = dbFileRd.query(quotedFolder, getColumns(folderName, false),
                        "sentDate=?", new String[]{uniqueId}, null, null, null);
                }
                catch(SQLiteException sqlite)
                {
                    Log.v(logTag, "Backup exception current folder " + folderName);
                    cursor = null;
                }

                Log.v(logTag, "envelope exception");
                cursor.moveToFirst();
                itemResult = messageFromCursor(cursor, false, folderName, true);
                cursor.close();
            }
        }

        messageCursor.close();
        return itemResult;
    }

    // Constructs an ArrayList with all the possible user folders.
    public ArrayList getFolderNames()
    {
        ArrayList foldersList = new ArrayList();
        SQLiteDatabase dbFileRd = dbHelper.getReadableDatabase();
        Cursor queryResults = dbFileRd.rawQuery("SELECT folderName FROM QualeRexFolders", null);

        queryResults.moveToFirst();
        // loop over folders
        for(int cursorCount = 0; cursorCount < queryResults.getCount(); cursorCount++)
        {
            foldersList.add(queryResults.getString(queryResults.getColumnIndex("folderName")));
            queryResults.moveToNext();
        }

        queryResults.close();

        return foldersList;
    }

    /**
     * Reverses saveCredentials: decodes base64 with the NO_PADDING flag and reads the bytes as
     * UTF-8. A credentials row must exist for the account, since the decode runs on the stored
     * value.
     */
    public String getPassword(String accountId)
    {
        String credentialsQuery = "SELECT password FROM credentials WHERE fullUsername=?";
        SQLiteDatabase dbFileRd = dbHelper.getReadableDatabase();
        Cursor credentialsCursor = dbFileRd.rawQuery(credentialsQuery, new String[]{String.valueOf(accountId)});
        String base64 = null;

        if(credentialsCursor.getCount() > 0)
        {
            credentialsCursor.moveToFirst();
            base64 = credentialsCursor.getString(0);
        }

        credentialsCursor.close();

        byte[] passwordBytes = Base64.decode(base64.getBytes(), Base64.NO_PADDING);
        return new String(passwordBytes, Charset.forName("UTF-8"));
    }

    /**
     * Returns the SQLite rowid of the account's row. The account must exist: on an empty cursor
     * the read throws. deleteAccount's rebuild of accounts can change these values.
     */
    public int getAccountRowId(String accountId)
    {
        SQLiteDatabase dbFileRd = dbHelper.getReadableDatabase();
        Cursor cursor = dbFileRd.rawQuery("SELECT ROWID FROM accounts WHERE fullUsername=?",
            new String[]{String.valueOf(accountId)});
        cursor.moveToFirst();
        int position = cursor.getInt(cursor.getColumnIndex("rowid"));

        cursor.close();

        return position;
    }

    // Change folder name.
    public boolean renameFolder(String oldName, String newName)
    {
        if(defaultFolders.contains(newName.toLowerCase()))
        {
            throw new SQLiteException("Default folder exception");
        }
        // The table is renamed before its QualeRexFolders row. If ALTER TABLE throws, the registry
        // row is untouched. Only newName is checked against the reserved names.
        SQLiteDatabase dbFile = dbHelper.getWritableDatabase();
        dbFile.execSQL("ALTER TABLE " + quoteIdentifier(oldName) + " RENAME TO " + quoteIdentifier(newName));
        ContentValues folderData = new ContentValues();
        folderData.put("folderName", newName);
        // The registry row is matched by the exact old name, so the stored name must match
        // oldName's case.
        dbFile.update("QualeRexFolders", folderData, "folderName=?", new String[]{String.valueOf(oldName)});
        return true;
    }

    // Get the row ID of a particular item.
    public int getMessageRowId(String vFolder, String accountId, String sentDate)
    {
        int position = 0;

        Cursor cursor;

        if(vFolder.equals(context.getString(R.string.drafts)))
        {
            vFolder = "Drafts";
        }
        else if(vFolder.equals(context.getString(R.string.trash)))
        {
            vFolder = "Trash";
        }
        else if(vFolder.equals(context.getString(R.string.outbox)))
        {
            vFolder = "Outbox";
        }
        else if(vFolder.equals(context.getString(R.string.sent)))
        {
            vFolder = "Sent";
        }
        else
        {
            vFolder = quoteIdentifier(vFolder);
        }

        SQLiteDatabase dbFileRd = dbHelper.getReadableDatabase();
        String queryRowId = "SELECT ROWID FROM " + vFolder + " WHERE sentDate =?" +
            " AND fullUsername=?";
        cursor = dbFileRd.rawQuery(queryRowId, new String[]{String.valueOf(sentDate), String.valueOf(accountId)});

        // Get row ID below.
        if(cursor.moveToFirst())
        {
            position = cursor.getInt(0);
        }

        cursor.close();
        return position;
    }

    /**
     * Updates inbox rows only, matched by sentDate and account. The flag is stored as text and
     * becomes an integer through the column's INT affinity in SQLite.
     */
    public boolean setMessagesRead(int flag, ArrayList uniqueIds)
    {
        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();

        for(Iterator items = uniqueIds.iterator(); items.hasNext(); )
        {
            MailMessage message = (MailMessage) items.next();
            ContentValues readData = new ContentValues();
            readData.put("isRead", Integer.toString(flag));
            dbFileW.update("inbox", readData, "sentDate=? AND fullUsername=?", new String[]{message.getMessageId(),
                message.getAccountId()});
        }

        return true;
    }

    /**
     * Single-message form of setMessagesFlagged; only inbox rows are touched.
     */
    public boolean setMessageFlagged(int flag, MailMessage message)
    {
        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        ContentValues flaggedData = new ContentValues();
        flaggedData.put("isFlagged", Integer.toString(flag));
        dbFileW.update("inbox", flaggedData, "sentDate=? AND fullUsername=?", new String[]{message.getMessageId(),
            message.getAccountId()});

        return true;
    }

    /**
     * Sets isFlagged on each listed inbox message. Messages with no matching row are skipped
     * without error.
     */
    public boolean setMessagesFlagged(int flag, ArrayList uniqueIds)
    {
        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();

        for(Iterator items = uniqueIds.iterator(); items.hasNext(); )
        {
            MailMessage message = (MailMessage) items.next();
            ContentValues flaggedData = new ContentValues();
            flaggedData.put("isFlagged", Integer.toString(flag));
            dbFileW.update("inbox", flaggedData, "sentDate=? AND fullUsername=?", new String[]{message.getMessageId(),
                message.getAccountId()});
        }

        return true;
    }

    // Deletes the given messages on a background thread.
    public void deleteMessagesAsync(final String folder, final String accountId, final ArrayList uniqueIds)
    {
        final SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        final String[] blankArray = new String[uniqueIds.size()];
        for(int count = 0; count < uniqueIds.size(); count++)
        {
            blankArray[count] = "'";
            blankArray[count] += ((String) uniqueIds.get(count)).replace("'", "''");
            blankArray[count] += "'";
        }
        final String message_ids = TextUtils.join(", ", blankArray);

        Thread deleteThread = new Thread(new DeleteMessagesRunnable(dbFileW, folder, accountId, message_ids));
        deleteThread.start();
    }

    /**
     * Wraps the name in single quotes and doubles any single quote inside; for example My'Box
     * becomes 'My''Box'. SQLite accepts a single-quoted name where a table name is expected, so
     * user folder names with spaces or punctuation work as table names.
     */
    static String quoteIdentifier(String name)
    {
        return "'" + name.replace("'", "''") + "'";
    }

    /**
     * Builds the projection for a folder. Header columns come first; messageContent is added only
     * when includeContent is true. Drafts, outbox and sent, matched without regard to case, get
     * recipients; every other name gets sender and isFlagged. originalBody is never included.
     */
    private static String[] getColumns(String folder, boolean includeContent)
    {
        ArrayList messageParams = new ArrayList();

        messageParams.add("fullUsername");
        messageParams.add("shortUsername");
        messageParams.add("folderName");
        messageParams.add("emailAddress");
        messageParams.add("allTo");
        messageParams.add("allCC");
        messageParams.add("sentDate");
        messageParams.add("messageSubject");
        if(includeContent)
        {
            messageParams.add("messageContent");
        }
        messageParams.add("contentFlag");
        messageParams.add("colorTag");
        messageParams.add("hasAttachment");
        messageParams.add("attachmentNames");
        messageParams.add("originalDate");
        messageParams.add("isEncrypted");
        messageParams.add("isDecrypted");
        messageParams.add("isRead");
        messageParams.add("isTooLarge");

        boolean isDrafts = folder.equalsIgnoreCase("drafts");
        boolean isOutbox = folder.equalsIgnoreCase("outbox");
        boolean isSent = folder.equalsIgnoreCase("sent");

        if(!isDrafts && !isOutbox && !isSent)
        {
            messageParams.add("sender");
            messageParams.add("isFlagged");
        }
        else
        {
            messageParams.add("recipients");
        }

        return (String[]) messageParams.toArray(new String[messageParams.size()]);
    }

    /**
     * Reads columns by name, so it works with SELECT * and with getColumns projections. A missing
     * column gives index -1, and the read then throws, which the try blocks use to fall back from
     * sender to recipients and to skip isFlagged. Returns null for a null cursor.
     */
    private MailAccount messageFromCursor(Cursor messageCursor, boolean includeContent,
                                          String folder, boolean envelope)
    {
        if(messageCursor == null)
        {
            return null;
        }
        MailAccount newMessage = new MailAccount();
        newMessage.setAccountId(messageCursor.getString(messageCursor.getColumnIndex("fullUsername")));
        newMessage.setDisplayName(messageCursor.getString(messageCursor.getColumnIndex("shortUsername")));
        newMessage.setFolderName(messageCursor.getString(messageCursor.getColumnIndex("folderName")));
        try
        {
            newMessage.setSenderOrRecipients(messageCursor.getString(messageCursor.getColumnIndex("sender")));
        }
        catch(Exception e)
        {
            newMessage.setSenderOrRecipients(messageCursor.getString(messageCursor.getColumnIndex("recipients")));
        }
        newMessage.setSenderAddress(messageCursor.getString(messageCursor.getColumnIndex("emailAddress")));
        newMessage.setToAddresses(messageCursor.getString(messageCursor.getColumnIndex("allTo")));
        newMessage.setCcAddresses(messageCursor.getString(messageCursor.getColumnIndex("allCC")));
        newMessage.setSentDate(messageCursor.getString(messageCursor.getColumnIndex("sentDate")));
        String subject = messageCursor.getString(messageCursor.getColumnIndex("messageSubject"));
        newMessage.setSubject(subject);
        // Only a drafts row has originalBody. When the cursor lacks it, the exception is swallowed
        // and the body is left unset.
        if(folder.equalsIgnoreCase("Drafts"))
        {
            try
            {
                newMessage.setOriginalBody(messageCursor.getString(messageCursor.getColumnIndex("originalBody")));
            }
            catch(IllegalStateException e)
            {
                // Column not present in this cursor.
            }
        }
        // isTooLarge 0 marks content stored outside the row, and 4 (the column default) marks
        // inline content. So 0 gives tooLarge true and 4 gives false.
        newMessage.setTooLarge(messageCursor.getInt(messageCursor.getColumnIndex("isTooLarge")) == 0);

        if(includeContent)
        {
            try
            {
                newMessage.setContent(messageCursor.getString(messageCursor.getColumnIndex("messageContent")));
            }
            catch(OutOfMemoryError e)
            {
                Log.v("DAS", "Out of memory: Subject " + subject);
            }
        }
        else if(envelope)
        {
            newMessage.setContent(context.getString(R.string.message_is_too_large));
            newMessage.setTooLarge(true);
        }

        newMessage.setContentType(messageCursor.getString(messageCursor.getColumnIndex("contentFlag")));
        newMessage.setColorTag(messageCursor.getInt(messageCursor.getColumnIndex("colorTag")));
        newMessage.setAttachmentFlag(messageCursor.getInt(messageCursor.getColumnIndex("hasAttachment")));
        newMessage.setAttachmentNames(messageCursor.getString(messageCursor.getColumnIndex("attachmentNames")));
        newMessage.setOriginalDate(messageCursor.getString(messageCursor.getColumnIndex("originalDate")));
        newMessage.setEncryptedFlag(messageCursor.getInt(messageCursor.getColumnIndex("isEncrypted")));
        newMessage.setDecryptedFlag(messageCursor.getInt(messageCursor.getColumnIndex("isDecrypted")));
        newMessage.setReadFlag(messageCursor.getInt(messageCursor.getColumnIndex("isRead")));
        try
        {
            newMessage.setStarFlag(messageCursor.getInt(messageCursor.getColumnIndex("isFlagged")));
        }
        catch(Exception e)
        {
            // Folder has no flag column.
        }

        return newMessage;
    }

    /**
     * Returns null for a null message. The folder key only picks the sender or recipients column
     * and whether drafts fields or isFlagged are written. The table the values end up in is chosen
     * by the caller.
     */
    private ContentValues messageToValues(MailAccount acc, String folder)
    {
        ContentValues data;
        if(acc == null)
        {
            data = null;
        }
        else
        {
            // Set data to be inserted.
            data = new ContentValues();
            data.put("fullUsername", acc.getAccountId());
            data.put("shortUsername", acc.getDisplayName());
            data.put("folderName", acc.getFolderName());

            // Differentiate between drafts and inbox, sent or trash.
            switch(folder.toLowerCase())
            {
                case "drafts":
                {
                    data.put("recipients", acc.getSenderOrRecipients());
                    break;
                }
                case "inbox":
                case "trash":
                {
                    data.put("sender", acc.getSenderOrRecipients());
                    break;
                }
                case "sent":
                case "outbox":
                {
                    data.put("recipients", acc.getSenderOrRecipients());
                    break;
                }
                default:
                {
                    data.put("sender", acc.getSenderOrRecipients());
                    break;
                }
            }

            data.put("emailAddress", acc.getSenderAddress());
            data.put("allTo", acc.getToAddresses());
            data.put("allCC", acc.getCcAddresses());
            data.put("sentDate", acc.getSentDate());
            data.put("messageSubject", acc.getSubject());

            // Content counts as too large when its default-charset byte length divided by
            // 1,048,576 is above 1. For example 1,048,577 bytes gives about 1.000001 and is moved
            // to a file, while exactly 1,048,576 bytes stays inline.
            if(acc.getContent().getBytes().length / (1024.0 * 1024.0) > 1)
            {
                Log.v("DAS", "TOO LARGE: " + acc.getSubject());
                Log.v("DAS", "SIZE " + acc.getContent().getBytes().length);

                File saveFolder;
                // The storage path depends on the message's own folder name, not on the folder
                // key. Drafts use a subfolder named by the digits of sentDate; other folders add
                // an accountId level before that digit-only name.
                if(acc.getFolderName().equalsIgnoreCase("Drafts"))
                {
                    saveFolder = new File(MailStorage.getExternalFile(context, acc.getFolderName().toLowerCase()),
                        acc.getSentDate().replaceAll("[^0-9]", ""));
                }
                else
                {
                    saveFolder = new File(MailStorage.getExternalFile(context, acc.getFolderName().toLowerCase()),
                        acc.getAccountId() + File.separator + acc.getSentDate().replaceAll("[^0-9]", ""));
                }
                // If the path exists but is not a directory, that file is removed first so mkdirs
                // can create the directory. If nothing exists, delete does nothing and mkdirs
                // runs.
                if(!saveFolder.exists() || !saveFolder.isDirectory())
                {
                    if(!saveFolder.isDirectory())
                    {
                        saveFolder.delete();
                    }
                    saveFolder.mkdirs();
                }
                MailStorage.writeContent(saveFolder, acc.getContent().getBytes());
                data.put("isTooLarge", (short) 0);
                // updateMessageContent compares content against this exact text to tell that
                // content is stored outside the row, so both strings must stay identical.
                data.put("messageContent", "***This is a fixed message for large data.*** \n\nCopyright@MailDev");
            }
            else
            {
                boolean isTooLarge = acc.isTooLarge();
                // Inline content keeps the message's own flag: true is stored as 0 and false as 4.
                data.put("isTooLarge", isTooLarge ? (short) 0 : (short) 4);
                data.put("messageContent", acc.getContent());
            }

            data.put("contentFlag", acc.getContentType());
            // Flags are written as numeric strings; SQLite's INT affinity stores them as integers.
            data.put("colorTag", Integer.toString(acc.getColorTag()));
            data.put("hasAttachment", Integer.toString(acc.getAttachmentFlag()));
            data.put("attachmentNames", acc.getAttachmentNames());
            data.put("originalDate", acc.getOriginalDate());
            data.put("isEncrypted", Integer.toString(acc.getEncryptedFlag()));
            data.put("isDecrypted", Integer.toString(acc.getDecryptedFlag()));
            data.put("isRead", Integer.toString(acc.getReadFlag()));

            if(folder.toLowerCase().equalsIgnoreCase("drafts"))
            {
                // originalBody uses the same one-mebibyte threshold and goes to the drafts storage
                // folder named by the digits of sentDate, the same folder used for an oversized
                // draft content.
                if(acc.getOriginalBody().getBytes().length / (1024.0 * 1024.0) > 1)
                {
                    Log.v("DAS", "TOO LARGE: " + acc.getFolderName() + ":" + acc.getSubject());
                    File saveFolder = new File(MailStorage.getExternalFile(context, "Drafts".toLowerCase()),
                        acc.getSentDate().replaceAll("[^0-9]", ""));
                    if(!saveFolder.exists() || !saveFolder.isDirectory())
                    {

                        if(!saveFolder.isDirectory())
                        {
                            saveFolder.delete();
                        }
                        saveFolder.mkdirs();
                    }
                    MailStorage.writeContent(saveFolder, acc.getOriginalBody().getBytes());
                    data.put("isTooLarge", (short) 0);
                    data.put("originalBody", "");
                }
                else
                {
                    data.put("originalBody", acc.getOriginalBody());
                }
            }
            // All non-drafts related fields.
            else
            {
                // Non-drafts keys also write isFlagged, so sent and outbox rows get a value too.
                // If getStarFlag throws, 4 is used, the same as the column default.
                try
                {
                    data.put("isFlagged", Integer.toString(acc.getStarFlag()));
                }
                catch(Exception e)
                {
                    data.put("isFlagged", (short) 4);
                }
            }
        }
        return data;
    }

    /**
     * Reads one row by ROWID from the quoted folder table, falling back to an envelope without
     * content if the full read throws. The folder key "" means originalBody is never loaded here.
     */
    public MailAccount getMessageById(int id, String folder)
    {
        SQLiteDatabase dbFileRd = dbHelper.getReadableDatabase();

        final String table = quoteIdentifier(folder);
        final String query = "SELECT * FROM " + table + " WHERE ROWID=" + id;
        Cursor messageCursor = dbFileRd.rawQuery(query, null);
        MailAccount message = new MailAccount();
        // The read runs inside a transaction so that yieldIfContendedSafely can let another thread
        // that is waiting on the database run first.
        dbFileRd.beginTransaction();
        try
        {
            dbFileRd.yieldIfContendedSafely();
            try
            {
                messageCursor.moveToFirst();
                message = messageFromCursor(messageCursor, true, "", false);
            }
            catch(Exception e)
            {
                Cursor cursor = dbFileRd.query(table, getColumns(folder, false), "ROWID=?",
                    new String[]{Integer.toString(id)}, null, null, null);
                cursor.moveToFirst();
                message = messageFromCursor(cursor, false, "", true);
                cursor.close();
            }
            dbFileRd.setTransactionSuccessful();
        }
        finally
        {
            dbFileRd.endTransaction();
            messageCursor.close();
        }

        return message;
    }

    // Returns the row ID of a message and sets its read flag.
    public int markReadAndGetRowId(String folder, String accountId, String uniqueId)
    {
        SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();

        folder = quoteIdentifier(folder);
        String[] rowArgs = new String[]{String.valueOf(uniqueId), String.valueOf(accountId)};
        String queryRowId = "SELECT ROWID FROM " + folder + " WHERE sentDate =?" +
            " AND fullUsername=?";
        Cursor cursor = dbFileW.rawQuery(queryRowId, rowArgs);
        cursor.moveToFirst();
        int position = cursor.getInt(0);
        cursor.close();

        // Set read flag.
        ContentValues readValue = new ContentValues();
        readValue.put("isRead", (short) 4);
        dbFileW.update(folder, readValue, "sentDate=?" +
            " AND fullUsername=?", rowArgs);
        return position;
    }

    // Get message count.
    public int countMessages(String folder, String accountId)
    {
        int results;
        final SQLiteDatabase dbFileRd;
        Cursor countCursor;
        dbFileRd = dbHelper.getReadableDatabase();
        String query;
        String[] queryArgs = null;

        // A non-empty accountId counts only that account's inbox and ignores folder. An
        // empty accountId counts every row in the named folder.
        if(!accountId.equals(""))
        {
            query = "SELECT COUNT(ROWID) FROM inbox WHERE fullUsername=?";
            queryArgs = new String[]{accountId};
        }
        else
        {
            // Localized built-in names are mapped to their table names. Inbox and user folder
            // names pass through and are quoted below.
            if(folder.equals(context.getString(R.string.drafts)))
            {
                folder = "Drafts";
            }
            else if(folder.equals(context.getString(R.string.trash)))
            {
                folder = "Trash";
            }
            else if(folder.equals(context.getString(R.string.outbox)))
            {
                folder = "Outbox";
            }
            else if(folder.equals(context.getString(R.string.sent)))
            {
                folder = "Sent";
            }

            query = "SELECT COUNT(ROWID) FROM " + quoteIdentifier(folder);
        }

        try
        {
            countCursor = dbFileRd.rawQuery(query, queryArgs);
            countCursor.moveToFirst();
            results = countCursor.getInt(0);
            countCursor.close();
        }
        catch(Exception e)
        {
            results = 0;
        }

        return results;
    }

    // Set the account as default if no default account exists yet.
    public boolean setDefaultAccount(String accountId)
    {
        SQLiteDatabase dbFileRd = dbHelper.getReadableDatabase();
        Cursor accountsCursor;
        boolean hasDefault;
        // Query default only.
        String query = "SELECT fullUsername FROM accounts WHERE isDefault=1";
        accountsCursor = dbFileRd.rawQuery(query, null);
        accountsCursor.moveToFirst();

        if(accountsCursor.getCount() > 0)
        {
            hasDefault = true;
        }
        else
        {
            hasDefault = false;
        }

        // Enable if unused.
        if(!hasDefault)
        {
            ContentValues enableData = new ContentValues();
            enableData.put("isDefault", 1);
            dbFileRd.update("accounts", enableData, "fullUsername=?", new String[]{String.valueOf(accountId)});
        }

        accountsCursor.close();

        return true;
    }

    // Update the message content. The placeholder text marks content stored outside the database.
    public boolean updateMessageContent(String folder, int rowid, String content, String attachmentString)
    {
        ContentValues insertData = new ContentValues();

        boolean isTooLarge = content.equals("***This is a fixed message for large data.*** \n\nCopyright@MailDev");
        insertData.put("isTooLarge", isTooLarge ? (short) 0 : (short) 4);

        insertData.put("messageContent", content);
        insertData.put("isEncrypted", (short) 4);
        if(attachmentString.equals(""))
        {
            insertData.put("hasAttachment", (short) 4);
        }
        insertData.put("attachmentNames", attachmentString);
        insertData.put("isDecrypted", (short) 0);

        final SQLiteDatabase dbFileW = dbHelper.getWritableDatabase();
        dbFileW.update(quoteIdentifier(folder), insertData, "ROWID=" + rowid, null);

        return true;
    }

}
