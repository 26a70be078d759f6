/*
 * Creates or opens the SQLite file "applist.db" at schema version 1 and defines tblApp, the table
 * AppDatabase uses. package_name is the primary key, so each package has at most one row.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "applist.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tblApp(package_name TEXT PRIMARY KEY, app_icon BLOB, app_name TEXT, vesion_name TEXT, version_code INTEGER, app_size INTEGER, first_install_time INTEGER, last_update_time INTEGER, installed_from TEXT, source_path TEXT, is_malware INTEGER, flag INTEGER );");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tblApp");
        db.execSQL("CREATE TABLE tblApp(package_name TEXT PRIMARY KEY, app_icon BLOB, app_name TEXT, vesion_name TEXT, version_code INTEGER, app_size INTEGER, first_install_time INTEGER, last_update_time INTEGER, installed_from TEXT, source_path TEXT, is_malware INTEGER, flag INTEGER );");
    }
}
