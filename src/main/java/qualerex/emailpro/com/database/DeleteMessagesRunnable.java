/*
 * Deletes one account's messages with the listed sent dates from a named table, then compacts the
 * database with VACUUM; as a Runnable it can run off the UI thread.
 */
package qualerex.emailpro.com.database;

import android.database.sqlite.SQLiteDatabase;

final class DeleteMessagesRunnable implements Runnable {
    private final SQLiteDatabase database;
    private final String tableName;
    private final String username;
    private final String sentDates;

    DeleteMessagesRunnable(final SQLiteDatabase database, final String tableName, final String username, final String sentDates) {
        this.database = database;
        this.tableName = tableName;
        this.username = username;
        this.sentDates = sentDates;
    }

    @Override
    public final void run() {
        // Single quotes in the table name are doubled so it stays one quoted name. sentDates is
        // inserted into IN (...) as text and must already be a comma-separated list of SQL values,
        // while the username is bound as a parameter.
        this.database.execSQL(String.format("DELETE FROM '" + this.tableName.replace("'", "''") + "' WHERE fullUsername=? AND sentDate IN (%s)",
                this.sentDates), new Object[] { this.username });

        // VACUUM rebuilds the whole database file to give back the space of the deleted rows, and
        // SQLite refuses to run it inside an open transaction.
        this.database.execSQL("VACUUM");
    }
}
