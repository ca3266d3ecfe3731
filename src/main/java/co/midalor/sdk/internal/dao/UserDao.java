/*
 * Maps User objects to and from the 24-column USER table for greenDAO's AbstractDao, which calls
 * these hooks to bind values for insert and update and to turn cursor rows into objects. The
 * Properties ordinals, createTable column order and readEntity offsets must stay aligned. Dates go
 * to the database as epoch milliseconds and Booleans as 1 or 0, with nulls kept as NULL columns
 * both ways. When AbstractDao attaches an entity, attachEntity hands it the session given to the
 * two-argument constructor, which is what lets a User run delete, update, refresh and load its
 * UserApplication list.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal is the 0-based cursor position and the last argument the column name; the id
         * maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Kind = new Property(2, Integer.class, "kind", false, "KIND");
        public final static Property Username = new Property(3, String.class, "username", false, "USERNAME");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property DisplayName = new Property(5, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property UsernameState = new Property(6, String.class, "usernameState", false, "USERNAME_STATE");
        public final static Property Email = new Property(7, String.class, "email", false, "EMAIL");
        public final static Property FbUid = new Property(8, String.class, "fbUid", false, "FB_UID");
        public final static Property GplusUid = new Property(9, String.class, "gplusUid", false, "GPLUS_UID");
        public final static Property TwUid = new Property(10, String.class, "twUid", false, "TW_UID");
        public final static Property ThirdPartyId = new Property(11, String.class, "thirdPartyId", false, "THIRD_PARTY_ID");
        public final static Property ThirdPartySource = new Property(12, String.class, "thirdPartySource", false, "THIRD_PARTY_SOURCE");
        public final static Property State = new Property(13, String.class, "state", false, "STATE");
        public final static Property Gender = new Property(14, String.class, "gender", false, "GENDER");
        public final static Property Birthdate = new Property(15, java.util.Date.class, "birthdate", false, "BIRTHDATE");
        public final static Property CreateAt = new Property(16, java.util.Date.class, "createAt", false, "CREATE_AT");
        public final static Property UpdateAt = new Property(17, java.util.Date.class, "updateAt", false, "UPDATE_AT");
        public final static Property PImageUrl = new Property(18, String.class, "pImageUrl", false, "P_IMAGE_URL");
        public final static Property PImageSource = new Property(19, String.class, "pImageSource", false, "P_IMAGE_SOURCE");
        /**
         * The two Boolean properties are stored as INTEGER 1 or 0, not as text.
         */
        public final static Property IsConfirmed = new Property(20, Boolean.class, "isConfirmed", false, "IS_CONFIRMED");
        public final static Property IsHasPassword = new Property(21, Boolean.class, "isHasPassword", false, "IS_HAS_PASSWORD");
        public final static Property SourceGameId = new Property(22, String.class, "sourceGameId", false, "SOURCE_GAME_ID");
        public final static Property SourcePublisherId = new Property(23, String.class, "sourcePublisherId", false, "SOURCE_PUBLISHER_ID");
    };

    /**
     * Set only by the two-argument constructor and passed to each entity in attachEntity.
     */
    private DaoSession daoSession;

    /**
     * With this constructor daoSession stays null, so attachEntity gives entities a null session
     * and they remain unable to run delete, update, refresh or getUserApplications.
     */
    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists adds "IF NOT EXISTS " so repeated calls do not fail when the table is
        // already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here matches Properties ordinals 0 to 23; date columns are INTEGER because
        // they hold milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"UUID\" TEXT," + // 1: uuid
                "\"KIND\" INTEGER," + // 2: kind
                "\"USERNAME\" TEXT," + // 3: username
                "\"NAME\" TEXT," + // 4: name
                "\"DISPLAY_NAME\" TEXT," + // 5: displayName
                "\"USERNAME_STATE\" TEXT," + // 6: usernameState
                "\"EMAIL\" TEXT," + // 7: email
                "\"FB_UID\" TEXT," + // 8: fbUid
                "\"GPLUS_UID\" TEXT," + // 9: gplusUid
                "\"TW_UID\" TEXT," + // 10: twUid
                "\"THIRD_PARTY_ID\" TEXT," + // 11: thirdPartyId
                "\"THIRD_PARTY_SOURCE\" TEXT," + // 12: thirdPartySource
                "\"STATE\" TEXT," + // 13: state
                "\"GENDER\" TEXT," + // 14: gender
                "\"BIRTHDATE\" INTEGER," + // 15: birthdate
                "\"CREATE_AT\" INTEGER," + // 16: createAt
                "\"UPDATE_AT\" INTEGER," + // 17: updateAt
                "\"P_IMAGE_URL\" TEXT," + // 18: pImageUrl
                "\"P_IMAGE_SOURCE\" TEXT," + // 19: pImageSource
                "\"IS_CONFIRMED\" INTEGER," + // 20: isConfirmed
                "\"IS_HAS_PASSWORD\" INTEGER," + // 21: isHasPassword
                "\"SOURCE_GAME_ID\" TEXT," + // 22: sourceGameId
                "\"SOURCE_PUBLISHER_ID\" TEXT);"); // 23: sourcePublisherId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // The statement is reused, so clearing first turns each null field into NULL rather than a
        // value left from the last entity.
        stmt.clearBindings();
 
        // A null id leaves _id unbound, so SQLite assigns a new row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Bind index is the property ordinal plus one: Uuid is ordinal 1 and binds at 2.
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
 
        Integer kind = entity.getKind();
        if (kind != null) {
            // Integer widens to long because SQLite binds integers only as 64-bit values.
            stmt.bindLong(3, kind);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(4, username);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(6, displayName);
        }
 
        String usernameState = entity.getUsernameState();
        if (usernameState != null) {
            stmt.bindString(7, usernameState);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(8, email);
        }
 
        String fbUid = entity.getFbUid();
        if (fbUid != null) {
            stmt.bindString(9, fbUid);
        }
 
        String gplusUid = entity.getGplusUid();
        if (gplusUid != null) {
            stmt.bindString(10, gplusUid);
        }
 
        String twUid = entity.getTwUid();
        if (twUid != null) {
            stmt.bindString(11, twUid);
        }
 
        String thirdPartyId = entity.getThirdPartyId();
        if (thirdPartyId != null) {
            stmt.bindString(12, thirdPartyId);
        }
 
        String thirdPartySource = entity.getThirdPartySource();
        if (thirdPartySource != null) {
            stmt.bindString(13, thirdPartySource);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(14, state);
        }
 
        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(15, gender);
        }
 
        java.util.Date birthdate = entity.getBirthdate();
        if (birthdate != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds the Date from this
            // number.
            stmt.bindLong(16, birthdate.getTime());
        }
 
        java.util.Date createAt = entity.getCreateAt();
        if (createAt != null) {
            stmt.bindLong(17, createAt.getTime());
        }
 
        java.util.Date updateAt = entity.getUpdateAt();
        if (updateAt != null) {
            stmt.bindLong(18, updateAt.getTime());
        }
 
        String pImageUrl = entity.getPImageUrl();
        if (pImageUrl != null) {
            stmt.bindString(19, pImageUrl);
        }
 
        String pImageSource = entity.getPImageSource();
        if (pImageSource != null) {
            stmt.bindString(20, pImageSource);
        }
 
        Boolean isConfirmed = entity.getIsConfirmed();
        if (isConfirmed != null) {
            // True is written as 1 and false as 0; readEntity reads any non-zero value as true.
            stmt.bindLong(21, isConfirmed ? 1L: 0L);
        }
 
        Boolean isHasPassword = entity.getIsHasPassword();
        if (isHasPassword != null) {
            stmt.bindLong(22, isHasPassword ? 1L: 0L);
        }
 
        String sourceGameId = entity.getSourceGameId();
        if (sourceGameId != null) {
            stmt.bindString(23, sourceGameId);
        }
 
        String sourcePublisherId = entity.getSourcePublisherId();
        if (sourcePublisherId != null) {
            // Last bind index is 24 for ordinal 23, the final column.
            stmt.bindString(24, sourcePublisherId);
        }
    }

    @Override
    protected void attachEntity(User entity) {
        // The base class attaches first; then the entity gets the session so its myDao and
        // relation lookups work.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, for cursors where this entity's columns start
        // partway through.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor order; offset shifts every column, e.g. with offset 5
        // the uuid comes from cursor column 6 and isConfirmed from column 25.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uuid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // kind
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // username
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // displayName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // usernameState
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // email
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // fbUid
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // gplusUid
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // twUid
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // thirdPartyId
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // thirdPartySource
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // state
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // gender
            cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)), // birthdate
            cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)), // createAt
            cursor.isNull(offset + 17) ? null : new java.util.Date(cursor.getLong(offset + 17)), // updateAt
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // pImageUrl
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // pImageSource
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // isConfirmed
            cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // isHasPassword
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // sourceGameId
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23) // sourcePublisherId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Refreshes an existing object in place; each field is overwritten, a NULL column setting
        // it to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setKind(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setUsername(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDisplayName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUsernameState(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setEmail(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFbUid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setGplusUid(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTwUid(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setThirdPartyId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setThirdPartySource(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setState(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setGender(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        // A stored value of 0 becomes the epoch instant, not null; only a NULL column gives null.
        entity.setBirthdate(cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)));
        entity.setCreateAt(cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)));
        entity.setUpdateAt(cursor.isNull(offset + 17) ? null : new java.util.Date(cursor.getLong(offset + 17)));
        entity.setPImageUrl(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setPImageSource(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        // getShort != 0 means a stored 2 would also read as true.
        entity.setIsConfirmed(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setIsHasPassword(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setSourceGameId(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setSourcePublisherId(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // _id is INTEGER PRIMARY KEY, so the SQLite row id from the insert is the key copied back
        // here.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        // A null entity gives a null key; an unsaved entity also gives null because its id is
        // unset.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true permits update and refresh for User rows.
        return true;
    }
    
}
