/*
 * Maps Application objects to and from the APPLICATION SQLite table through the greenDAO
 * AbstractDao base class. It hands its DaoSession to each entity it attaches, so
 * Application.getResources can follow RES_ID to a Resources row. bindValues writes entity fields
 * into a prepared statement, and readKey and the two readEntity methods read a cursor row back.
 * The Properties ordinals, CREATE TABLE column order, bind indexes (ordinal plus one) and cursor
 * offsets must all stay aligned. Changing a field therefore means editing each of those places.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "APPLICATION".
*/
public class ApplicationDao extends AbstractDao<Application, Long> {

    public static final String TABLENAME = "APPLICATION";

    /**
     * Properties of entity Application.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is also the column's cursor offset from the row start, and it is one less
         * than the column's bind index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property ImageUrl = new Property(3, String.class, "imageUrl", false, "IMAGE_URL");
        public final static Property TwitterHandle = new Property(4, String.class, "twitterHandle", false, "TWITTER_HANDLE");
        public final static Property FacebookObjectId = new Property(5, String.class, "facebookObjectId", false, "FACEBOOK_OBJECT_ID");
        /**
         * RES_ID holds the id of a Resources row. The table declares no foreign key, so SQLite
         * does not check that the row exists.
         */
        public final static Property ResId = new Property(6, Long.class, "resId", false, "RES_ID");
    };

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and entities attached by this DAO then cannot resolve their resources.
     */
    private DaoSession daoSession;

    public ApplicationDao(DaoConfig config) {
        super(config);
    }
    
    public ApplicationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists an existing table is left alone. Otherwise execSQL throws when the
        // table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // UUID is UNIQUE, so two stored applications cannot share a uuid. _id is INTEGER PRIMARY
        // KEY, so SQLite assigns a row id when _id is inserted as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"APPLICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"UUID\" TEXT UNIQUE ," + // 1: uuid
                "\"NAME\" TEXT," + // 2: name
                "\"IMAGE_URL\" TEXT," + // 3: imageUrl
                "\"TWITTER_HANDLE\" TEXT," + // 4: twitterHandle
                "\"FACEBOOK_OBJECT_ID\" TEXT," + // 5: facebookObjectId
                "\"RES_ID\" INTEGER);"); // 6: resId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APPLICATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Application entity) {
        // The statement is reused, so clearing first makes every field skipped below go in as NULL
        // instead of the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(4, imageUrl);
        }
 
        String twitterHandle = entity.getTwitterHandle();
        if (twitterHandle != null) {
            stmt.bindString(5, twitterHandle);
        }
 
        String facebookObjectId = entity.getFacebookObjectId();
        if (facebookObjectId != null) {
            stmt.bindString(6, facebookObjectId);
        }
 
        Long resId = entity.getResId();
        if (resId != null) {
            // A null resId is stored as NULL, meaning no Resources row is linked.
            stmt.bindLong(7, resId);
        }
    }

    @Override
    protected void attachEntity(Application entity) {
        // The base class's bookkeeping runs first. Then the session is set so the entity's lazy
        // relation can reach ResourcesDao.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the offset, so this table's columns can follow another
        // table's columns in a joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Application readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull, so a NULL becomes a null field rather than 0. resId
        // at offset 6 is read with getLong, like the id.
        Application entity = new Application( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uuid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // imageUrl
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // twitterHandle
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // facebookObjectId
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // resId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Application entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImageUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTwitterHandle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFacebookObjectId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // Setting resId does not clear a cached Resources object. getResources compares resId with
        // the cached key and reloads when they differ.
        entity.setResId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Application entity, long rowId) {
        // Copies the row id SQLite assigned back onto the entity, so an application inserted with
        // a null id has its id afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Application entity) {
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
        // Returning true lets the base class write changes back to existing APPLICATION rows.
        return true;
    }
    
}
