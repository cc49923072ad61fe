package com.bellavia.ring.greendao

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.lm.sdk.greenDao.MyOpenHelper
import org.greenrobot.greendao.database.Database
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyOpenHelperTest {
    /**
     * The version-1 columns: every data column NOT NULL, none of the columns the upgrade adds.
     */
    private val v1Columns = "_id INTEGER PRIMARY KEY AUTOINCREMENT, TIME INTEGER NOT NULL, HEART_RATE INTEGER NOT NULL, " +
        "HRV INTEGER NOT NULL, STRESS_INDEX INTEGER NOT NULL, BLOOD_OXYGEN INTEGER NOT NULL, " +
        "STEP_COUNT INTEGER NOT NULL, SLEEP_TYPE INTEGER NOT NULL"

    /** Writes a version-1 database with [table] (v1 columns + [extra]) holding one row, then opens it with MyOpenHelper. */
    private fun upgrade(table: String, extra: String = ""): Database {
        val context = RuntimeEnvironment.getApplication()
        // The file sits where the helper opens lm_sdk.db; mkdirs because the databases directory
        // may not exist yet.
        val file = context.getDatabasePath("lm_sdk.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE $table ($v1Columns$extra)")
            db.execSQL(
                "INSERT INTO $table (TIME, HEART_RATE, HRV, STRESS_INDEX, BLOOD_OXYGEN, STEP_COUNT, SLEEP_TYPE) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?)",
                arrayOf(1_765_000_000L, 72, 45, 30, 98, 1200, 0),
            )
            // Stamps user_version 1, so opening with the helper's newer version runs its upgrade
            // path.
            db.version = 1
        }
        // Asking for writableDb opens the file and triggers the upgrade.
        return MyOpenHelper(context, "lm_sdk.db").writableDb
    }

    private fun notNullByColumn(db: Database, table: String): Map<String, Int> =
        db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(1) to c.getInt(3) else null }.toMap()
        }

    private fun assertUpgraded(db: Database, table: String) {
        val columns = notNullByColumn(db, table)
        for (name in listOf("MEASURE_TYPE", "BATTERY_LEVEL", "EXERCISE_CALORIES", "TEMPERATURE_DATA")) {
            // 0 means nullable; a missing column yields null and fails as well.
            assertEquals(name, 0, columns[name])
        }
        // The one inserted row survives with HEART_RATE 72, and BATTERY_LEVEL can be selected.
        db.rawQuery("SELECT HEART_RATE, BATTERY_LEVEL FROM $table", null).use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals(72, c.getInt(0))
        }
    }

    @Test
    fun upgradeAddsNullableColumnsAndKeepsRows() {
        val db = upgrade("HISTORY_DATA_BEAN")
        assertUpgraded(db, "HISTORY_DATA_BEAN")
        // The missing error table is created with the full schema.
        assertTrue(notNullByColumn(db, "HISTORY_DATA_ERROR_BEAN").containsKey("TEMPERATURE_DATA"))
    }

    @Test
    fun newColumnAddedAsNotNullIsRebuiltNullableKeepingRows() {
        // Here the v1 table already has BATTERY_LEVEL NOT NULL DEFAULT 0; after upgrade it must be
        // nullable with the row kept.
        val db = upgrade("HISTORY_DATA_ERROR_BEAN", ", BATTERY_LEVEL INTEGER NOT NULL DEFAULT 0")
        assertUpgraded(db, "HISTORY_DATA_ERROR_BEAN")
    }
}
