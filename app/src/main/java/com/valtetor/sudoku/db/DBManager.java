package com.valtetor.sudoku.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Singleton helper around one static read-write connection to the "gamedata" file in the app's
 * databases folder. closeDatabases drops the singleton, so the next getInstance rebuilds it and
 * re-checks the file.
 */
public class DBManager extends SQLiteOpenHelper {
    private static final String DB_FOLDER = "/databases/";
    private static final String DB_NAME = "gamedata";
    private static final int DB_VERSION = 30;
    private static SQLiteDatabase database;
    private static DBManager instance = null;
    private String DB_PATH;

    /**
     * Errors from both steps are only logged, so an instance is returned even when the file could
     * not be prepared or opened.
     */
    DBManager() {
        super(SoodexApp.getAppContext(), DB_NAME, null, DB_VERSION);
        try {
            DB_PATH = SoodexApp.getAppContext().getApplicationInfo().dataDir + DB_FOLDER;
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }
        try {
            // Open DB, check for repairs and copy if needed.
            // Upgrading will be done if DB exists and version is lower than DB_VERSION
            initDatabase();

            // Open the database to the standard connection
            openDatabase();

        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * The "sp13" preference marks the file for deletion. The next construction deletes the file
     * and copies it again from the asset.
     */
    public static void clearRepairFlag() {
        SoodexApp.getSpMgr().remove("sp13");
    }

    public static void setRepairFlag() {
        SoodexApp.getSpMgr().putBoolean("sp13", true);
    }

    /**
     * When a repair is pending, deletes the file first. Returns whether an existing file opens
     * read-write; false makes initDatabase copy the bundled asset. Any version upgrade runs on
     * this handle before it is closed.
     */
    private boolean repairIfCorrupt() {
        if (isRepairPending()) {
            SoodexApp.getAppContext().deleteDatabase(DB_NAME);

            clearRepairFlag();

            String msg = "DATABASE REPAIRED: ";
            String acc = UserMgr.getAccountKey() == null ? "NULL" : UserMgr.getAccountKey();
            String bas = UserMgr.getBasePlan() != null ? UserMgr.getBasePlan() : "NULL";
            msg += "Profile: " + acc + "\n"
                    + "Descriptor: " + bas;
            SoodexApp.recordCrashMessage(msg);
        }

        // Try to open the DB if it exists
        SQLiteDatabase db = null;
        try {
            // Without CREATE_IF_NECESSARY this throws when the file is missing, which leaves db
            // null.
            db = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        } catch(Exception ignore) {
            /* DB does not exist */
        }

        if (db != null) {
            // Before closing the DB check if an upgrade is needed
            upgradeIfNeeded(db);

            if (db.isOpen()) {
                db.close();
            }
        }

        /* Return true only if the DB was successfully opened */
        return db != null;
    }

    /**
     * A missing info table, an empty one or an unreadable version column all leave version at 1,
     * which forces the upgrade.
     */
    private void upgradeIfNeeded(SQLiteDatabase db) {
        /* Read the version from the DB. Default to 1 */
        int version = 1;
        Cursor c = null;

        try {
            String query = "SELECT version FROM info;";
            c = db.rawQuery(query, null);
        } catch (Exception ignore) {
            /* Table may not exist */
        }

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            int index;
            try {
                index = c.getColumnIndexOrThrow("version");
                version = c.getInt(index);
            } catch (Exception ignore) {
                /* Corrupt database. version is still 1 which is the oldest */

            }
            c.close();
        }

        /* If the DB version is older than DB_VERSION,
         * an upgrade is required
         */
        if (version < DB_VERSION) {
            // For example, a stored 28 is raised to 30.
            try {
                upgradeSchema(db, version, DB_VERSION);
            } catch (SQLException ex) {
                /* The info table may be missing; keep the existing file usable */
                SoodexApp.logException(ex);
            }
        }
    }

    /**
     * With no WHERE clause, every row of info gets the new version.
     */
    private void updateVersion(SQLiteDatabase db, int version) {
        String query = "UPDATE info SET version=" + String.valueOf(version) + ";";
        db.execSQL(query);
    }

    /**
     * Deletes the row with _id = level and re-runs the statement held in string resource
     * "DB_<level>", e.g. "DB_7" for level 7. A failed delete is ignored so a missing row does not
     * block the reinsert. Any later failure sets the repair flag and drops the connections.
     */
    private void repairLevel(int level) {
        openDatabase();
        String lastSentence = null;
        try {
            try {
                lastSentence = "DELETE FROM tbl1 WHERE _id = " + level + ";";
                database.execSQL(lastSentence);
            } catch (SQLException ignore) {
                /* Ignore - unable to delete from table */
            }

            // getIdentifier returns 0 when no such resource exists; getString(0) then throws and
            // lands in the catch below.
            int resid = SoodexApp.getAppContext().getResources().getIdentifier("DB_" + String.valueOf(level), "string", SoodexApp.getAppPackage());
            lastSentence = SoodexApp.getAppContext().getString(resid); // This wil be used if a fail occurs
            database.execSQL(lastSentence);
        } catch (Exception e) {
            SoodexApp.reportException(e, "Error repairing level: Last Sentence:" + lastSentence);

            setRepairFlag();
            closeDatabases();
        }
    }

    /**
     * There are no per-version steps. It writes newVersion into info, clears the repair flag and
     * always returns true. Nothing happens when oldVersion is not lower.
     */
    private boolean upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                // No per-version steps
            }
            updateVersion(db, newVersion);

            // Clear the repair flag
            SoodexApp.getSpMgr().remove("sp13");
        }

        return true;
    }

    /**
     * The order matters. First comes the repair and open check, then getReadableDatabase lets the
     * helper create the file or call onUpgrade. The bundled asset is copied over the file only
     * when no existing file could be opened, and tempDB is closed before that copy.
     */
    private void initDatabase() throws Exception {
        boolean isRepaired = repairIfCorrupt();

        // Verify if database exists (force onCreate & onUpgrade)
        SQLiteDatabase tempDB = getReadableDatabase();
        tempDB.close();
        if (!isRepaired) {
            UserMgr.initCoinsIfMissing();

            try {
                // Copy the bundled database from assets
                copyDatabaseFromAssets();
            } catch(Exception ex) {
                // Only the message is kept; the constructor logs it.
                throw new Exception(ex.getMessage());
            }
        }
    }

    private void createLevel(int level) {
        /* Adds a level that does not exist in tbl1. */

        insertLevel(level, true);
    }

    /**
     * A constraint violation such as a duplicate _id is ignored. It is caught ahead of the general
     * handler because it is also an SQLException. Any other error retries once with firstTry
     * false, which deletes the row before inserting.
     */
    private void insertLevel(int level, boolean firstTry) {
        openDatabase();
        String lastSentence = null;
        try {
            // On a retry, first delete any level that may already exist with the same ID.
            if (!firstTry) {
                lastSentence = "DELETE FROM tbl1 WHERE _id = " + level + ";";
                database.execSQL(lastSentence);
            }
            SudokuTokenizer tkn;
            tkn = new SudokuTokenizer(level, 1);

            // Format: INSERT INTO tbl1 VALUES (_id, fld1, fld2, fld3, fld4, fld5, fld6, fld7, fld8, fld9, fld10, fld11, fld12, fld13, fld14, fld15, fld17, fld18)
            lastSentence = "INSERT INTO tbl1 VALUES ("
                    + tkn.getLevel() + ", "
                    + tkn.getGroup() + ", "
                    + tkn.getLevelNumber() + ", '"
                    + tkn.getEncryptedPuzzle()
                    + "', '"
                    + tkn.getEncryptedSolution()
                    + "', NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL,NULL);";

            // Execute statement w/o errors
            database.execSQL(lastSentence);
        } catch (SQLiteConstraintException sce) {
            /* Do nothing - DB constraint error */
        } catch (Exception e) {
            // The retry passes false, so there is at most one repeat.
            if (firstTry) {
                // Try to continue by ensuring we have only one reference to the puzzle
                insertLevel(level, false);
            } else {
                SoodexApp.reportException(e, "Create level Last Sentence:" + lastSentence);
            }
        }

    }

    /**
     * Creates the table only when sqlite_master has no entry for it. The schema has no fld16, and
     * every positional INSERT here follows this column order.
     */
    private void createTable(String tableName) throws DBManagerException {
        String lastSentence = null;
        try {
            openDatabase();
        } catch (SQLException e) {
            throw new DBManagerException("Unable to open DB", e);
        }

        try {
            // check whether the table has already been created or not
            String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"
                    + tableName + "'";
            Cursor c = database.rawQuery(query, null);
            if (null == c || c.getCount() == 0) {
                // create necessary table
                lastSentence = "CREATE TABLE "
                        + tableName
                        + "(_id INTEGER PRIMARY KEY, fld1 INTEGER,fld2 INTEGER,fld3 Text,fld4 Text,fld5 Text,fld6 Text,fld7 Text,fld8 Text,fld9 Text,fld10 Text,fld11 Text,fld12 Text,fld13 Text,fld14 Text,fld15 Text,fld17 Text,fld18 Text);";
                database.execSQL(lastSentence);
            }
        } catch (SQLException se) {
            // Try to drop and force creating the table if it does not exists
            database.execSQL("DROP TABLE " + tableName + ";");
            try {
                database.execSQL(lastSentence);
            } catch (SQLException se2) {
                throw new DBManagerException("Unable to create table " + tableName, se2);
            }
        }
    }

    /**
     * Always nulls the singleton, even when a close throws or the connection is null.
     */
    public static void closeDatabases()
    {
        try {
            database.close();
            /* Always try to close the helper */
            instance.close();
        } catch (Exception ignore) {
        } finally {
            instance = null;
        }
    }

    /**
     * The tables are ensured only after instance is assigned, because ensureTable queries through
     * it.
     */
    public static DBManager getInstance() {

        /* Create a new instance only once */
        if (instance == null) {
            instance = new DBManager();
            instance.initTables();
        }
        return instance;
    }

    // Create level ID code out of the original puzzle level and group
    private int computeLevelId(int lvl, int grp) {
        try {
            String base = "00" + String.valueOf(lvl);
            base = base.substring(base.length() - 2);
            if (!base.equals("00")) {
                grp = grp - 1;
            }
            return Integer.parseInt(String.valueOf(grp) + base);
        } catch (Exception ex) {
            SoodexApp.logException(ex);
            return 1; // In case of error
        }
    }

    private void ensureTable(String table) {
        Cursor c = null;
        String query = null;
        try {
            query = "SELECT name FROM sqlite_master "
                    + "WHERE type='table' AND name='" + table + "';";


            // Check if the table is there, otherwise create it
            // with correct structure.
            try {
                c = instance.rawQuery(query);
            } catch (Exception ex) {
                SoodexApp.logDebug("DB", "Table not created yet, creating it");
            }

            try {
                // On a fresh cursor isAfterLast is true only when the cursor has no rows, so an
                // empty result means the table is missing.
                if (c == null || c.isClosed() || c.isAfterLast()) {
                    try {
                        createTable(table);
                    } catch (DBManagerException ex) {
                        /* Report and exit */
                        SoodexApp.reportException(ex, "Event table exception query: " + query);
                        throw new Exception(ex);
                    }
                }
            } catch (Exception ex) {
                SoodexApp.reportException(ex, query);
                // Any failure surfaces as a NullPointerException naming the table; the finally
                // block still closes the cursor.
                throw new NullPointerException("Unable to get table: " + table);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * All three tables get the same column layout from createTable.
     */
    public void initTables() {
        // Tables that should be created when the DB is accessed for the first time
        ensureTable("tbl1");
        ensureTable("tbl3");
        ensureTable("tbl4");
    }

    public static boolean isRepairPending() {
        return SoodexApp.getSpMgr().getBoolean("sp13", false);
    }

    /**
     * Reopens only when there is no connection or it was closed. The file must already exist.
     */
    private void openDatabase()
    {
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
                    SQLiteDatabase.OPEN_READWRITE);
        }
    }

    /**
     * Any failure is treated as corruption: the repair flag is set, all connections and the
     * singleton are dropped, and the exception is rethrown. The caller closes the returned cursor.
     */
    public Cursor rawQuery(String query)
    {
        try {
            if (database == null) {
                openDatabase();
            }
            return database.rawQuery(query, null);
        } catch(Exception ex) {
            String dbg = "mDatabase: " + (database == null ? "NULL" : "NOT NULL") + " \nquery: " + (query == null ? "NULL" : query);

            // It is only possible that the database has some
            // corrution or fatal error
            setRepairFlag();

            closeDatabases();

            // All exceptions must still be caught
            SoodexApp.reportException(ex, dbg);
            throw ex;
        }
    }

    /**
     * These wrappers use the shared connection as it is; unlike rawQuery, they never open it.
     */
    public void insertRow(String toTable, ContentValues values)
    {
        database.insert(toTable, null, values);
    }

    public void execSql(String statement)
    {
        database.execSQL(statement);
    }

    public void deleteRows(String fromTable, String constraint)
    {
        database.delete(fromTable, constraint, null);
    }

    /**
     * If the level's stored group already matches, the level itself is tokenized. Otherwise an id
     * from computeLevelId is tokenized with the group. Either way, the row keyed by level is
     * updated. fld1 is written quoted, and SQLite's INTEGER affinity stores it as a number.
     */
    public boolean updateLevelResult(int level, int group)
    {
        String lastSentence = null;
        try {
            SudokuTokenizer tkn;
            int lvl = LevelMgr.getLevelTier(level);
            if (lvl == group) {
                tkn = new SudokuTokenizer(level, 1);
            } else {
                lvl = computeLevelId(level, group);
                tkn = new SudokuTokenizer(lvl, 1, group);
            }


            lastSentence = "UPDATE tbl1 SET fld3 = '" + tkn.getEncryptedPuzzle() + "'," +
                    "fld4 = '" + tkn.getEncryptedSolution() + "',"
                    + " fld1 = '" + String.valueOf(group) + "'"
                    + " WHERE _id = " + String.valueOf(level) + ";";

            // Execute statement w/o errors
            database.execSQL(lastSentence);
            return true;

        } catch (SQLException sxe) {
            SoodexApp.reportException(sxe, lastSentence);
        } catch (Exception e1)
        {
            SoodexApp.logException(e1);
        }

        return false;
    }

    /**
     * Overwrites the database file with the bundled "gamedata" asset in 1 KB chunks. read returns
     * -1 at end of stream, which ends the loop.
     */
    public void copyDatabaseFromAssets() throws IOException {
        InputStream input = SoodexApp.getAppContext().getAssets().open(DB_NAME);
        String outFileName = DB_PATH + DB_NAME;
        OutputStream output = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }
        output.flush();
        output.close();
        input.close();
    }

    /**
     * The key joins level, the two-digit group and the two-digit _idFld: level 12, group 3, _idFld
     * 7 gives 120307. Only SQLException is caught; other errors reach the caller.
     */
    public boolean insertStatsRow(int level, int group, int _idFld)
    {
        try {
            // Insert a row into tbl3
            Locale locale = Locale.US;
            String grp = String.format(locale, "%02d", group);
            String lvl = String.format(locale, "%02d", _idFld);
            String query = "INSERT INTO tbl3 VALUES ("
                    + String.valueOf(level) + grp + lvl + ","
                    + "1," + String.valueOf(_idFld) + ","
                    + "NULL,NULL,NULL,NULL,NULL,NULL,"
                    + "NULL,NULL,NULL,NULL,NULL,NULL,"
                    + "NULL,NULL,NULL" + ");";

            // Execute statement w/o errors
            database.execSQL(query);
            return true;
        } catch (SQLException sxe) {
            SoodexApp.logException(sxe);
        }

        return false;
    }

    /**
     * The key is year, then the two-digit month, then the two-digit day: year 2024, month 12,
     * day 3 gives 20241203. fld2 gets the padded day, e.g. 03, which SQL reads as 3. Values go by
     * position, so encStatus lands in fld5 and encTime in fld14.
     */
    public boolean saveGame(int year, int month, int day, int difficulty, int levelNumber, String stars) {
        String lastSentence = null;
        try {
            Locale locale = Locale.US;
            String monthKey = String.format(locale, "%02d", month);
            String dayKey = String.format(locale, "%02d", day);
            SudokuTokenizer tkn = new SudokuTokenizer(levelNumber, 3);
            String primarykey = String.valueOf(year) + monthKey + dayKey;
            String encTime = stars;
            // The literal "NULL" passes through unquoted, so SQL stores a null.
            if (!stars.equals("NULL")) {
                try {
                    encTime = "'" + SoodexCrypt.encryptText(SoodexApp.getAppContext().getString(R.string.MY_APP_HASH), stars) + "'";
                } catch (Exception e1) {
                    encTime = "NULL";
                    SoodexApp.logException(e1);
                }
            }

            // Need to validate time is numeric
            if (!stars.equals("NULL")) {
            	// stars must be "NULL" or a decimal integer. Anything else throws
            	// NumberFormatException, which the SQLException handler does not catch.
            	try {
                    Integer.valueOf(stars);
                } catch(Exception ex) {
                    throw ex;
                }
            }

            /* Encrypted status */
            String encStatus = null;
            try {
                encStatus = SoodexCrypt.encryptNumber(SoodexApp.getAppContext().getString(R.string.MY_APP_HASH), 1);
            } catch (Exception ex2) {
                encStatus = String.valueOf(1);
                SoodexApp.logException(ex2);
            }

            // DELETE TOP LEVEL ENTRY FIRST
            lastSentence = "DELETE FROM tbl3 WHERE _id = " + primarykey + ";";
            database.execSQL(lastSentence);

            // THEN INSERT BASED ON PRIMARY KEY
            lastSentence = "INSERT INTO tbl3 VALUES ("
                    + primarykey + ","
                    + String.valueOf(difficulty) + ","
                    + dayKey + ",'"
                    + tkn.getEncryptedPuzzle() + "','"
                    + tkn.getEncryptedSolution() + "','"
                    + encStatus + "',"
                    + "NULL,NULL,NULL,NULL,"
                    + "NULL,NULL,NULL,NULL,"
                    + encTime + ",NULL,NULL,"
                    + "NULL" + ");";

            database.execSQL(lastSentence);
            return true;
        } catch (SQLException sxe) {
            SoodexApp.reportException(sxe, lastSentence);
        }

        return false;
    }

    /**
     * Same key and column layout as saveGame, but the row goes into tbl4, the tokenizer gets 4,
     * and the status depends on stars.
     */
    public boolean saveAltGame(int year, int eventOrdinal, int row, int difficulty, int levelNumber, String stars) {
        String lastSentence = null;
        try {
            Locale locale = Locale.US;
            String eventKey = String.format(locale, "%02d", eventOrdinal);
            String rowKey = String.format(locale, "%02d", row);
            SudokuTokenizer tkn = new SudokuTokenizer(levelNumber, 4);
            String primarykey = String.valueOf(year) + eventKey + rowKey;
            String encTime = stars;
            if (!stars.equals("NULL")) {
                try {
                    encTime = "'" + SoodexCrypt.encryptText(SoodexApp.getAppContext().getString(R.string.MY_APP_HASH), stars) + "'";
                } catch (Exception e1) {
                    encTime = "NULL";
                    SoodexApp.logException(e1);
                }
            }

            // Status code 2 when a non-zero time was given, otherwise 1
            int statusCode;
            // "0" and "NULL" give 1, and "95" gives 2. A non-numeric stars throws here.
            if (!stars.equals("NULL") && Integer.valueOf(stars) != 0) {
                statusCode = 2;
            } else {
                statusCode = 1;
            }

            /* Encrypted status */
            String encStatus = null;
            try {
                encStatus = SoodexCrypt.encryptNumber(SoodexApp.getAppContext().getString(R.string.MY_APP_HASH),
                        statusCode);
            } catch (Exception ex2) {
                encStatus = String.valueOf(1);
                SoodexApp.logException(ex2);
            }

            // DELETE TOP LEVEL ENTRY FIRST
            lastSentence = "DELETE FROM tbl4 WHERE _id = " + primarykey + ";";
            database.execSQL(lastSentence);

            // THEN INSERT BASED ON PRIMARY KEY
            lastSentence = "INSERT INTO tbl4 VALUES ("
                    + primarykey + ","
                    + String.valueOf(difficulty) + ","
                    + rowKey + ",'"
                    + tkn.getEncryptedPuzzle() + "','"
                    + tkn.getEncryptedSolution() + "','"
                    + encStatus + "',"
                    + "NULL,NULL,NULL,NULL,"
                    + "NULL,NULL,NULL,NULL,"
                    + encTime + ",NULL,NULL,"
                    + "NULL" + ");";

            database.execSQL(lastSentence);
            return true;
        } catch (SQLException sxe) {
            SoodexApp.reportException(sxe, lastSentence);
        }

        return false;
    }

    /**
     * Closes the static connection from openDatabase as well as the helper's own.
     */
    @Override
    public synchronized void close()
    {
        if (database != null) {
            database.close();
        }

        super.close();
    }

    /**
     * Accepts 1 to 10000. Levels up to 400 are rebuilt from string resources and higher ones are
     * regenerated, so 400 is repaired and 401 is created.
     */
    public void ensureLevel(int lvl) {
        if ((lvl < 1) || (lvl > 10000)) {
            throw new IllegalArgumentException("Base Level out of scope (" + String.valueOf(lvl) + ")");
        }

        if (lvl <= 400) {
            repairLevel(lvl);
        } else {
            createLevel(lvl);
        }
    }

    public class MasterLevelsException extends Exception
    {
    }

    public class DBManagerException extends Exception
    {
        public DBManagerException(String msg, Throwable cause)
        {
            super(msg, cause);
        }
    }

    /**
     * Left empty because the file's content comes from the asset copy in initDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    /**
     * The helper calls this when the file's user_version is below DB_VERSION. The version stored
     * in the info table decides what runs, not oldVersion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        upgradeIfNeeded(sqLiteDatabase);
    }
}
