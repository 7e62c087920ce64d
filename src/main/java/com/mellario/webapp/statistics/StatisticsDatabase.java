/*
 * Stores statistics events in one SQLite table and returns them by time window for upload. Writes
 * go through insertRecord. For top-column clicks and function clicks, it first tries updateRecord
 * to raise the source_count of a matching row instead of adding a new one. getAllEventRecords
 * reads rows from the hour before an upload time, and deleteEventRecords removes rows up to that
 * time; both filter on statistics_type only for the interval send type. The record methods are
 * synchronized on this object, so callers on different threads take turns on the single writable
 * SQLiteDatabase opened in the constructor.
 */
package com.mellario.webapp.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计数据库的处理。
 * 
 **/
public class StatisticsDatabase {
    /**
     * Passed to the helper; since onUpgrade below is empty, raising this number by itself leaves
     * an existing table unchanged.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "statistics.db";

    public static final String EVENT_RECORD_TABLE_NAME = "TBL_EVENT_RECORD";

    public static final String EVENT_RECORD_ROWID = "_id";

    /**
     * The event and source columns take their names from StatisticsConstant's key strings, so the
     * two files must stay in step.
     */
    public static final String EVENT_RECORD_EVENT_TYPE = StatisticsConstant.SERVICE_EVENT_TYPE;

    public static final String EVENT_RECORD_SOURCE_TYPE = StatisticsConstant.SERVICE_SOURCE_TYPE;

    public static final String EVENT_RECORD_SOURCE_DATA = StatisticsConstant.SERVICE_SOURCE_DATA;

    public static final String EVENT_RECORD_SOURCE_COUNT = StatisticsConstant.SERVICE_SOURCE_COUNT;
    
    public static final String EVENT_RECORD_STATISTICS_TYPE = "statistics_type"; // 发送到统计服务器的类型

    /**
     * Holds the record's time as text, which the queries below compare against upload times turned
     * into decimal strings.
     */
    public static final String EVENT_RECORD_TIME = "event_time"; // 记录创建的时间戳

    /**
     * Run only when the database file is new, through StatisticsDBHelper.onCreate; event_type is
     * the only column declared NOT NULL.
     */
    public static final String EVENT_RECORD_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + EVENT_RECORD_TABLE_NAME + " ( " + EVENT_RECORD_ROWID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + EVENT_RECORD_EVENT_TYPE
            + " INTEGER NOT NULL ," + EVENT_RECORD_SOURCE_TYPE
            + " INTEGER, " + EVENT_RECORD_SOURCE_DATA
            + " TEXT, " + EVENT_RECORD_SOURCE_COUNT
            + " INTEGER, " + EVENT_RECORD_STATISTICS_TYPE
            + " INTEGER, " + EVENT_RECORD_TIME + " VARCHAR(15) ); ";

    private StatisticsDBHelper mHelper; // 声明一个Helper

    private SQLiteDatabase mDatabase; // SQLiteDatabase的实例

    /**
     * Full column list for reading whole rows; getAllEventRecords hands each cursor row to the
     * StatisticsRecord constructor.
     */
    private String[] mColumns = new String[] { EVENT_RECORD_ROWID, EVENT_RECORD_EVENT_TYPE,
            EVENT_RECORD_SOURCE_TYPE, EVENT_RECORD_SOURCE_DATA, EVENT_RECORD_SOURCE_COUNT,
            EVENT_RECORD_STATISTICS_TYPE, EVENT_RECORD_TIME };

    /**
     * 构造函数
     * 
     * @param context
     *            上下文对象
     */
    public StatisticsDatabase(Context context) {
        Log.d("YJP", "StatisticsDatabase:new");
        mHelper = new StatisticsDBHelper(context);
        // Opening a writable database here creates statistics.db and its table on first use, so
        // construction does disk work.
        mDatabase = mHelper.getWritableDatabase();
    }

    /**
     * 对象销毁的处理
     */
    public void destroy() {
        // Closing the helper closes the database; once the fields are null, no record method may
        // be called on this object again.
        mHelper.close();
        mHelper = null;
        mDatabase = null;
    }

    /**
     * 更新记录
     * 
     * @param type
     *            类型
     * @param sourcetype
     *            source类型
     * @param sourcedata
     *            source数据
     * @return 操作结果
     */
    public synchronized boolean updateRecord(int type, int sourcetype, String sourcedata) {
        boolean success = false;
        Cursor cursor = null;
        StringBuilder whereClause = new StringBuilder();
        // A row matches only when event type, source type and source data are all equal; the two
        // numbers are bound as decimal strings.
        whereClause.append(EVENT_RECORD_EVENT_TYPE)
                .append(" = ?")
                .append(" AND ")
                .append(EVENT_RECORD_SOURCE_TYPE)
                .append(" = ? ")
                .append(" AND ")
                .append(EVENT_RECORD_SOURCE_DATA)
                .append(" = ?");
        String[] whereArgs = new String[3];
        whereArgs[0] = "" + type;
        whereArgs[1] = "" + sourcetype;
        whereArgs[2] = sourcedata;
        String[] columns = new String[2];
        columns[0] = EVENT_RECORD_ROWID;
        columns[1] = EVENT_RECORD_SOURCE_COUNT;
        try {
            cursor = mDatabase.query(EVENT_RECORD_TABLE_NAME, columns, whereClause.toString(),
                    whereArgs, null, null, null);
            // Only the first matching row is counted, even if several rows match.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(EVENT_RECORD_ROWID));
                int count = cursor.getInt(cursor.getColumnIndex(EVENT_RECORD_SOURCE_COUNT));
                ContentValues values = new ContentValues();
                // Adds one to the stored count, so a row holding 4 becomes 5; the row is then
                // addressed by its _id alone.
                values.put(EVENT_RECORD_SOURCE_COUNT, count + 1);
                String idClause = EVENT_RECORD_ROWID + " = ?";
                String[] idArgs = new String[1];
                idArgs[0] = "" + id;
                try {
                    long ret = mDatabase.update(EVENT_RECORD_TABLE_NAME, values, idClause, idArgs);
                    // update returns the number of rows changed, so success means the row was
                    // written; no match or any exception leaves the result false.
                    if (ret > 0) {
                        success = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return success;
    }

    /**
     * 向数据库写入一条记录
     * 
     * @param record
     *            要写入的记录数据
     * @return 写入是否成功
     */
    public synchronized boolean insertRecord(StatisticsRecord record) {
        boolean success = false;
        int type = record.getEventType();
        // Only these two event types are merged into an existing row; every other type, and these
        // two when no row matches, gets a new row.
        if (type == StatisticsConstant.EVENT_TYPE_TOP_COLUMN_CLICK
                || type == StatisticsConstant.EVENT_TYPE_FUNCTION_CLICK) {
            boolean counted = updateRecord(type, record.getSourceType(), record.getSourceData());
            // counted is true when an existing row was already counted, and in that case no new
            // row is added.
            if (counted) {
                return true;
            }
        }
        ContentValues initValues = record.toContentValues();
        try {
            long ret = mDatabase.insert(EVENT_RECORD_TABLE_NAME, null, initValues);
            // insert returns the new row id, or -1 on failure, so a positive value marks success.
            if (ret > 0) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * 获取所有的上传记录
     * 
     * @param uploadTime
     *            上传的最大时间
     * @param type
     *            查找的类型
     * @return 所有的上传记录
     */
    public synchronized List<StatisticsRecord> getAllEventRecords(long uploadTime, int type) {
        long endUploadTime = uploadTime;
        // 3600000 ms is one hour, so an upload time of 7200000 reads rows with event_time from
        // 3600000 to 7200000, both ends included.
        long startUploadTime = uploadTime - 3600000L; // 只获取1小时之内的数据
        Cursor cursor = null;
        List<StatisticsRecord> recordList = new ArrayList<StatisticsRecord>();
        // Newest rows come first, ordered by descending _id.
        String order = EVENT_RECORD_ROWID + " DESC ";
        String selection = null;
        String[] selectionArgs = null;
        // Only the interval type also filters on statistics_type; any other value returns every
        // record in the window whatever its statistics_type.
        if (type == StatisticsNetworkManager.SEND_RECORDS_TYPE_INTERVAL) {
            selection = EVENT_RECORD_STATISTICS_TYPE + " = ? AND " + EVENT_RECORD_TIME
                    + " >= ? AND " + EVENT_RECORD_TIME + " <= ?";
            selectionArgs = new String[3];
            // The send type value itself is compared with statistics_type, so interval records
            // must be stored with that same number.
            selectionArgs[0] = ""+type;
            selectionArgs[1] = "" + startUploadTime;
            selectionArgs[2] = "" + endUploadTime;
        }else{
            selection = EVENT_RECORD_TIME + " >= ? AND " + EVENT_RECORD_TIME + " <= ?";
            selectionArgs = new String[2];
            selectionArgs[0] = "" + startUploadTime;
            selectionArgs[1] = "" + endUploadTime;
        }
        try {
            cursor = mDatabase.query(EVENT_RECORD_TABLE_NAME, mColumns, selection, selectionArgs, null, null, order);
            Log.d("YJP", "getAllEventRecords:"+type+":length:"+cursor.getCount());
            // Each row in the window becomes one StatisticsRecord; with no rows the list is empty,
            // and an exception stops the reading and returns what was gathered so far.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    StatisticsRecord record = new StatisticsRecord(cursor);
                    recordList.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return recordList;
    }

    /**
     * 删除指定上传时间之前的记录
     * 
     * @param uploadTime
     *            上传的最大时间
     * @param type
     *            删除的类型
     * @return 删除成功或失败
     */
    public synchronized boolean deleteEventRecords(long uploadTime, int type) {
        boolean success = false;
        try {
            String selection = null;
            String[] selectionArgs = null;
            // As with reading, the interval type deletes only its own rows, and other values delete
            // rows of all types. There is no lower time bound, so rows older than the one-hour
            // read window are removed too.
            if(type == StatisticsNetworkManager.SEND_RECORDS_TYPE_INTERVAL){
                selection = EVENT_RECORD_STATISTICS_TYPE+" = ? AND " +EVENT_RECORD_TIME + "<= ?";
                selectionArgs = new String[2];
                selectionArgs[0] = ""+type;
                selectionArgs[1] = "" + uploadTime;
            }else {
                selection = EVENT_RECORD_TIME +"<= ?";
                selectionArgs = new  String[1];
                selectionArgs[0] = "" + uploadTime;
            }
            mDatabase.delete(EVENT_RECORD_TABLE_NAME, selection, selectionArgs);
            // Success only means the delete ran without throwing; it is true even when no row
            // matched.
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
    /**
     * 数据库帮助类
     * 
     **/
    private class StatisticsDBHelper extends SQLiteOpenHelper {

        /**
         * Opens statistics.db at version 1; SQLiteOpenHelper calls onCreate the first time a new
         * file is opened.
         */
        public StatisticsDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(EVENT_RECORD_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
