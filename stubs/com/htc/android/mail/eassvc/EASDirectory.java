// Stand-in for the Exchange server's company directory (global address list) that the mail
// program's Exchange service searches: a small local store on the phone.
package com.htc.android.mail.eassvc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.htc.android.pim.eas.EASGalElement;

import java.util.ArrayList;

public class EASDirectory extends SQLiteOpenHelper {
    private static final String[] COLUMNS = { "DisplayName", "Phone", "Office", "Title", "Company",
            "Alias", "FirstName", "LastName", "HomePhone", "MobilePhone", "EmailAddress" };

    public EASDirectory(Context context) {
        super(context, "eas_directory.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE gal (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : COLUMNS) {
            sql.append(", ").append(column).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insert(EASGalElement e) {
        String[] values = { e.DisplayName, e.Phone, e.Office, e.Title, e.Company, e.Alias,
                e.FirstName, e.LastName, e.HomePhone, e.MobilePhone, e.EmailAddress };
        ContentValues cv = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            cv.put(COLUMNS[i], values[i]);
        }
        return getWritableDatabase().insert("gal", null, cv);
    }

    private static final String MATCH = "DisplayName LIKE ? OR FirstName LIKE ? OR LastName LIKE ?"
            + " OR Alias LIKE ? OR EmailAddress LIKE ?";

    private static String[] matchArgs(String key) {
        // a directory search matches the start of a name or address
        String prefix = key.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        return new String[] { prefix, prefix, prefix, prefix, prefix };
    }

    private static String escaped(String match) {
        return match.replace("LIKE ?", "LIKE ? ESCAPE '\\'");
    }

    /** Number of entries that match the key. */
    public int count(String key) {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM gal WHERE " + escaped(MATCH),
                matchArgs(key));
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The first entries that match the key, by display name. */
    public ArrayList<EASGalElement> search(String key, int limit) {
        ArrayList<EASGalElement> result = new ArrayList<EASGalElement>();
        Cursor c = getReadableDatabase().query("gal", COLUMNS, escaped(MATCH), matchArgs(key), null, null,
                "DisplayName COLLATE NOCASE", String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                EASGalElement e = new EASGalElement();
                e.DisplayName = c.getString(0);
                e.Phone = c.getString(1);
                e.Office = c.getString(2);
                e.Title = c.getString(3);
                e.Company = c.getString(4);
                e.Alias = c.getString(5);
                e.FirstName = c.getString(6);
                e.LastName = c.getString(7);
                e.HomePhone = c.getString(8);
                e.MobilePhone = c.getString(9);
                e.EmailAddress = c.getString(10);
                result.add(e);
            }
        } finally {
            c.close();
        }
        return result;
    }
}
