// Stand-in for the ring vendor SDK's greenDAO DAO com.lm.sdk.greenDao.HistoryDataBeanDao: the
// HISTORY_DATA_BEAN table of the SDK's history database (records of com.lm.sdk.mode.HistoryDataBean),
// created over the real greenDAO 3.3.0 Database. Only createTable is called (by MyOpenHelper).
package com.lm.sdk.greenDao;

import org.greenrobot.greendao.database.Database;

public class HistoryDataBeanDao {
    public static final String TABLENAME = "HISTORY_DATA_BEAN";

    /** Record columns, shared with HISTORY_DATA_ERROR_BEAN; the later-added ones are nullable. */
    static final String COLUMNS = "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + "\"TIME\" INTEGER NOT NULL ,\"HEART_RATE\" INTEGER NOT NULL ,\"HRV\" INTEGER NOT NULL ,"
            + "\"STRESS_INDEX\" INTEGER NOT NULL ,\"BLOOD_OXYGEN\" INTEGER NOT NULL ,"
            + "\"STEP_COUNT\" INTEGER NOT NULL ,\"SLEEP_TYPE\" INTEGER NOT NULL ,"
            + "\"MEASURE_TYPE\" INTEGER,\"STEPS_PER_UNIT_TIME\" INTEGER,\"ACCUMULATION_FLAG\" INTEGER,"
            + "\"BATTERY_LEVEL\" INTEGER,\"BATTERY_VOLTAGE\" INTEGER,\"NOT_WORN_REASON\" INTEGER,"
            + "\"RECORD_CALIBRATION_FLAG\" INTEGER,\"AMBIENT_LIGHT_INTENSITY_FACTOR\" INTEGER,"
            + "\"STEP_RATE\" INTEGER,\"BREATHING_RATE\" INTEGER,\"ACTIVITY_STATUS\" INTEGER,"
            + "\"STEP_RATE_MAX\" INTEGER,\"STEP_RATE_MIN\" INTEGER,\"BREATHING_RATE_CONFIDENCE\" INTEGER,"
            + "\"TOTAL_CALORIES\" INTEGER,\"BASAL_METABOLIC_CALORIES\" INTEGER,\"EXERCISE_CALORIES\" INTEGER,"
            + "\"TEMPERATURE_DATA\" TEXT";

    public static void createTable(Database db, boolean ifNotExists) {
        createTable(db, ifNotExists, TABLENAME);
    }

    static void createTable(Database db, boolean ifNotExists, String table) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + table + "\" (" + COLUMNS + ");");
    }
}
