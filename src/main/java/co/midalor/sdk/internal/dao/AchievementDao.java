/*
 * Maps Achievement objects to and from the ACHIEVEMENT SQLite table through the greenDAO
 * AbstractDao base class. createTable and dropTable manage the schema. bindValues writes an entity
 * into a prepared statement, and readKey and the two readEntity methods read a cursor row back.
 * Column positions must agree in four places: the Properties ordinals, the CREATE TABLE column
 * order, the bind indexes (ordinal plus one) and the cursor offsets. Adding or reordering a field
 * therefore means changing all four together.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "ACHIEVEMENT".
*/
public class AchievementDao extends AbstractDao<Achievement, Long> {

    public static final String TABLENAME = "ACHIEVEMENT";

    /**
     * Properties of entity Achievement.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key column _id. Each ordinal is also the field's cursor offset
         * from the start of the row, and it is one less than the field's bind index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Unlocked = new Property(2, Boolean.class, "unlocked", false, "UNLOCKED");
        public final static Property Uuid = new Property(3, String.class, "uuid", false, "UUID");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Description = new Property(5, String.class, "description", false, "DESCRIPTION");
        public final static Property Sorter = new Property(6, Integer.class, "sorter", false, "SORTER");
        public final static Property ImageUrl = new Property(7, String.class, "imageUrl", false, "IMAGE_URL");
    };

    public AchievementDao(DaoConfig config) {
        super(config);
    }
    
    public AchievementDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists. Without it,
        // creating a table that exists makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite uses it as the row id and assigns one when it is
        // inserted as NULL. KEY is UNIQUE, so a second row with the same key breaks the
        // constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"ACHIEVEMENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"KEY\" TEXT UNIQUE ," + // 1: key
                "\"UNLOCKED\" INTEGER," + // 2: unlocked
                "\"UUID\" TEXT," + // 3: uuid
                "\"NAME\" TEXT," + // 4: name
                "\"DESCRIPTION\" TEXT," + // 5: description
                "\"SORTER\" INTEGER," + // 6: sorter
                "\"IMAGE_URL\" TEXT);"); // 7: imageUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ACHIEVEMENT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Achievement entity) {
        // The statement is reused, so bindings are cleared first. Any field left unbound below
        // must go in as NULL, not keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        Boolean unlocked = entity.getUnlocked();
        if (unlocked != null) {
            // Booleans are bound as 1 or 0; for example, true binds 1L. readEntity turns any
            // nonzero value back into true.
            stmt.bindLong(3, unlocked ? 1L: 0L);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(4, uuid);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(6, description);
        }
 
        Integer sorter = entity.getSorter();
        if (sorter != null) {
            // The Integer widens to long for binding and is read back with getInt, so sorter
            // values round-trip unchanged.
            stmt.bindLong(7, sorter);
        }
 
        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(8, imageUrl);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the given offset. The offset lets a join place this table's
        // columns after another table's columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Achievement readEntity(Cursor cursor, int offset) {
        // Builds a new entity. Each column is checked with isNull first, so a NULL becomes a null
        // field instead of 0 or false.
        Achievement entity = new Achievement( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // unlocked
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // uuid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // description
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // sorter
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // imageUrl
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Achievement entity, int offset) {
        // Refills an existing object in place, using the same column mapping as the constructor
        // call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUnlocked(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setUuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDescription(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSorter(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setImageUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Achievement entity, long rowId) {
        // Copies the row id SQLite assigned back onto the entity. An achievement inserted with a
        // null id therefore has its id set afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Achievement entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class write changes back to existing rows of this table.
        return true;
    }
    
}
