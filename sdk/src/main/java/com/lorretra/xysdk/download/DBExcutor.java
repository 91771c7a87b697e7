/*
 * Keeps download tasks in a SQLite table so their progress stays on disk between runs. insert adds
 * a row, updateSize rewrites the byte counts as a download advances, and the query methods rebuild
 * DownloadInfo objects with the row id as notifyId. Rows are matched by package name, which is a
 * UNIQUE column.
 */
package com.lorretra.xysdk.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 下载任务表：每个包名一行，_id 用作通知 id
 */
public class DBExcutor {
    private static final String TABLE = "download_task";
    private final SQLiteOpenHelper helper;

    public DBExcutor(Context context) {
        // Database version is 1. The table is created on first open, and onUpgrade does nothing.
        helper = new SQLiteOpenHelper(context, "xysdk_download.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT stops ids from being reused after deletes, so each new task gets a
                // fresh notification id. UNIQUE packagename makes a second insert for the same
                // package conflict.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, packagename TEXT UNIQUE, "
                        + "appname TEXT, iconurl TEXT, url TEXT, currentsize INTEGER, totalsize INTEGER, downloadfrom TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // 只有第一版
            }
        };
    }

    public void insert(DownloadInfo info) {
        ContentValues values = new ContentValues();
        values.put("packagename", info.getPackageName());
        values.put("appname", info.getAppName());
        values.put("iconurl", info.getIconUrl());
        values.put("url", info.getUrl());
        values.put("currentsize", info.getCurrentSize());
        values.put("totalsize", info.getTotalSize());
        values.put("downloadfrom", info.getFrom());
        // SQLiteDatabase.insert returns -1 on the UNIQUE conflict instead of throwing, so
        // inserting an existing package leaves the old row unchanged.
        helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * 记录下载进度
     */
    public void updateSize(String packageName, long currentSize, long totalSize) {
        ContentValues values = new ContentValues();
        values.put("currentsize", currentSize);
        values.put("totalsize", totalSize);
        // If no row matches the package, nothing changes and nothing is reported.
        helper.getWritableDatabase().update(TABLE, values, "packagename=?", new String[]{packageName});
    }

    public ArrayList<DownloadInfo> queryData() {
        return query(null, null);
    }

    public DownloadInfo queryData(String packageName) {
        ArrayList<DownloadInfo> list = query("packagename=?", new String[]{packageName});
        // Package names are unique, so the list holds at most one entry.
        return list.isEmpty() ? null : list.get(0);
    }

    public int queryNotifyId(String packageName) {
        DownloadInfo info = queryData(packageName);
        // 0 means no task, since AUTOINCREMENT ids start at 1.
        return info == null ? 0 : info.getNotifyId();
    }

    public void deleteData(String packageName) {
        helper.getWritableDatabase().delete(TABLE, "packagename=?", new String[]{packageName});
    }

    private ArrayList<DownloadInfo> query(String selection, String[] args) {
        ArrayList<DownloadInfo> list = new ArrayList<>();
        // Ordered by _id, so queryData() lists tasks in insertion order.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, "_id");
        while (cursor.moveToNext()) {
            DownloadInfo info = new DownloadInfo(cursor.getString(cursor.getColumnIndex("packagename")),
                    cursor.getString(cursor.getColumnIndex("appname")), cursor.getString(cursor.getColumnIndex("iconurl")),
                    cursor.getString(cursor.getColumnIndex("url")), cursor.getLong(cursor.getColumnIndex("currentsize")),
                    cursor.getLong(cursor.getColumnIndex("totalsize")), cursor.getString(cursor.getColumnIndex("downloadfrom")));
            // The row id becomes notifyId because the constructor does not take it.
            info.setNotifyId(cursor.getInt(cursor.getColumnIndex("_id")));
            list.add(info);
        }
        // The cursor is closed only after the loop, so an exception while reading a row leaves it
        // open.
        cursor.close();
        return list;
    }
}
