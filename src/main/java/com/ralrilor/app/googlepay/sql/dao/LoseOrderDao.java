/*
 * Maps LoseOrder objects to rows of the LOSE_ORDER SQLite table for greenDAO, keyed by a text
 * service order number instead of a numeric row id. Writes go through bindValues, which copies
 * each entity field into a 1-based statement parameter in column order. Reads go through
 * readEntity, which pulls the same nine columns from a cursor, starting at an offset the caller
 * gives. The property ordinals, the CREATE TABLE column order, the bind indexes and the cursor
 * offsets all share one order, so adding or moving a column means changing every one of them
 * together.
 */
package com.ralrilor.app.googlepay.sql.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class LoseOrderDao extends AbstractDao<LoseOrder, String> {

    public static final String TABLENAME = "LOSE_ORDER";

    /**
     * Properties of entity LoseOrder.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position that readEntity and readKey add to the cursor
         * offset, and the fourth flags the primary key; only serviceOrderNum sets it to true.
         */
        public final static Property placementId = new Property(0, String.class, "placementId", false, "PLACEMENT_ID");
        public final static Property userId = new Property(1, String.class, "userId", false, "USER_ID");
        public final static Property userToken = new Property(2, String.class, "userToken", false, "USER_TOKEN");
        public final static Property purchaseData = new Property(3, String.class, "purchaseData", false, "PURCHASE_DATA");
        public final static Property vipType = new Property(4, int.class, "vipType", false, "VIP_TYPE");
        public final static Property transactionId = new Property(5, String.class, "transactionId", false, "TRANSACTION_ID");
        /**
         * The primary key is the entity's own string, so the caller must set it before an insert:
         * a null value leaves parameter 7 unbound, and the NOT NULL constraint then rejects the
         * row.
         */
        public final static Property serviceOrderNum = new Property(6, String.class, "serviceOrderNum", true, "SERVICE_ORDER_NUM");
        public final static Property orderData = new Property(7, String.class, "orderData", false, "ORDER_DATA");
        public final static Property orderStatus = new Property(8, int.class, "orderStatus", false, "ORDER_STATUS");
    }

    public LoseOrderDao(DaoConfig config, LoseOrderDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists; with
        // false, SQLite reports an error in that case.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only the two int columns and the key are NOT NULL; the other text columns accept NULL,
        // which matches the null checks in bindValues and readEntity.
        db.execSQL("CREATE TABLE " + constraint + "\"LOSE_ORDER\" (" +
                "\"PLACEMENT_ID\" TEXT," + // 0: placementId
                "\"USER_ID\" TEXT," + // 1: userId
                "\"USER_TOKEN\" TEXT," + // 2: userToken
                "\"PURCHASE_DATA\" TEXT," + // 3: purchaseData
                "\"VIP_TYPE\" INTEGER NOT NULL ," + // 4: vipType
                "\"TRANSACTION_ID\" TEXT," + // 5: transactionId
                "\"SERVICE_ORDER_NUM\" TEXT PRIMARY KEY NOT NULL ," + // 6: serviceOrderNum
                "\"ORDER_DATA\" TEXT," + // 7: orderData
                "\"ORDER_STATUS\" INTEGER NOT NULL );"); // 8: orderStatus
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes SQLite report an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOSE_ORDER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LoseOrder entity) {
        // Fields that are null are skipped below, so clearing first is what turns them into NULL
        // when the statement is reused; otherwise they would keep the previous entity's value.
        stmt.clearBindings();

        String placementId = entity.getPlacementId();
        if (placementId != null) {
            // Parameter indexes are 1-based, one above the property ordinal: placementId has
            // ordinal 0 and binds to index 1.
            stmt.bindString(1, placementId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }

        String userToken = entity.getUserToken();
        if (userToken != null) {
            stmt.bindString(3, userToken);
        }

        String purchaseData = entity.getPurchaseData();
        if (purchaseData != null) {
            stmt.bindString(4, purchaseData);
        }
        // vipType is a primitive int, so it is bound on every call, widened to long, and is never
        // left NULL.
        stmt.bindLong(5, entity.getVipType());

        String transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindString(6, transactionId);
        }

        String serviceOrderNum = entity.getServiceOrderNum();
        if (serviceOrderNum != null) {
            stmt.bindString(7, serviceOrderNum);
        }

        String orderData = entity.getOrderData();
        if (orderData != null) {
            stmt.bindString(8, orderData);
        }
        stmt.bindLong(9, entity.getOrderStatus());
    }

    /**
     * Does the same binding as the SQLiteStatement overload above, but through greenDAO's Database
     * statement wrapper; keep the two overloads in step whenever columns change.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, LoseOrder entity) {
        stmt.clearBindings();

        String placementId = entity.getPlacementId();
        if (placementId != null) {
            stmt.bindString(1, placementId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }

        String userToken = entity.getUserToken();
        if (userToken != null) {
            stmt.bindString(3, userToken);
        }

        String purchaseData = entity.getPurchaseData();
        if (purchaseData != null) {
            stmt.bindString(4, purchaseData);
        }
        stmt.bindLong(5, entity.getVipType());

        String transactionId = entity.getTransactionId();
        if (transactionId != null) {
            stmt.bindString(6, transactionId);
        }

        String serviceOrderNum = entity.getServiceOrderNum();
        if (serviceOrderNum != null) {
            stmt.bindString(7, serviceOrderNum);
        }

        String orderData = entity.getOrderData();
        if (orderData != null) {
            stmt.bindString(8, orderData);
        }
        stmt.bindLong(9, entity.getOrderStatus());
    }

    @Override
    public String getKey(LoseOrder entity) {
        // Returns null for a null entity rather than throwing; hasKey, by contrast, dereferences
        // its argument.
        if(entity != null) {
            return entity.getServiceOrderNum();
        } else {
            return null;
        }
    }

    @Override
    public LoseOrder readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its property ordinal, so with offset 0 the key comes
        // from index 6, and with offset 3 it comes from index 9. NULL text columns become null,
        // while the int columns are read with getInt.
        LoseOrder entity = new LoseOrder(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // placementId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userToken
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // purchaseData
                cursor.getInt(offset + 4), // vipType
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // transactionId
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // serviceOrderNum
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // orderData
                cursor.getInt(offset + 8) // orderStatus
        );
        return entity;
    }


    @Override
    public void readEntity(Cursor cursor, LoseOrder entity, int offset) {
        // Refills an existing object in place, using the same column mapping as the constructor
        // path, and overwrites every field, the key included.
        entity.setPlacementId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserToken(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPurchaseData(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setVipType(cursor.getInt(offset + 4));
        entity.setTransactionId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setServiceOrderNum(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOrderData(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setOrderStatus(cursor.getInt(offset + 8));
    }

    @Override
    public boolean hasKey(LoseOrder entity) {
        // An entity with no order number counts as having no key.
        return entity.getServiceOrderNum() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Marks entities of this table as updatable, so the base class allows update operations on
        // them.
        return true;
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column, ordinal 6, following the same offset rule as readEntity.
        return cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
    }

    @Override
    protected final String updateKeyAfterInsert(LoseOrder entity, long rowId) {
        // The SQLite rowId is ignored, because the key is the order number string the entity
        // already carried before the insert, so nothing is copied back.
        return entity.getServiceOrderNum();
    }
}
