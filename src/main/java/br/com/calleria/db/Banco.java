/*
 * Thin wrapper over one SQLite file in the app's databases folder, opened only when the file
 * already exists. bancoExiste records that check, and db stays null when it is false, so callers
 * must check it before using any of the query methods.
 */
package br.com.calleria.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class Banco {

    public SQLiteDatabase db;
    private Context context;
    public String nomeEmpresa = "jcomsoft";
    public final boolean bancoExiste;

    public Banco(Context context) {
        this.context = context;
        File file = new File(
                "/data/data/br.com.calleria/databases/" + nomeEmpresa + ".sqlite3");
        bancoExiste = file.exists();
        if (bancoExiste) {
            // openOrCreateDatabase could create the file, but it is only reached when the file is
            // already there.
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
        }
    }

    public Banco(Context context, String nomeEmpresa) {
        this.context = context;
        File file = new File(
                "/data/data/br.com.calleria/databases/" + nomeEmpresa + ".sqlite3");
        bancoExiste = file.exists();
        if (bancoExiste) {
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure instead of throwing, and this overload discards
     * the result, so failed inserts go unnoticed.
     */
    public void insert(String table, String nullColumnHack, ContentValues values)
            throws SQLException {
        db.insert(table, nullColumnHack, values);
    }

    public long insert(String table, ContentValues values) throws SQLException {
        // insertOrThrow throws on failure, and the returned value is the new row id.
        return db.insertOrThrow(table, null, values);
    }

    public int update(String table, ContentValues values, String whereClause,
                      String... whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public void delete(String table, String whereClause, String... whereArgs) {
        db.delete(table, whereClause, whereArgs);
    }

    /**
     * The caller owns the returned cursor and must close it, and then db, as FrmPrincipal does.
     */
    public Cursor select(String sql, String... selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

}
