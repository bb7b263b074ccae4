/*
 * Gives one unit of work its own LoseOrderDao, built from a private copy of the master's config so
 * that its identity cache is not shared with other sessions.
 */
package com.ralrilor.app.googlepay.sql.dao;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class LoseOrderDaoSession extends AbstractDaoSession {

    private final LoseOrderDao loseOrderDao;

    private final DaoConfig loseOrderDaoConfig;


    public LoseOrderDaoSession(Database db, IdentityScopeType identityScopeType,
                               Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope separate; if the master never registered
        // LoseOrderDao, get returns null and this line throws.
        loseOrderDaoConfig = daoConfigMap.get(LoseOrderDao.class).clone();
        loseOrderDaoConfig.initIdentityScope(identityScopeType);

        loseOrderDao = new LoseOrderDao(loseOrderDaoConfig, this);

        registerDao(LoseOrder.class, loseOrderDao);

    }

    public void clear() {
        // Drops the cached entities, so later loads read fresh rows from the database.
        loseOrderDaoConfig.clearIdentityScope();
    }

    public LoseOrderDao getLoseOrderDao() {
        return loseOrderDao;
    }

}
