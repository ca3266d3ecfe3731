/*
 * Reads and writes GiftRequest objects in the GIFT_REQUEST table through the greenDAO base class,
 * using five columns: _id, UUID, TYPE_KEY, TIME_SENT, CREATE_AT. Property positions 0 to 4, bind
 * indexes 1 to 5 and cursor offsets offset+0 to offset+4 all describe that one order. Dates are
 * stored as millisecond values in INTEGER columns. A null Java value maps to SQL NULL and back.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "GIFT_REQUEST".
*/
public class GiftRequestDao extends AbstractDao<GiftRequest, Long> {

    public static final String TABLENAME = "GIFT_REQUEST";

    /**
     * Properties of entity GiftRequest.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Property position n matches bind index n + 1 and cursor column offset + n. For example,
         * TypeKey at position 2 binds at index 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property TypeKey = new Property(2, String.class, "typeKey", false, "TYPE_KEY");
        public final static Property TimeSent = new Property(3, java.util.Date.class, "timeSent", false, "TIME_SENT");
        public final static Property CreateAt = new Property(4, java.util.Date.class, "createAt", false, "CREATE_AT");
    };

    public GiftRequestDao(DaoConfig config) {
        super(config);
    }
    
    public GiftRequestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only UUID has a constraint beyond the key, so an insert with a duplicate non-null uuid
        // fails.
        db.execSQL("CREATE TABLE " + constraint + "\"GIFT_REQUEST\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"UUID\" TEXT UNIQUE ," + // 1: uuid
                "\"TYPE_KEY\" TEXT," + // 2: typeKey
                "\"TIME_SENT\" INTEGER," + // 3: timeSent
                "\"CREATE_AT\" INTEGER);"); // 4: createAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GIFT_REQUEST\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GiftRequest entity) {
        // Without clearing, a field that is null now would keep the value bound for the previous
        // request, since null fields are skipped below.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
 
        String typeKey = entity.getTypeKey();
        if (typeKey != null) {
            stmt.bindString(3, typeKey);
        }
 
        java.util.Date timeSent = entity.getTimeSent();
        if (timeSent != null) {
            // getTime() converts the Date to milliseconds. A request whose timeSent has a
            // getTime() of 60000 is stored as 60000.
            stmt.bindLong(4, timeSent.getTime());
        }
 
        java.util.Date createAt = entity.getCreateAt();
        if (createAt != null) {
            stmt.bindLong(5, createAt.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, at offset, without building an entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GiftRequest readEntity(Cursor cursor, int offset) {
        GiftRequest entity = new GiftRequest( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uuid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // typeKey
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // timeSent
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)) // createAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GiftRequest entity, int offset) {
        // Refills an existing instance in place, replacing each date with a new Date object rather
        // than changing the old one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTypeKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTimeSent(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setCreateAt(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GiftRequest entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GiftRequest entity) {
        // A null entity yields a null key instead of a NullPointerException. An entity whose id
        // was never set also yields null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class write into existing GiftRequest instances, for
        // example through the three-argument readEntity.
        return true;
    }
    
}
