/*
 * Maps ContactSource objects to and from the CONTACT_SOURCE SQLite table for the greenDAO
 * AbstractDao base class. Properties, createTable, bindValues and both readEntity methods all rely
 * on one column order: _id, SOURCE, USER_ID. The base class hands prepared statements to
 * bindValues when writing. When reading, it hands cursors and a starting column offset to readKey
 * and readEntity. After an insert it calls updateKeyAfterInsert to copy the new row id back into
 * the entity.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CONTACT_SOURCE".
*/
public class ContactSourceDao extends AbstractDao<ContactSource, Long> {

    public static final String TABLENAME = "CONTACT_SOURCE";

    /**
     * Properties of entity ContactSource.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's first argument is its column position. It must equal the cursor offset
         * used in readEntity and the bind index minus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Source = new Property(1, String.class, "source", false, "SOURCE");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
    };

    public ContactSourceDao(DaoConfig config) {
        super(config);
    }
    
    public ContactSourceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so a repeated
        // call does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_SOURCE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SOURCE\" TEXT," + // 1: source
                "\"USER_ID\" TEXT);"); // 2: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTACT_SOURCE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ContactSource entity) {
        // Statements are reused by the base class, so clearing first stops a value bound for an
        // earlier entity from leaking into a column that is null now.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so _id receives NULL. Because _id is an INTEGER PRIMARY KEY,
        // SQLite then chooses the row id itself.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(2, source);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContactSource readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because what getLong or getString returns for
        // a NULL column is implementation-defined.
        ContactSource entity = new ContactSource( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // source
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // userId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactSource entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSource(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ContactSource entity, long rowId) {
        // Called after an insert with SQLite's row id, so a new entity with a null id gets it
        // filled in. For example, rowId 7 sets id to 7 and returns 7.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContactSource entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
