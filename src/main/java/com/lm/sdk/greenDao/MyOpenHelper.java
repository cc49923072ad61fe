/*
 * Upgrades the two history tables of a greenDAO-managed SQLite database in place when the schema
 * version changes. onUpgrade first logs each table's columns. Only when the version rises does it
 * create a missing table or add absent columns from the two fixed lists as nullable INTEGER or
 * TEXT columns. Then, whatever the versions, it rebuilds any table in which a listed column
 * carries NOT NULL: rows are copied to a timestamped backup table, the table is recreated through
 * its DAO, and matching columns are copied back. The rebuildFailed flag is reset at the start of
 * each upgrade, set by a failed constraint check or rebuild, and turned into an exception once all
 * steps have run.
 */
package com.lm.sdk.greenDao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.greendao.database.Database;

/**
 * Supplies the upgrade logic for the generated DaoMaster helper; creating a fresh database is left
 * to the inherited onCreate.
 */
public class MyOpenHelper extends DaoMaster.OpenHelper {
    
    private static final String TAG = "DatabaseUpgrade";

    // Set when a table rebuild fails during the current upgrade
    private boolean rebuildFailed;
    
    // 新增的Integer类型字段列表
    private static final List<String> NEW_INTEGER_COLUMNS = Arrays.asList(
        "MEASURE_TYPE",
        "STEPS_PER_UNIT_TIME",
        "ACCUMULATION_FLAG", 
        "BATTERY_LEVEL",
        "BATTERY_VOLTAGE",
        "NOT_WORN_REASON",
        "RECORD_CALIBRATION_FLAG",
        "AMBIENT_LIGHT_INTENSITY_FACTOR",
        "STEP_RATE",
        "BREATHING_RATE",
        "ACTIVITY_STATUS",
        "STEP_RATE_MAX",
        "STEP_RATE_MIN",
        "BREATHING_RATE_CONFIDENCE",
        "TOTAL_CALORIES",
        "BASAL_METABOLIC_CALORIES",
        "EXERCISE_CALORIES"
    );
    
    // 新增的String类型字段列表
    private static final List<String> NEW_TEXT_COLUMNS = Arrays.asList(
        "TEMPERATURE_DATA"
    );

    /**
     * Both constructors only forward to the generated helper; all upgrade state lives in
     * rebuildFailed, which each onUpgrade call resets.
     */
    public MyOpenHelper(Context context, String name) {
        super(context, name);
    }

    public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    /**
     * An exception leaving this method makes the surrounding SQLiteOpenHelper upgrade fail, so the
     * stored schema version is not advanced.
     */
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading schema from version " + oldVersion + " to " + newVersion);
        // Reset on every call so that a failure recorded by an earlier upgrade on this helper
        // instance cannot abort this one.
        rebuildFailed = false;
        // 调试：检查表结构
        debugTableStructure(db, "HISTORY_DATA_BEAN");
        debugTableStructure(db, "HISTORY_DATA_ERROR_BEAN");
        
        // 安全的数据库升级
        safeUpgrade(db, oldVersion, newVersion);
        
        // 修复所有可能的NOT NULL约束
        fixAllNotNullConstraints(db);
        // The NOT NULL pass only sets the flag on failure instead of throwing, so both tables have
        // been examined before the upgrade is aborted here.
        if (rebuildFailed) {
            throw new RuntimeException("Database upgrade failed: table rebuild failed");
        }
    }
    
    /**
     * 安全的数据库升级方法
     */
    private void safeUpgrade(Database db, int oldVersion, int newVersion) {
        // Wraps any failure escaping the per-table steps into a RuntimeException, which aborts
        // onUpgrade before the NOT NULL pass. Equal or lower versions skip the column work
        // entirely; for example, 5 to 5 does nothing in this method.
        try {
            // 仅在版本升高时升级
            if (oldVersion < newVersion) {
                upgradeDataBase(db, oldVersion);
            }
            
            Log.i(TAG, "Database upgrade completed successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "Database upgrade failed", e);
            // 升级失败时抛出异常
            throw new RuntimeException("Database upgrade failed", e);
        }
    }
    
    /**
     * 统一的数据库升级方法
     */
    private void upgradeDataBase(Database db, int oldVersion) {
        // 升级HISTORY_DATA_BEAN表
        upgradeHistoryDataBeanTable(db, oldVersion);
        
        // 升级HISTORY_DATA_ERROR_BEAN表
        upgradeHistoryDataErrorBeanTable(db, oldVersion);
    }
    
    /**
     * 升级HISTORY_DATA_BEAN表
     */
    private void upgradeHistoryDataBeanTable(Database db, int oldVersion) {
        // A missing table is created from the current DAO schema and the column and constraint
        // steps are skipped for it. The false argument asks greenDAO to create the table without
        // IF NOT EXISTS.
        try {
            if (!isTableExists(db, "HISTORY_DATA_BEAN")) {
                Log.w(TAG, "HISTORY_DATA_BEAN table does not exist, creating new table");
                HistoryDataBeanDao.createTable(db, false);
                return;
            }
            
            // 方案1: 尝试使用ALTER TABLE
            addNewColumns(db, "HISTORY_DATA_BEAN");
            // 修复NOT NULL约束问题
            fixNotNullConstraints(db, "HISTORY_DATA_BEAN");
            Log.i(TAG, "HISTORY_DATA_BEAN table upgrade completed");
            
        } catch (Exception e) {
            // Only the existence check and the column additions can reach this handler, because
            // fixNotNullConstraints catches its own errors and records them in rebuildFailed. The
            // exception is logged and not rethrown, so safeUpgrade moves on to the next table.
            Log.e(TAG, "Failed to upgrade HISTORY_DATA_BEAN table with ALTER TABLE", e);
            
            // 方案2: 如果ALTER TABLE失败，调用备用迁移方法
            migrateHistoryDataBeanTable(db, oldVersion);
        }
    }
    
    /**
     * 升级HISTORY_DATA_ERROR_BEAN表
     */
    private void upgradeHistoryDataErrorBeanTable(Database db, int oldVersion) {
        // Same sequence as the HISTORY_DATA_BEAN upgrade and run after it; a failure on that table
        // does not stop this one, since its handler does not rethrow.
        try {
            if (!isTableExists(db, "HISTORY_DATA_ERROR_BEAN")) {
                Log.w(TAG, "HISTORY_DATA_ERROR_BEAN table does not exist, creating new table");
                HistoryDataErrorBeanDao.createTable(db, false);
                return;
            }
            
            // 方案1: 尝试使用ALTER TABLE
            addNewColumns(db, "HISTORY_DATA_ERROR_BEAN");
            // 修复NOT NULL约束问题
            fixNotNullConstraints(db, "HISTORY_DATA_ERROR_BEAN");
            Log.i(TAG, "HISTORY_DATA_ERROR_BEAN table upgrade completed");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to upgrade HISTORY_DATA_ERROR_BEAN table with ALTER TABLE", e);
            
            // 方案2: 如果ALTER TABLE失败，调用备用迁移方法
            migrateHistoryDataErrorBeanTable(db, oldVersion);
        }
    }
    
    /**
     * 使用ALTER TABLE添加新字段
     */
    private void addNewColumns(Database db, String tableName) {
        // 添加新的Integer字段
        for (String columnName : NEW_INTEGER_COLUMNS) {
            addColumnIfNotExists(db, tableName, columnName, "INTEGER");
        }
        
        // 添加新的Text字段
        for (String columnName : NEW_TEXT_COLUMNS) {
            // TEXT columns are handled after the INTEGER ones, so newly added ones are appended
            // after them in the table.
            addColumnIfNotExists(db, tableName, columnName, "TEXT");
        }
    }
    
    /**
     * 修复所有表的NOT NULL约束问题
     */
    private void fixAllNotNullConstraints(Database db) {
        // Runs whenever onUpgrade runs, including when the version is unchanged, so a table that
        // was already checked inside the version-gated upgrade is checked again.
        fixNotNullConstraints(db, "HISTORY_DATA_BEAN");
        fixNotNullConstraints(db, "HISTORY_DATA_ERROR_BEAN");
    }
    
    /**
     * 修复指定表的NOT NULL约束问题
     */
    private void fixNotNullConstraints(Database db, String tableName) {
        // One listed column marked NOT NULL is enough to rebuild the whole table. Columns outside
        // the two lists are ignored, and a listed column absent from the table counts as fine.
        // Example: if only BATTERY_LEVEL has notnull=1, the first loop stops there and the table
        // is rebuilt once.
        try {
            // 检查表结构中是否有NOT NULL约束的新字段
            Map<String, Boolean> columnInfo = getColumnNotNullInfo(db, tableName);
            boolean needsRebuild = false;
            
            // 检查所有新字段是否有NOT NULL约束
            for (String columnName : NEW_INTEGER_COLUMNS) {
                // containsKey guards the unboxing of get, which would throw on a missing key; this
                // lookup is case-sensitive, unlike isColumnExists.
                if (columnInfo.containsKey(columnName) && columnInfo.get(columnName)) {
                    Log.w(TAG, "Table " + tableName + ": Column " + columnName + " has unwanted NOT NULL constraint");
                    needsRebuild = true;
                    break;
                }
            }
            
            // This loop runs even when the first one already chose a rebuild; it then only adds a
            // log line.
            for (String columnName : NEW_TEXT_COLUMNS) {
                if (columnInfo.containsKey(columnName) && columnInfo.get(columnName)) {
                    Log.w(TAG, "Table " + tableName + ": Column " + columnName + " has unwanted NOT NULL constraint");
                    needsRebuild = true;
                    break;
                }
            }
            
            // 如果发现有NOT NULL约束的新字段，重建表
            if (needsRebuild) {
                rebuildTableWithoutNotNull(db, tableName);
            }
            
        } catch (Exception e) {
            // Errors are logged and recorded. A failed rebuild also marks the enclosing upgrade
            // transaction as failed, so onUpgrade then fails the upgrade.
            Log.e(TAG, "Error fixing NOT NULL constraints for table " + tableName, e);
            // Because the exception is swallowed here, the per-table upgrade handler that calls
            // this method never sees it.
            rebuildFailed = true;
        }
    }
    
    /**
     * 获取表中每个字段的NOT NULL约束信息
     */
    private Map<String, Boolean> getColumnNotNullInfo(Database db, String tableName) {
        Map<String, Boolean> columnInfo = new HashMap<>();
        Cursor cursor = null;
        
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String columnName = cursor.getString(cursor.getColumnIndex("name"));
                    boolean notNull = cursor.getInt(cursor.getColumnIndex("notnull")) == 1;
                    columnInfo.put(columnName, notNull);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting column info", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return columnInfo;
    }
    
    /**
     * 重建表以移除NOT NULL约束
     */
    private void rebuildTableWithoutNotNull(Database db, String tableName) {
        // Runs every step inside one transaction: back up all rows, drop the original, recreate
        // it, copy the rows back, and drop the backup. Any exception is logged and rethrown, and
        // the finally block then ends the transaction without it being marked successful, so its
        // changes are not committed.
        Log.w(TAG, "Rebuilding table " + tableName + " to remove NOT NULL constraints");
        
        try {
            db.beginTransaction();
            
            // 1. 创建备份表
            String backupTableName = tableName + "_BACKUP_" + System.currentTimeMillis();
            // SQLite's CREATE TABLE AS SELECT copies column names and data but no constraints, so
            // the backup itself carries no NOT NULL.
            db.execSQL("CREATE TABLE " + backupTableName + " AS SELECT * FROM " + tableName);
            
            // 2. 获取备份表的所有列名
            List<String> columns = getTableColumns(db, backupTableName);
            
            // 3. 删除原表
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            
            // 4. 重新创建表（使用正确的表结构）
            if (tableName.equals("HISTORY_DATA_BEAN")) {
                // Only these two names have a DAO schema to recreate from, and they are the only
                // names passed in by the callers.
                HistoryDataBeanDao.createTable(db, false);
            } else if (tableName.equals("HISTORY_DATA_ERROR_BEAN")) {
                HistoryDataErrorBeanDao.createTable(db, false);
            }
            
            // 5. 恢复数据
            List<String> newColumns = getTableColumns(db, tableName);
            // The copy is skipped when either column list is empty. Otherwise the INSERT names
            // every column of the recreated table.
            if (!columns.isEmpty() && !newColumns.isEmpty()) {
                StringBuilder insertSql = new StringBuilder();
                insertSql.append("INSERT INTO ").append(tableName).append(" (");
                
                StringBuilder selectSql = new StringBuilder();
                selectSql.append("SELECT ");
                
                // Columns are matched by exact name against the backup's list, and any new column
                // missing there is filled with NULL. Example: new columns A, B, STEP_RATE with
                // backup columns A, B give INSERT INTO T (A, B, STEP_RATE) SELECT A, B, NULL FROM
                // backup. Backup columns that are missing from the new table are not copied.
                for (int i = 0; i < newColumns.size(); i++) {
                    String column = newColumns.get(i);
                    if (i > 0) {
                        insertSql.append(", ");
                        selectSql.append(", ");
                    }
                    insertSql.append(column);
                    
                    // 如果原表中存在该列，则直接选择；否则插入NULL值
                    if (columns.contains(column)) {
                        selectSql.append(column);
                    } else {
                        selectSql.append("NULL");
                    }
                }
                
                insertSql.append(") ");
                selectSql.append(" FROM ").append(backupTableName);
                
                db.execSQL(insertSql.toString() + selectSql.toString());
            }
            
            // 6. 删除备份表
            db.execSQL("DROP TABLE IF EXISTS " + backupTableName);
            
            // Marked successful only after the backup is dropped, so a failure at any earlier step
            // leaves the transaction unsuccessful.
            db.setTransactionSuccessful();
            Log.i(TAG, "Table " + tableName + " rebuilt successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to rebuild table " + tableName, e);
            throw e;
        } finally {
            // Always ends the transaction, balancing beginTransaction whether the steps succeeded
            // or threw.
            db.endTransaction();
        }
    }
    
    /**
     * 调试表结构，打印所有字段信息
     */
    private void debugTableStructure(Database db, String tableName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            
            Log.i(TAG, "=== Table Structure: " + tableName + " ===");
            while (cursor.moveToNext()) {
                int cid = cursor.getInt(cursor.getColumnIndex("cid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                int notnull = cursor.getInt(cursor.getColumnIndex("notnull"));
                String dflt_value = cursor.getString(cursor.getColumnIndex("dflt_value"));
                int pk = cursor.getInt(cursor.getColumnIndex("pk"));
                
                Log.i(TAG, String.format("CID: %d, Name: %s, Type: %s, NotNull: %d, Default: %s, PK: %d", 
                     cid, name, type, notnull, dflt_value, pk));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error debugging table structure", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * 检查表是否存在
     */
    private boolean isTableExists(Database db, String tableName) {
        // Looks the name up in sqlite_master with a bound parameter. An exception from this query
        // is not caught here and reaches the calling upgrade method's handler.
        Cursor cursor = db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type='table' AND name=?", 
            new String[]{tableName}
        );
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }
    
    /**
     * 添加新列（如果不存在）
     * 新字段均为nullable（允许NULL值）
     */
    private void addColumnIfNotExists(Database db, String tableName, String columnName, String columnType) {
        // Columns are added with no constraint and no default, so rows already in the table read
        // NULL for them.
        if (!isColumnExists(db, tableName, columnName)) {
            // 确保新字段是nullable的，不使用NOT NULL约束
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType);
            Log.i(TAG, "Added nullable column " + columnName + " to " + tableName);
        } else {
            Log.i(TAG, "Column " + columnName + " already exists in " + tableName);
        }
    }
    
    /**
     * 检查列是否存在
     */
    private boolean isColumnExists(Database db, String tableName, String columnName) {
        // Compares names ignoring case, so MEASURE_TYPE matches measure_type. A query error is
        // logged and reported as absent, in which case addColumnIfNotExists attempts the ALTER
        // TABLE.
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    String existingColumnName = cursor.getString(nameIndex);
                    if (columnName.equalsIgnoreCase(existingColumnName)) {
                        // Returning from inside the loop still runs the finally block, so the
                        // cursor is closed.
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error checking column existence: " + columnName, e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * 获取表的所有列名
     */
    private List<String> getTableColumns(Database db, String tableName) {
        // Returns the names in the table's column order; an empty result gives an empty list.
        // There is no catch, so a query failure propagates into rebuildTableWithoutNotNull and
        // ends the rebuild without committing it.
        List<String> columns = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String columnName = cursor.getString(cursor.getColumnIndex("name"));
                    columns.add(columnName);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columns;
    }
    
    /**
     * 备用迁移方法（空实现）
     */
    private void migrateHistoryDataBeanTable(Database db, int oldVersion) {
    }
    
    /**
     * 备用迁移方法（空实现）
     */
    private void migrateHistoryDataErrorBeanTable(Database db, int oldVersion) {
    }
}
