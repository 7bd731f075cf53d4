/*
 * Keeps a local SQLite table of private items, each with a local id, a server id, a title, a
 * source string and a published flag, and converts rows to and from DatabasePrivateAdapter
 * objects. Every public method gets a database handle from the helper, runs one statement and maps
 * the result. A server id of 0 marks a row not yet uploaded: the upload query selects those rows
 * and the listing query puts them first. Readers take columns by position 0 to 4, so the column
 * order in onCreate, the projections and the adapter constructor must agree.
 */
package co.telvavia.vixt.supportingFiles.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabasePrivate extends SQLiteOpenHelper
{
    // All Static variables

    private static final int DATABASE_VERSION = 2;// Database Version
    private static final String DATABASE_NAME = "privateAdaptersManager";// Database Name
    private static final String TABLE_PRIVATE = "privateAdapters";// Table name

    // Table column names
    private static final String KEY_ID = "id";
    /**
     * The same spelling is written out literally in the raw queries below, so changing it here
     * alone would break them.
     */
    private static final String KEY_SERVER_ID = "servrId";
    private static final String KEY_SRC = "src";
    private static final String KEY_TITLE = "title";
    private static final String KEY_PUBLISHED = "published";


    public DatabasePrivate(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The column order id, servrId, title, src, published is what the SELECT * readers rely on
        // when they read positions 0 to 4.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_PRIVATE + "("
                + "id INTEGER PRIMARY KEY,"
                + KEY_SERVER_ID + " INTEGER,"
                + KEY_TITLE + " TEXT,"
                + KEY_SRC + " TEXT,"
                + KEY_PUBLISHED + " INTEGER"
                + ")";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change discards every stored row; nothing is migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIVATE);
        // Create tables again
        onCreate(db);
    }

    /**
     * Returns the id SQLite assigned to the new row, or -1 if the insert failed; the adapter's own
     * id is not written.
     */
    public long addDatabasePrivateAdapter(DatabasePrivateAdapter adapter)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, adapter.getTitle());
        values.put(KEY_SERVER_ID, adapter.getServerId());
        values.put(KEY_SRC, adapter.getSrc());
        values.put(KEY_PUBLISHED, adapter.getPublished());
        long id = db.insert(TABLE_PRIVATE, null, values);

        db.close();
        return id;
    }

    public DatabasePrivateAdapter getDatabasePrivateAdapter(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        // The projection lists columns in the constructor's order, so positions 0 to 4 map
        // straight to its parameters.
        Cursor cursor = db.query(true,
                TABLE_PRIVATE,
                new String[] {KEY_ID, KEY_SERVER_ID, KEY_TITLE, KEY_SRC, KEY_PUBLISHED},
                KEY_ID + "=?",
                new String[] {String.valueOf(id)},
                null,
                null,
                null,
                null);
        // An id that is not in the table gives null.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        DatabasePrivateAdapter adapter = new DatabasePrivateAdapter(
                cursor.getInt(0),
                cursor.getInt(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getInt(4));
        cursor.close();
        return adapter;
    }

    public List<DatabasePrivateAdapter> getAllDatabasePrivateAdapters()
    {
        List<DatabasePrivateAdapter> adapterList = new ArrayList<DatabasePrivateAdapter>();
        // rows not yet on the server come first, newest local id first
        String selectQuery = "SELECT  *, CASE WHEN servrId = 0 THEN id ELSE 0 END AS preorder FROM " + TABLE_PRIVATE + " ORDER BY preorder DESC, servrId DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst())
        {
            do
            {
                DatabasePrivateAdapter adapter = new DatabasePrivateAdapter(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4));
                adapterList.add(adapter);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return adapterList;
    }

    public List<DatabasePrivateAdapter> getNotUploadedDatabasePrivateAdapters()
    {
        List<DatabasePrivateAdapter> adapterList = new ArrayList<DatabasePrivateAdapter>();
        // Selects only rows whose server id is still 0, the same rows the listing query puts
        // first.
        String selectQuery = "SELECT  * FROM " + TABLE_PRIVATE + " WHERE servrId=0 ORDER BY servrId DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst())
        {
            do
            {
                DatabasePrivateAdapter adapter = new DatabasePrivateAdapter(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4));
                adapterList.add(adapter);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return adapterList;
    }

    /**
     * Matches on the local id and returns how many rows changed: 0 when no row has that id, at
     * most 1 since id is the key.
     */
    public int updateDatabasePrivateAdapter(DatabasePrivateAdapter adapter)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, adapter.getId());
        values.put(KEY_SERVER_ID, adapter.getServerId());
        values.put(KEY_TITLE, adapter.getTitle());
        values.put(KEY_SRC, adapter.getSrc());
        values.put(KEY_PUBLISHED, adapter.getPublished());
        return db.update(
                TABLE_PRIVATE,
                values,
                KEY_ID + "=?",
                new String[]{
                        String.valueOf(adapter.getId())
                }
        );
    }

    public void deleteDatabasePrivateAdapter(DatabasePrivateAdapter adapter)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by local id only; an id that is not in the table removes nothing and raises no
        // error.
        db.delete(TABLE_PRIVATE,
                KEY_ID + "=?",
                new String[]{
                        String.valueOf(adapter.getId())
                }
        );
        db.close();
    }

    public int getDatabasePrivateAdaptersCount()
    {
        // Counts by running a full select and reading the cursor's row count.
        String countQuery = "SELECT  * FROM " + TABLE_PRIVATE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Empties the table by dropping and recreating it with the current schema, as onUpgrade does,
     * without changing the database version.
     */
    public void dropTable()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIVATE);
        // Create tables again
        onCreate(db);
    }

}
