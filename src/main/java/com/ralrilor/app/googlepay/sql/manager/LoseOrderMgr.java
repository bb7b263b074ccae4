/*
 * Gives static access to a greenDAO table of unfinished orders, which is opened lazily on first
 * use and kept for the life of the process. Every method is synchronized on the class, so calls
 * from different threads run one at a time through the one cached dao. Writes use insertOrReplace,
 * so inserting an order number that already exists overwrites that row, and insertOrder and
 * updateOrder behave the same.
 */
package com.ralrilor.app.googlepay.sql.manager;

import com.ralrilor.app.googlepay.sql.GreenDaoOpenHelper;
import com.ralrilor.app.googlepay.sql.dao.LoseOrder;
import com.ralrilor.app.googlepay.sql.dao.LoseOrderDao;
import com.ralrilor.app.googlepay.sql.dao.LoseOrderDaoMaster;

import java.util.List;

/**
 * The local store of orders not yet finished (table LOSE_ORDER in "pay_lose_order.db"), keyed by
 * the server's order number.
 */
public class LoseOrderMgr {
    private static final String DB_NAME = "pay_lose_order.db";
    /**
     * Created once by getDao and null only before the first call.
     */
    private static LoseOrderDao dao;

    private static synchronized LoseOrderDao getDao() {
        if (dao == null) {
            // The first call to any method opens the database file on the calling thread.
            GreenDaoOpenHelper helper = new GreenDaoOpenHelper(DB_NAME, null);
            dao = new LoseOrderDaoMaster(helper.getWritableDb()).newSession().getLoseOrderDao();
        }
        return dao;
    }

    public static synchronized void insertOrder(LoseOrder order) {
        getDao().insertOrReplace(order);
    }

    /** Writes the row of the order's number, adding it when missing. */
    public static synchronized void updateOrder(LoseOrder order) {
        getDao().insertOrReplace(order);
    }

    public static synchronized void deleteOrder(LoseOrder order) {
        // A null order, or one without an order number, is ignored because the number is the row
        // key.
        if (order != null && order.getServiceOrderNum() != null) {
            getDao().deleteByKey(order.getServiceOrderNum());
        }
    }

    /**
     * A stored order of the placement: its pending one (status 1) if any, else the first; null when
     * there is none.
     */
    public static synchronized LoseOrder queryData(String placementId) {
        // Example: rows with status 0, 1 and 2 give the status-1 row. Rows with status 0 and 2
        // give whichever comes first as the query returns them, since no sort is applied.
        List<LoseOrder> rows = getDao().queryBuilder()
                .where(LoseOrderDao.Properties.placementId.eq(placementId)).list();
        for (LoseOrder row : rows) {
            if (row.getOrderStatus() == 1) {
                return row;
            }
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static synchronized List<LoseOrder> queryAllData() {
        // Returns every row of every placement, in no order set here.
        return getDao().loadAll();
    }
}
