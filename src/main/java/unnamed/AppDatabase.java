/*
 * Keeps snapshots of installed apps in the SQLite table tblApp, using DatabaseHelper to open it.
 * getInstance opens one writable database on first use; if that fails the handle stays null, and
 * the read and write methods then return -1, false, null or an empty list, or do nothing. Writes
 * turn each AppInfo into ContentValues, with the icon compressed to PNG bytes. Reads project the
 * columns array, so cursorToAppInfo can read fields by position and decode the icon back into a
 * Drawable. Each row carries a flag of 0, 1 or 2: insert stores the caller's flag, update always
 * stores 2, and getAllByFlag selects rows by it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class AppDatabase {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static AppDatabase instance;
    private DatabaseHelper helper;
    /**
     * Null when opening failed; each method checks it before use.
     */
    private SQLiteDatabase database;

    /**
     * Order matters: cursorToAppInfo reads positions 0 to 10 in this order, and the trailing flag
     * column is fetched but never mapped. Names must match DatabaseHelper's CREATE TABLE exactly,
     * including "vesion_name".
     */
    private String[] columns = {
            "package_name",
            "app_icon",
            "app_name",
            "vesion_name",
            "version_code",
            "app_size",
            "first_install_time",
            "last_update_time",
            "installed_from",
            "source_path",
            "is_malware",
            "flag"
    };

    /**
     * Used to build BitmapDrawables with the app's display metrics when icons are read back.
     */
    private Resources resources;

    private AppDatabase(Context context) {
        this.resources = context.getResources();
        this.helper = new DatabaseHelper(context);
    }

    /**
     * Later calls return the first instance and ignore the context they pass, so the first
     * caller's resources stay in use.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context);
            try {
                // An exception here leaves database null, so the instance is still returned but
                // stores nothing.
                instance.database = instance.helper.getWritableDatabase();
            } catch (Exception e) {
                instance.database = null;
            }
        }
        return instance;
    }

    /**
     * Runs the runner inside one transaction so the writes it makes commit together. If the runner
     * throws, setTransactionSuccessful is skipped and endTransaction rolls back all of its writes;
     * the exception is only printed, not rethrown.
     */
    public final void runInTransaction(Runnable runner) {
        if (database == null || runner == null) {
            return;
        }

        try {
            database.beginTransaction();
            runner.run();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Inserts items one at a time with the same flag; calling this from runInTransaction makes the
     * batch commit or roll back as a whole. An invalid flag throws before the empty-list and
     * database checks.
     */
    public final void insertAll(ArrayList<AppInfo> listItems, int flag) {
        if (flag != 0 && flag != 1 && flag != 2) {
            throw new RuntimeException("flag invalid.");
        }

        if (listItems == null || listItems.isEmpty() || database == null) {
            return;
        }

        for (AppInfo info : listItems) {
            insert(info, flag);
        }
    }

    /**
     * Returns the new row id, or -1 when the database is closed, the item is null or the insert
     * fails. Because package_name is the primary key, inserting a package that is already stored
     * fails and yields -1.
     */
    public final long insert(AppInfo item, int flag) {
        if (flag != 0 && flag != 1 && flag != 2) {
            throw new RuntimeException("flag invalid.");
        }

        long result = -1;
        try {
            if (database != null && item != null) {
                ContentValues cv = new ContentValues();
                cv.put("package_name", item.getPackageName());
                // A null icon, or one that is not a bitmap, is stored as an empty blob (see
                // iconToBytes).
                cv.put("app_icon", iconToBytes(item.getIcon()));
                cv.put("app_name", item.getAppName());
                cv.put("vesion_name", item.getVersionName());
                cv.put("version_code", item.getVersionCode());
                cv.put("app_size", item.getAppSize());
                cv.put("first_install_time", item.getFirstInstallTime());
                cv.put("last_update_time", item.getLastUpdateTime());
                cv.put("installed_from", item.getInstalledFrom());
                cv.put("source_path", item.getSourcePath());
                // Booleans are stored as 1 or 0; cursorToAppInfo reads any positive value as true.
                cv.put("is_malware", item.isMalware() ? 1 : 0);
                cv.put("flag", flag);
                result = database.insert("tblApp", null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rewrites every column of the row whose package_name matches the item and returns the number
     * of rows changed: 0 when none matches, -1 when the database is closed or on error. Unlike
     * insert it takes no flag and always stores 2.
     */
    public final int update(AppInfo item) {
        int result = -1;
        try {
            if (database != null && item != null) {
                ContentValues cv = new ContentValues();
                cv.put("package_name", item.getPackageName());
                cv.put("app_icon", iconToBytes(item.getIcon()));
                cv.put("app_name", item.getAppName());
                cv.put("vesion_name", item.getVersionName());
                cv.put("version_code", item.getVersionCode());
                cv.put("app_size", item.getAppSize());
                cv.put("first_install_time", item.getFirstInstallTime());
                cv.put("last_update_time", item.getLastUpdateTime());
                cv.put("installed_from", item.getInstalledFrom());
                cv.put("source_path", item.getSourcePath());
                cv.put("is_malware", item.isMalware() ? 1 : 0);
                cv.put("flag", 2);
                result = database.update(
                        "tblApp", cv,
                        "package_name = ? ",
                        new String[] { item.getPackageName() });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every row. Any non-negative count, including 0 for an empty table, counts as
     * success, so false means only a closed database or an error.
     */
    public final boolean deleteAll() {
        boolean result = false;
        try {
            if (database != null) {
                result = database.delete("tblApp", null, null) >= 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the number of rows deleted: 1 when the package was stored, 0 otherwise, and -1 when
     * the database is closed or on error.
     */
    public final int deleteByPackage(String packageName) {
        int result = -1;
        try {
            if (database != null) {
                result = database.delete(
                        "tblApp",
                        "package_name = ?",
                        new String[] { packageName });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up by primary key, so at most one row matches. Returns null when none matches, when
     * packageName is null, or on error.
     */
    public final AppInfo getByPackage(String packageName) {
        AppInfo info = null;
        try {
            if (database != null && packageName != null) {
                Cursor cursor = database.query(
                        "tblApp",
                        columns,
                        "package_name = ?",
                        new String[] { packageName }, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    info = cursorToAppInfo(cursor);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Reads every matching row into a new list in query order; an empty result gives an empty
     * list, never null. For example, with stored flags 1, 2 and 2, flag 2 returns two items and
     * flag 0 returns three. A flag outside 0 to 2 throws only while the database is open.
     */
    public final ArrayList<AppInfo> getAllByFlag(int flag) {
        ArrayList<AppInfo> result = new ArrayList<>();
        if (database != null) {
            Cursor cursor;
            // Flag 0 returns every row.
            if (flag == 0) {
                cursor = database.query("tblApp", columns, null, null, null, null, null);
            } else if (flag == 1 || flag == 2) {
                // String.valueOf(flag) becomes the bind argument "1" or "2"; SQLite compares it as
                // a number because the column has INTEGER affinity.
                cursor = database.query(
                        "tblApp",
                        columns,
                        "flag = ?",
                        new String[] { String.valueOf(flag) }, null, null, null);
            } else {
                throw new RuntimeException("flag invalid.");
            }

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    result.add(cursorToAppInfo(cursor));
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads by position, so the cursor must come from a query that projected columns in this
     * order. The selected state is not stored, so every item read back starts unselected.
     */
    private AppInfo cursorToAppInfo(Cursor cursor) {
        AppInfo info = new AppInfo();
        info.setPackageName(cursor.getString(0));
        info.setIcon(bytesToIcon(cursor.getBlob(1)));
        info.setAppName(cursor.getString(2));
        info.setVersionName(cursor.getString(3));
        info.setVersionCode(cursor.getInt(4));
        info.setAppSize(cursor.getLong(5));
        info.setFirstInstallTime(cursor.getLong(6));
        info.setLastUpdateTime(cursor.getLong(7));
        info.setInstalledFrom(cursor.getString(8));
        info.setSourcePath(cursor.getString(9));
        info.setMalware(cursor.getInt(10) > 0);
        return info;
    }

    /**
     * Compresses the bitmap as PNG, a lossless format, so the quality value 90 has no effect. A
     * null icon, or a drawable that is not a BitmapDrawable (the cast throws), becomes an empty
     * array rather than null.
     */
    private static byte[] iconToBytes(Drawable icon) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] bytes;
        try {
            if (icon != null) {
                ((BitmapDrawable) icon).getBitmap().compress(Bitmap.CompressFormat.PNG, 90, os);
                bytes = os.toByteArray();
            } else {
                bytes = new byte[0];
            }
        } catch (Exception e) {
            bytes = new byte[0];
        } finally {
            try {
                os.close();
            } catch (IOException e) {
                // Do nothing.
            }
        }
        return bytes;
    }

    /**
     * BitmapFactory.decodeStream returns null for data it cannot decode, such as the empty blob
     * stored for a missing icon, so the result is then a drawable wrapping a null bitmap rather
     * than null.
     */
    private Drawable bytesToIcon(byte[] bytes) {
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        Drawable icon;
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            icon = new BitmapDrawable(resources, bitmap);
        } catch (Exception e) {
            icon = null;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                // Do nothing.
            }
        }
        return icon;
    }
}
