/*
 * Maps GiftType entities to rows of the GIFT_TYPE SQLite table. createTable and dropTable manage
 * the table, bindValues turns an entity into statement parameters, and the read methods turn
 * cursor columns back into an entity. The eight columns keep one order, 0 to 7, in Properties, the
 * CREATE statement, the cursor offsets and the 1-based bind indices, so a change to one needs the
 * same change in the others. Booleans are stored as 0/1 and dates as milliseconds since the epoch.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "GIFT_TYPE".
*/
public class GiftTypeDao extends AbstractDao<GiftType, Long> {

    public static final String TABLENAME = "GIFT_TYPE";

    /**
     * Properties of entity GiftType.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position; only Id is the primary key, mapped to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CanRequest = new Property(1, Boolean.class, "canRequest", false, "CAN_REQUEST");
        public final static Property CanGift = new Property(2, Boolean.class, "canGift", false, "CAN_GIFT");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Key = new Property(4, String.class, "key", false, "KEY");
        /**
         * Declared as Date but kept in an INTEGER column as milliseconds.
         */
        public final static Property CreateAt = new Property(5, java.util.Date.class, "createAt", false, "CREATE_AT");
        public final static Property SyncStatus = new Property(6, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property Uuid = new Property(7, String.class, "uuid", false, "UUID");
    };


    public GiftTypeDao(DaoConfig config) {
        super(config);
    }
    
    public GiftTypeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // UUID is UNIQUE, so inserting a second row with the same non-null uuid fails, while
        // SQLite still allows several NULL uuids.
        db.execSQL("CREATE TABLE " + constraint + "\"GIFT_TYPE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CAN_REQUEST\" INTEGER," + // 1: canRequest
                "\"CAN_GIFT\" INTEGER," + // 2: canGift
                "\"NAME\" TEXT," + // 3: name
                "\"KEY\" TEXT," + // 4: key
                "\"CREATE_AT\" INTEGER," + // 5: createAt
                "\"SYNC_STATUS\" INTEGER," + // 6: syncStatus
                "\"UUID\" TEXT UNIQUE );"); // 7: uuid
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GIFT_TYPE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GiftType entity) {
        // Without clearing, a null field would keep the value bound for the previous entity
        // instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean canRequest = entity.getCanRequest();
        if (canRequest != null) {
            stmt.bindLong(2, canRequest ? 1L: 0L);
        }
 
        Boolean canGift = entity.getCanGift();
        if (canGift != null) {
            stmt.bindLong(3, canGift ? 1L: 0L);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(5, key);
        }
 
        java.util.Date createAt = entity.getCreateAt();
        if (createAt != null) {
            // Example: a Date 1500 ms after the epoch is stored as 1500 and read back as new
            // Date(1500).
            stmt.bindLong(6, createAt.getTime());
        }
 
        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            // The Integer is widened to long for binding; the read methods bring it back with
            // getInt.
            stmt.bindLong(7, syncStatus);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(8, uuid);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so it also works when other
        // columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GiftType readEntity(Cursor cursor, int offset) {
        // isNull is checked before each read so a NULL column gives a null field rather than a
        // number read from it.
        GiftType entity = new GiftType( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // canRequest
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // canGift
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // key
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // createAt
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // syncStatus
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // uuid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GiftType entity, int offset) {
        // Fills an existing entity in place, overwriting all eight fields.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCanRequest(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setCanGift(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreateAt(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setSyncStatus(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setUuid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GiftType entity, long rowId) {
        // The row id of the insert is the _id value, so it becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GiftType entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Allows the framework to update rows of this entity in place.
        return true;
    }
    
}
