/*
 * Wraps an SQLite file, perfs.db, that holds three tables: Perf for metric samples, alarmPerf with
 * the same columns, and perfReport for per-run battery summaries. The helper builds all three in
 * onCreate, and at version 4 it brings older files up to date by creating or altering perfReport.
 * insert and insertperfReport turn a PerfMetrics or BatteryStats object into one row, while
 * GetObjectsList, update and delete run SQL or table names passed in by the caller. Each data
 * method gets the database from the helper and closes it before it returns normally, so no
 * connection is held between calls.
 */
package com.alibaba.easytest.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.easytest.device.BatteryStats;
import com.alibaba.easytest.device.PerfMetrics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 数据结构
 */

public class PerfDatabase extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares DB_VERSION with the version stored in the file, and a stored
     * version below 4 makes it call onUpgrade.
     */
    private static String DB_NAME = "perfs.db";//数据库名
    private static int DB_VERSION = 4;//数据库版本
    /**
     * Static, so a value set through the second constructor is shared by every instance and stays
     * readable through getCreateSQL.
     */
    private static String createSql;
    /**
     * These three hold the last CREATE statement built; onCreate and creatTablePerfReport assign
     * them again each time they run.
     */
    private static String createPerfTableSql;
    private static String createPerfReportSql;
    private static String createAlarmPerfTableSql;

    //Perf
    private static String PERF_TABLE = "Perf";
    /**
     * Every Perf column except _id is declared TEXT, so numeric metrics are stored and read back
     * as strings.
     */
    private static String ID_COLUMN = "_id";
    private static String PACKAGE_NAME_COLUMN = "packageName";
    private static String SUM_MEM = "sumMem";
    private static String PROCESS_MEM = "processMem";
    private static String SUM_CPU = "sumCpu";
    private static String PROCESS_CPU = "processCpu";
    private static String SUM_TRAFFIC_SEND = "sumTrafficSend";
    private static String SUM_TRAFFIC_RECEIVE = "sumTrafficReceive";
    private static String PROCESS_TRAFFIC_SEND = "processTrafficSend";
    private static String PROCESS_TRAFFIC_RECEIVE = "processTrafficReceive";
    private static String SUM_POWER = "sumPower";
    private static String PERF_TIME = "perfTime";
    private static String SD_CARD_MEMORY = "sdCardMemory";
    /**
     * insert never fills data1 to data4, so these columns stay NULL in the rows it writes.
     */
    private static String DATA1_COLUMN = "data1";
    private static String DATA2_COLUMN = "data2";
    private static String DATA3_COLUMN = "data3";
    private static String DATA4_COLUMN = "data4";

    //AlarmPerf
    private static String ALARM_PERF_TABLE = "alarmPerf";
    /**
     * The alarmPerf column names match the Perf names one for one, so both tables have the same
     * schema.
     */
    private static String ALARM_ID_COLUMN = "_id";
    private static String ALARM_PACKAGE_NAME_COLUMN = "packageName";
    private static String ALARM_SUM_MEM = "sumMem";
    private static String ALARM_PROCESS_MEM = "processMem";
    private static String ALARM_SUM_CPU = "sumCpu";
    private static String ALARM_PROCESS_CPU = "processCpu";
    private static String ALARM_SUM_TRAFFIC_SEND = "sumTrafficSend";
    private static String ALARM_SUM_TRAFFIC_RECEIVE = "sumTrafficReceive";
    private static String ALARM_PROCESS_TRAFFIC_SEND = "processTrafficSend";
    private static String ALARM_PROCESS_TRAFFIC_RECEIVE = "processTrafficReceive";
    private static String ALARM_SUM_POWER = "sumPower";
    private static String ALARM_PERF_TIME = "perfTime";
    private static String ALARM_SD_CARD_MEMORY = "sdCardMemory";
    private static String ALARM_DATA1_COLUMN = "data1";
    private static String ALARM_DATA2_COLUMN = "data2";
    private static String ALARM_DATA3_COLUMN = "data3";
    private static String ALARM_DATA4_COLUMN = "data4";


    //perfReport
    private static String PERF_REPORT_TABLE = "perfReport";
    /**
     * perfReport columns; the two wake-lock columns are the ones alterTablePerfReport adds to a
     * version-3 file.
     */
    private static String REPORT_ID_COLUMN = "_id";
    private static String REPORT_DURATION = "duration";
    private static String REPORT_TOTAL_BATTERY_USE = "totalBatteryUse";
    private static String REPORT_PRO_BATTERY_USE = "proBatteryUse";
    private static String REPORT_PRO_MAX_CPU = "proMaxCPU";
    private static String REPORT_PRO_AVG_CPU = "proAvgCPU";
    private static String REPORT_PRO_MAX_MONEY = "proMaxMonery";
    private static String REPORT_PRO_AVG_MONEY = "proAvgMonery";
    private static String REPORT_PRO_SEND = "proSend";
    private static String REPORT_PRO_RECEIVE = "proReceive";
    private static String REPORT_PRO_WAKE_LOCK_TOTAL_COUNT = "proWakeLockTotalCount";
    private static String REPORT_PRO_WAKE_LOCK_TOTAL_TIME = "proWakeLockTotalTime";
    private static String REPORT_TESTER = "tester";


    /**
     * The helper opens the file lazily, so onCreate or onUpgrade runs on the first
     * getWritableDatabase or getReadableDatabase call, not here.
     */
    public PerfDatabase(Context context) {

        super(context, DB_NAME, null, DB_VERSION);

    }

    /**
     * Builds the same helper and also stores createSql in the shared static field.
     */
    public PerfDatabase(Context context, String createSql) {

        super(context, DB_NAME, null, DB_VERSION);
        setCreateSQL(createSql);

    }

    public static String getCreateSQL() {
        return createSql;
    }

    public static void setCreateSQL(String sql) {
        createSql = sql;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeated run over an existing file leave that table and its rows
        // as they are.
        createPerfTableSql = "CREATE TABLE IF NOT EXISTS " + PERF_TABLE +
                " (" + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PACKAGE_NAME_COLUMN + " TEXT,"
                + SUM_MEM + " TEXT,"
                + PROCESS_MEM + " TEXT,"
                + SUM_CPU + " TEXT,"
                + PROCESS_CPU + " TEXT,"
                + SUM_TRAFFIC_SEND + " TEXT,"
                + SUM_TRAFFIC_RECEIVE + " TEXT,"
                + PROCESS_TRAFFIC_SEND + " TEXT,"
                + PROCESS_TRAFFIC_RECEIVE + " TEXT,"
                + SUM_POWER + " TEXT,"
                + PERF_TIME + " TEXT,"
                + SD_CARD_MEMORY + " TEXT,"
                + DATA1_COLUMN + " TEXT," +
                DATA2_COLUMN + " TEXT," +
                DATA3_COLUMN + " TEXT," +
                DATA4_COLUMN + " TEXT" + " )";
        db.execSQL(createPerfTableSql);


        createAlarmPerfTableSql = "CREATE TABLE IF NOT EXISTS " + ALARM_PERF_TABLE +
                " (" + ALARM_ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ALARM_PACKAGE_NAME_COLUMN + " TEXT,"
                + ALARM_SUM_MEM + " TEXT,"
                + ALARM_PROCESS_MEM + " TEXT,"
                + ALARM_SUM_CPU + " TEXT,"
                + ALARM_PROCESS_CPU + " TEXT,"
                + ALARM_SUM_TRAFFIC_SEND + " TEXT,"
                + ALARM_SUM_TRAFFIC_RECEIVE + " TEXT,"
                + ALARM_PROCESS_TRAFFIC_SEND + " TEXT,"
                + ALARM_PROCESS_TRAFFIC_RECEIVE + " TEXT,"
                + ALARM_SUM_POWER + " TEXT,"
                + ALARM_PERF_TIME + " TEXT,"
                + ALARM_SD_CARD_MEMORY + " TEXT,"
                + ALARM_DATA1_COLUMN + " TEXT," +
                ALARM_DATA2_COLUMN + " TEXT," +
                ALARM_DATA3_COLUMN + " TEXT," +
                ALARM_DATA4_COLUMN + " TEXT" + " )";
        db.execSQL(createAlarmPerfTableSql);
        // Using the same method as the version-2 upgrade path means a fresh install and an
        // upgraded file get the same perfReport schema.
        creatTablePerfReport(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only two version pairs do any work. From 2, perfReport is built whole with its wake-lock
        // columns; from 3, the table exists and only the two wake-lock columns are added. Any
        // other pair runs nothing, yet the helper still records the new version.
        if (oldVersion == 2 && newVersion == 4) {
            creatTablePerfReport(db);

        } else if (oldVersion == 3 && newVersion == 4) {
            alterTablePerfReport(db);
        }


    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. Every getter value is
     * written as given, so a null getter result becomes a NULL column.
     */
    public long insert(PerfMetrics perfRecord) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues c = new ContentValues();
        c.put(PACKAGE_NAME_COLUMN, perfRecord.getPackageName());
        c.put(SUM_MEM, perfRecord.getSummem());
        c.put(PROCESS_MEM, perfRecord.getProcessmem());
        c.put(SUM_CPU, perfRecord.getSumcpu());
        c.put(PROCESS_CPU, perfRecord.getProcesscpu());
        c.put(SUM_TRAFFIC_SEND, perfRecord.getSumtrafficsend());
        c.put(SUM_TRAFFIC_RECEIVE, perfRecord.getSumtrafficreceive());
        c.put(PROCESS_TRAFFIC_SEND, perfRecord.getProcesstrafficsend());
        c.put(PROCESS_TRAFFIC_RECEIVE, perfRecord.getProcesstrafficreceive());
        c.put(SUM_POWER, perfRecord.getSumpower());
        c.put(PERF_TIME, perfRecord.getPerftime());
        c.put(SD_CARD_MEMORY, perfRecord.getsdcardmem());
        long id = db.insert(PERF_TABLE, null, c);
        // Closing here means the next call reopens the file through the helper.
        db.close();
        return id;
    }

    /**
     * Public because both onCreate and onUpgrade call it with the database that is being built.
     */
    public void creatTablePerfReport(SQLiteDatabase db) {
        createPerfReportSql = "CREATE TABLE IF NOT EXISTS " + PERF_REPORT_TABLE +
                " (" + REPORT_ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + REPORT_DURATION + " TEXT,"
                + REPORT_TOTAL_BATTERY_USE + " TEXT,"
                + REPORT_PRO_BATTERY_USE + " TEXT,"
                + REPORT_PRO_MAX_CPU + " TEXT,"
                + REPORT_PRO_AVG_CPU + " TEXT,"
                + REPORT_PRO_MAX_MONEY + " TEXT,"
                + REPORT_PRO_AVG_MONEY + " TEXT,"
                + REPORT_PRO_SEND + " TEXT,"
                + REPORT_PRO_RECEIVE + " TEXT, "
                + REPORT_PRO_WAKE_LOCK_TOTAL_COUNT + " TEXT, "
                + REPORT_PRO_WAKE_LOCK_TOTAL_TIME + " TEXT, "
                + REPORT_TESTER + " TEXT" + " )";
        db.execSQL(createPerfReportSql);

    }

    /**
     * ALTER TABLE ADD fails on a column that already exists, so this is called only on the
     * version-3 path, where the table lacks the two columns.
     */
    public void alterTablePerfReport(SQLiteDatabase db) {
        String alter =
                "ALTER TABLE " + PERF_REPORT_TABLE + " ADD ";

        String alter_WAKE_LOCK_TOTAL_COUNT = alter + REPORT_PRO_WAKE_LOCK_TOTAL_COUNT + " TEXT";
        String alter_WAKE_LOCK_TOTAL_TIME = alter + REPORT_PRO_WAKE_LOCK_TOTAL_TIME + " TEXT";

        db.execSQL(alter_WAKE_LOCK_TOTAL_COUNT);
        db.execSQL(alter_WAKE_LOCK_TOTAL_TIME);

    }

    /**
     * Writes one perfReport row and returns its id, or -1 on failure, with the same open-and-close
     * pattern as insert.
     */
    public long insertperfReport(BatteryStats perfReport) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues c = new ContentValues();
        c.put(REPORT_DURATION, perfReport.getDuration());
        c.put(REPORT_TOTAL_BATTERY_USE, perfReport.getTotalBatteryUse());
        c.put(REPORT_PRO_BATTERY_USE, perfReport.getProBatteryUse());
        c.put(REPORT_PRO_MAX_CPU, perfReport.getProMaxCPU());
        c.put(REPORT_PRO_AVG_CPU, perfReport.getProAvgCPU());
        c.put(REPORT_PRO_MAX_MONEY, perfReport.getProMaxMonery());
        c.put(REPORT_PRO_AVG_MONEY, perfReport.getProAvgMonery());
        c.put(REPORT_PRO_SEND, perfReport.getProSend());
        c.put(REPORT_PRO_RECEIVE, perfReport.getProReceive());
        c.put(REPORT_PRO_WAKE_LOCK_TOTAL_COUNT, perfReport.getproWakeLockTotalCount());
        c.put(REPORT_PRO_WAKE_LOCK_TOTAL_TIME, perfReport.getproWakeLockTotalTime());
        c.put(REPORT_TESTER, perfReport.getTester());

        long id = db.insert(PERF_REPORT_TABLE, null, c);
        db.close();
        return id;
    }

    /**
     * Runs the query as given and turns each result row into a map from column name to string
     * value. For example, three rows with columns _id and packageName give a list of three maps
     * with two keys each. When no rows match, it returns null rather than an empty list.
     */
    public ArrayList<HashMap<String, String>> GetObjectsList(String querysql) {
        ArrayList<HashMap<String, String>> li = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        ArrayList<HashMap<String, String>> tablelist = new ArrayList<HashMap<String, String>>();

        if (db != null) {


            c = db.rawQuery(querysql, null);
            // Both the empty case and a null cursor return li, which is still null here.
            if (c == null || c.getCount() <= 0) {
                if (c != null) {
                    c.close();
                }
                db.close();
                return li;
            } else {
                System.out.println("query false ");

                // The first row is read before the loop because moveToNext in the while condition
                // would otherwise skip it.
                c.moveToFirst();
                HashMap<String, String> map = new HashMap<String, String>();
                // getColumnIndex returns the first column with a given name, so if the result has
                // two columns with the same name, the map keeps one key holding the first column's
                // value.
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String coname = c.getColumnName(i);
                    map.put(coname, c.getString(c.getColumnIndex(coname)));
                }
                tablelist.add(map);
                while (c.moveToNext()) {
                    HashMap<String, String> map2 = new HashMap<String, String>();

                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String coname = c.getColumnName(i);
                        map2.put(coname, c.getString(c.getColumnIndex(coname)));
                    }
                    tablelist.add(map2);
                }
                c.close();
                db.close();
                return tablelist;
            }
        } else {
            // Only when no database could be opened does the caller get an empty list instead of
            // null.
            li = tablelist;
        }
        return li;

    }


    /**
     * Runs one statement of any kind through execSQL; nothing is returned, and an SQL error is
     * thrown to the caller.
     */
    public void update(String str) {
        SQLiteDatabase db = getWritableDatabase();

        db.execSQL(str);

        db.close();
    }

    /**
     * 删除表中所有记录
     *
     * @param tableName
     */
    public void delete(String tableName) {

        // A null where clause makes SQLiteDatabase.delete remove every row while keeping the table
        // and its schema.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(tableName, null, null);

        db.close();


    }


}
