// Stand-in for the ring vendor SDK's greenDAO DAO com.lm.sdk.greenDao.HistoryDataErrorBeanDao: the
// HISTORY_DATA_ERROR_BEAN table (history records the SDK flagged as erroneous, same columns as
// HISTORY_DATA_BEAN). Only createTable is called (by MyOpenHelper).
package com.lm.sdk.greenDao;

import org.greenrobot.greendao.database.Database;

public class HistoryDataErrorBeanDao {
    public static final String TABLENAME = "HISTORY_DATA_ERROR_BEAN";

    public static void createTable(Database db, boolean ifNotExists) {
        HistoryDataBeanDao.createTable(db, ifNotExists, TABLENAME);
    }
}
