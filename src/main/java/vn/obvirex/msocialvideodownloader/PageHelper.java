/*
 * Opens an SQLite database named "MY_DW_SOCIALS" at schema version 1 through the nested
 * DatabaseHelper, which defines a Downloader table. PageHelper only creates and holds that helper.
 * The database file itself is created on the first request for a readable or writable database.
 */
package vn.obvirex.msocialvideodownloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class PageHelper {
    private DatabaseHelper helper;

    public PageHelper(Context context) {
        this.helper = new DatabaseHelper(context);
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        private Context context;

        public DatabaseHelper(Context context) {
            super(context, "MY_DW_SOCIALS", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // Runs only when the database file is first created; a failure is reported by a
                // toast and the exception is not rethrown.
                db.execSQL("CREATE TABLE Downloader(_id INTEGER PRIMARY KEY AUTOINCREMENT,name VARCHAR(30) NOT NULL,type INTEGER,download_id INTEGER,status VARCHAR(3) NOT NULL)");
            } catch (Exception e) {
                Toast.makeText(this.context, "Create table failed", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
