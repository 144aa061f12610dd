/*
 * Serves the level table of a prebuilt SQLite database shipped as an app asset. The single
 * instance copies the asset into the app's databases folder when the file is missing, then reads
 * it through SQLiteOpenHelper. Levels are drawn at random, either for one level id or among rows
 * whose is_shown flag is 0. setLevelShown sets that flag to 1, resetData clears it on every row,
 * and getLeftLevelsCount counts rows still at 0. onCreate and onUpgrade are empty, so the schema
 * comes only from the asset.
 */
package com.MB.pic4;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class basedata extends SQLiteOpenHelper {

    private static final String DB_NAME = "4pic.db";
    private static final int DB_VERSION = 1;
    private Context context;
    private static final String DB_PATH_SUFFIX = "/databases/";
    private static basedata INSTANCE;
    public static final String TABLE_LEVEL = "level";
    public static final String KEY_LEVEL_ID = "level_id";
    public static final String KEY_QUESTION = "question";
    public static final String KEY_ANSWER = "answer";
    public static final String KEY_RIBBON = "ribbon";
    public static final String KEY_IS_SHOWN = "is_shown";
    public static final String KEY_CATEGORY = "category";

    /**
     * Lazily creates one shared helper; the first caller's context is kept for all later asset and
     * path lookups.
     */
    public static basedata getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new basedata(context);
        }
        return INSTANCE;
    }

    private basedata(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // Opening and closing once here forces the asset copy during construction, before any
        // query runs.
        openDataBase().close();
    }


    /**
     * Streams the asset in 1024-byte chunks; the databases folder is created first because
     * FileOutputStream does not create parent directories.
     */
    private void copyFromAsset() throws IOException {

        InputStream myInput = context.getAssets().open(DB_NAME);
        String outFileName = getDatabasePath();
        File f = new File(context.getApplicationInfo().dataDir + DB_PATH_SUFFIX);
        if (!f.exists())
            f.mkdir();

        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    private String getDatabasePath() {
        return context.getApplicationInfo().dataDir + DB_PATH_SUFFIX + DB_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    private SQLiteDatabase openDataBase() throws SQLException {
        File dbFile = context.getDatabasePath(DB_NAME);
        // The copy happens only when no file exists, so shown flags written into an earlier copy
        // survive later launches.
        if (!dbFile.exists()) {
            try {
                copyFromAsset();
                System.out.println("Copying sucess from Assets folder");
            } catch (IOException e) {
                // A failed copy is rethrown unchecked, so the constructor and getInstance fail
                // instead of returning a helper without a database.
                throw new RuntimeException("Error creating source database", e);
            }
        }

        return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }


    public Level getLevel(int index) {
        Level level = new Level();
        SQLiteDatabase db = getReadableDatabase();
        // The index is concatenated into the SQL; RANDOM with LIMIT 1 picks one row when several
        // share the id. If none match, the returned Level keeps its default field values.
        String query = "SELECT * FROM " + TABLE_LEVEL + " WHERE " + KEY_LEVEL_ID + " = " + index + " ORDER BY RANDOM() LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            level.setLevelId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LEVEL_ID)));
            level.setQuestion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_QUESTION)));
            level.setAnswer(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ANSWER)));
            level.setRibbon(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RIBBON)));
            level.setCategory(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CATEGORY)));
        }
        cursor.close();
        return level;
    }

    public Level randomLevel() {
        Level level = new Level();
        SQLiteDatabase db = getReadableDatabase();
        // Picks one unshown row at random; once every row is shown the cursor is empty and an
        // unfilled Level comes back.
        String randomQuery = "SELECT * FROM " + TABLE_LEVEL + " WHERE " + KEY_IS_SHOWN + " = 0 ORDER BY RANDOM() LIMIT 1";
        Cursor cursor = db.rawQuery(randomQuery, null);
        if (cursor.moveToFirst()) {
            level.setLevelId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LEVEL_ID)));
            level.setQuestion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_QUESTION)));
            level.setAnswer(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ANSWER)));
            level.setRibbon(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RIBBON)));
            level.setCategory(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_CATEGORY)));
        }
        cursor.close();
        return level;
    }

    public void setLevelShown(String idLevel) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_IS_SHOWN, 1);
        SQLiteDatabase db = getReadableDatabase();
        db.update(TABLE_LEVEL, cv, KEY_LEVEL_ID + " = ? ", new String[]{idLevel});
    }

    public void resetData() {
        ContentValues cv = new ContentValues();
        cv.put(KEY_IS_SHOWN, 0);
        SQLiteDatabase db = getReadableDatabase();
        // A null where clause updates every row, making all levels available again.
        db.update(TABLE_LEVEL, cv, null, null);
    }

    public int getLeftLevelsCount() {
        SQLiteDatabase db = getReadableDatabase();
        // Counts by loading the matching rows into a cursor and reading its size rather than using
        // COUNT.
        String query = "SELECT * FROM " + TABLE_LEVEL + " WHERE " + KEY_IS_SHOWN + " = 0 ";
        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        Log.d("TAG", "getLeftLevelsCount: " + count);
        return count;
    }
}
