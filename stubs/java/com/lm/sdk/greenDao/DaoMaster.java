// Stand-in for the ring vendor SDK's greenDAO DaoMaster com.lm.sdk.greenDao.DaoMaster: the history
// database schema version and the OpenHelper that MyOpenHelper extends, over the real greenDAO 3.3.0.
package com.lm.sdk.greenDao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

public class DaoMaster {
    /** Version 2 added the nullable columns MyOpenHelper upgrades version-1 tables with. */
    public static final int SCHEMA_VERSION = 2;

    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            HistoryDataBeanDao.createTable(db, false);
            HistoryDataErrorBeanDao.createTable(db, false);
        }
    }
}
