/*
 * Maps Leaderboard objects to rows of the LEADERBOARD SQLite table through greenDAO's AbstractDao,
 * which calls the overrides here to move data between entity fields and statement or cursor
 * columns. createTable defines the ten columns. bindValues writes an entity's fields into an
 * insert or update statement by position, and the two readEntity methods build or refresh an
 * entity from a cursor row. After an insert, updateKeyAfterInsert copies the row id SQLite chose
 * back into the entity, and getKey reads it for later updates and deletes. All of these rely on
 * one column order and must change together.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "LEADERBOARD".
*/
public class LeaderboardDao extends AbstractDao<Leaderboard, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable, which spell it out rather
     * than using this constant.
     */
    public static final String TABLENAME = "LEADERBOARD";

    /**
     * Properties of entity Leaderboard.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal equals the column's position in createTable, so its bind index is ordinal +
         * 1 and its cursor column is offset + ordinal. Id is the only property marked as primary
         * key, and it maps to "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Sorter = new Property(4, Integer.class, "sorter", false, "SORTER");
        public final static Property HighScore = new Property(5, Integer.class, "highScore", false, "HIGH_SCORE");
        public final static Property GlobalPosition = new Property(6, Integer.class, "globalPosition", false, "GLOBAL_POSITION");
        public final static Property ContactsPosition = new Property(7, Integer.class, "contactsPosition", false, "CONTACTS_POSITION");
        public final static Property Entries = new Property(8, Integer.class, "entries", false, "ENTRIES");
        /**
         * Declared Boolean, but its column is NOT NULL, so reading it never yields null.
         */
        public final static Property IsAsc = new Property(9, Boolean.class, "isAsc", false, "IS_ASC");
    };

    public LeaderboardDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to AbstractDao; Leaderboard has no relations, so this DAO keeps no
     * reference to it.
     */
    public LeaderboardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "LEADERBOARD"
        // (...), so running it against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" INTEGER PRIMARY KEY makes the id an alias of SQLite's rowid, so inserting with a
        // null id lets SQLite assign one. KEY is UNIQUE, so a second row with the same non-null
        // key fails the constraint, while several rows may still have a null key. IS_ASC defaults
        // to 0 and cannot be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"LEADERBOARD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"KEY\" TEXT UNIQUE ," + // 1: key
                "\"NAME\" TEXT," + // 2: name
                "\"DESCRIPTION\" TEXT," + // 3: description
                "\"SORTER\" INTEGER," + // 4: sorter
                "\"HIGH_SCORE\" INTEGER," + // 5: highScore
                "\"GLOBAL_POSITION\" INTEGER," + // 6: globalPosition
                "\"CONTACTS_POSITION\" INTEGER," + // 7: contactsPosition
                "\"ENTRIES\" INTEGER," + // 8: entries
                "\"IS_ASC\" INTEGER NOT NULL DEFAULT 0);"); // 9: isAsc
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there throws an SQLException; with
        // true it does nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LEADERBOARD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Leaderboard entity) {
        // clearBindings resets every parameter to NULL, so each null field skipped below is
        // written as NULL instead of keeping a value from the statement's previous use.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, and SQLite then assigns a fresh rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        Integer sorter = entity.getSorter();
        if (sorter != null) {
            // The Integer is widened to long because SQLiteStatement binds integers only as 64-bit
            // values.
            stmt.bindLong(5, sorter);
        }
 
        Integer highScore = entity.getHighScore();
        if (highScore != null) {
            stmt.bindLong(6, highScore);
        }
 
        Integer globalPosition = entity.getGlobalPosition();
        if (globalPosition != null) {
            stmt.bindLong(7, globalPosition);
        }
 
        Integer contactsPosition = entity.getContactsPosition();
        if (contactsPosition != null) {
            stmt.bindLong(8, contactsPosition);
        }
 
        Integer entries = entity.getEntries();
        if (entries != null) {
            stmt.bindLong(9, entries);
        }
 
        // Unlike the other fields, isAsc is always bound. true becomes 1, and both false and null
        // become 0, which fits the column's NOT NULL constraint.
        stmt.bindLong(10, Boolean.TRUE.equals(entity.getIsAsc()) ? 1L: 0L);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so joined queries can place
        // them after another table's columns; column offset + 0 is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Leaderboard readEntity(Cursor cursor, int offset) {
        // Builds a new entity. Each nullable column is checked with isNull first because getInt
        // and getLong return 0 for NULL, which could not be told apart from a stored zero. isAsc
        // skips that check because its column is NOT NULL, and any nonzero value reads as true.
        Leaderboard entity = new Leaderboard( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // sorter
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // highScore
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // globalPosition
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // contactsPosition
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // entries
            cursor.getShort(offset + 9) != 0 // isAsc
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Leaderboard entity, int offset) {
        // Uses the same column mapping as the other readEntity but writes into an existing object,
        // so AbstractDao can refresh an instance it already holds instead of creating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSorter(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setHighScore(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setGlobalPosition(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setContactsPosition(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setEntries(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        // A stored 1 gives true and a stored 0 gives false; NULL cannot occur here because of the
        // column constraint.
        entity.setIsAsc(cursor.getShort(offset + 9) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Leaderboard entity, long rowId) {
        // rowId is the value SQLite assigned, or the id that was bound. For example, inserting
        // with a null id into a table whose highest id is 4 usually yields 5, which is stored in
        // the entity and also returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Leaderboard entity) {
        // A null entity yields a null key instead of throwing, and an entity whose id was never
        // set also yields null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true declares the entity mutable to AbstractDao; updateKeyAfterInsert above
        // depends on the entity accepting setId.
        return true;
    }
    
}
