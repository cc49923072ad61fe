/*
 * Room database holding daily health data and single measurement records, with converters that
 * store map fields as column values. getDatabase hands out one shared instance per process and
 * builds it on first use with the schema migrations below.
 */
package com.bellavia.ring.data.local

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.bellavia.ring.data.local.converter.MapStringFloatConverter
import com.bellavia.ring.data.local.converter.OrganDiagnosesConverter

// Room 数据库
@Database(entities = [DailyHealthDataEntity::class, MeasurementRecordEntity::class], version = 4, exportSchema = false)
@androidx.room.TypeConverters(MapStringFloatConverter::class, OrganDiagnosesConverter::class)
abstract class RingHealthDatabase : RoomDatabase() {
    abstract fun dailyHealthDataDao(): DailyHealthDataDao
    abstract fun measurementRecordDao(): MeasurementRecordDao

    companion object {
        /**
         * Volatile makes an instance written by one thread visible to threads that read it outside
         * the lock.
         */
        @Volatile
        private var INSTANCE: RingHealthDatabase? = null

        /** v2→v3：为 daily_health_data 增加 uploadedAt，保留已有数据 */
        private val MIGRATION_2_3 = object : androidx.room.migration.Migration(2, 3) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // The new column is nullable with no default, so every existing row gets a null
                // uploadedAt.
                db.execSQL("ALTER TABLE daily_health_data ADD COLUMN uploadedAt INTEGER")
            }
        }

        /** v3→v4：新建 measurement_records 表 */
        private val MIGRATION_3_4 = object : androidx.room.migration.Migration(3, 4) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // Column types and NOT NULL flags have to match what Room derives from
                // MeasurementRecordEntity, or Room's schema check after migration fails; map
                // fields are stored as TEXT.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `measurement_records` (
                    `id` INTEGER NOT NULL,
                    `timestamp` INTEGER NOT NULL,
                    `heartRate` INTEGER NOT NULL,
                    `hrv` INTEGER NOT NULL,
                    `stressIndex` INTEGER NOT NULL,
                    `temperature` INTEGER NOT NULL,
                    `healthScore` REAL NOT NULL,
                    `healthLevel` TEXT NOT NULL,
                    `diagnosisType` TEXT NOT NULL,
                    `organDiagnoses` TEXT NOT NULL,
                    `organScores` TEXT NOT NULL,
                    `pulseFeatureScores` TEXT NOT NULL,
                    `uploadedAt` INTEGER,
                    PRIMARY KEY(`id`))
                """.trimIndent())
            }
        }

        fun getDatabase(context: Context): RingHealthDatabase {
            // Fast path: once INSTANCE is set, no lock is taken.
            return INSTANCE ?: synchronized(this) {
                // Checked again inside the lock so a thread that waited does not build a second
                // instance.
                INSTANCE?.let { return it }
                Log.d("RingHealthDatabase", "creating Room DB instance")
                // A version 2 database upgrades by running 2→3 and then 3→4; a path with no
                // registered migration, such as from version 1, drops and recreates the tables, so
                // their data is lost.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    RingHealthDatabase::class.java,
                    "ring_health_database"
                )
                    .addMigrations(MIGRATION_2_3, MIGRATION_3_4)
                    .fallbackToDestructiveMigration()
                    .build()
                // Assigned before the lock is released, so later callers return this instance.
                INSTANCE = instance
                Log.d("RingHealthDatabase", "✅ Room DB instance created")
                instance
            }
        }
    }
}
