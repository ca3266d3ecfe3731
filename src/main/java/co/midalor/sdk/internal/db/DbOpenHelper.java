/*
 * Opens the local database through the generated DaoMaster helper and brings an older schema up to
 * the current one. onUpgrade starts from the stored version and runs each migrateToN step whose
 * target is above that version, in ascending order, so one upgrade can cross several versions.
 * Starting at 33, for example, it runs the steps for 34, 35, 36 and 37. Each step either adds a
 * table, adds a column, or drops and recreates tables, and a recreated table starts empty.
 */
package co.midalor.sdk.internal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import co.midalor.sdk.internal.dao.AppDataKeyDao;
import co.midalor.sdk.internal.dao.DaoMaster;
import co.midalor.sdk.internal.dao.GiftDao;
import co.midalor.sdk.internal.dao.GiftRequestDao;
import co.midalor.sdk.internal.dao.LeaderboardDao;
import co.midalor.sdk.internal.dao.LeaderboardViewDao;
import co.midalor.sdk.internal.dao.ScoreDao;
import co.midalor.sdk.internal.dao.UserApplicationDao;
import co.midalor.sdk.internal.dao.UserDao;
import co.midalor.util.logger.RaveLog;

/**
 * Override of the DaoMaster.OpenHelper which allows us to implement migrations.
 */
public class DbOpenHelper extends DaoMaster.OpenHelper
{

    private static final String TAG = "DbOpenHelper";

    private static final String OLD_DB_NAME = "gorilla-graph-db";

    private static final int OLD_DB_VERSION = 27;

    private Context context;

    public DbOpenHelper(
        Context context,
        String name,
        SQLiteDatabase.CursorFactory factory)
    {
        super(context, name, factory);
        this.context = context;
    }

    /**
     * Creating a fresh database is left entirely to the generated helper, so no migration step
     * runs on a new install.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        super.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        RaveLog.d(TAG, "Upgrading from Schema " + oldVersion + " to " + newVersion);

        // Tracks the version reached so far. Each block advances it only after its step has run,
        // so the order of the blocks is the order in which the schema changes are applied.
        int newSchema = oldVersion;
        if (newSchema < 31) {
            migrateTo31(db, newSchema);
            newSchema = 31;
        }
        if (newSchema < 32) {
            migrateTo32(db, newSchema);
            newSchema = 32;
        }
        if (newSchema < 33) {
            migrateTo33(db, newSchema);
            newSchema = 33;
        }
        if (newSchema < 34) {
            migrateTo34(db, newSchema);
            newSchema = 34;
        }
        if (newSchema < 35) {
            migrateTo35(db, newSchema);
            newSchema = 35;
        }
        if (newSchema < 36) {
            migrateTo36(db, newSchema);
            newSchema = 36;
        }
        if (newSchema < 37) {
            migrateTo37(db, newSchema);
        }
    }

    private void migrateTo31(SQLiteDatabase db, int newSchema)
    {
        RaveLog.d(TAG, "Upgrading to Schema " + 31);
        UserApplicationDao.createTable(db, true);
    }

    private void migrateTo32(SQLiteDatabase db, int newSchema)
    {
        RaveLog.d(TAG, "Upgrading to Schema " + 32);
        // Score and LeaderboardView are dropped before Leaderboard and recreated after it, in
        // reverse order. The data in all three tables is discarded, and the tables are rebuilt
        // empty.
        ScoreDao.dropTable(db, true);
        LeaderboardViewDao.dropTable(db, true);
        LeaderboardDao.dropTable(db, true);
        LeaderboardDao.createTable(db, true);
        LeaderboardViewDao.createTable(db, true);
        ScoreDao.createTable(db, true);
    }

    private void migrateTo33(SQLiteDatabase db, int newSchema)
    {
        RaveLog.d(TAG, "Upgrading to Schema " + 33);
        // Both gift tables are recreated, so gifts and gift requests stored before version 33 are
        // lost.
        GiftDao.dropTable(db, true);
        GiftRequestDao.dropTable(db, true);
        GiftRequestDao.createTable(db,true);
        GiftDao.createTable(db, true);
    }

    private void migrateTo34(SQLiteDatabase db, int newSchema)
    {
        RaveLog.d(TAG, "Upgrading to Schema " + 34);
        // Adds the IsAsc column in place instead of recreating LEADERBOARD, which keeps existing
        // rows. The NOT NULL constraint needs the DEFAULT 0 so that those rows get a value.
        final String sql = "ALTER TABLE LEADERBOARD ADD " + LeaderboardDao.Properties.IsAsc.columnName +
                " INTEGER NOT NULL DEFAULT 0";
        db.execSQL(sql);
    }

    private void migrateTo35(SQLiteDatabase db, int newSchema)
    {
        RaveLog.d(TAG, "Upgrading to Schema " + 35);
        // Recreating the user table empties it.
        UserDao.dropTable(db, true);
        UserDao.createTable(db, true);
    }

    private void migrateTo36(SQLiteDatabase db, int newSchema)
    {
        RaveLog.d(TAG, "Upgrading to Schema " + 36);
        UserDao.dropTable(db, true);
        UserDao.createTable(db, true);
    }

    /**
     * Last step of the chain; a later version needs another block in onUpgrade after this one.
     */
    private void migrateTo37(SQLiteDatabase db, int newSchema)
    {
        RaveLog.d(TAG, "Upgrading to Schema " + 37);
        AppDataKeyDao.createTable(db, true);
    }
}
