/*
 * Creates the library's SQLite database on first open: onCreate makes the state and operator
 * tables and fills them from string arrays shipped in the resources. The file name and version
 * come from AppInfo, so AppInfo.load must have run before the first helper is built. A higher
 * shipped version makes onUpgrade drop both tables and rebuild them from the resources.
 */
package com.allmodulelib.HelperLib;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allmodulelib.R;
import com.nornenix.BeansLib.AppInfo;

/**
 * The library's database. Its schema ships here; the state table is filled from the shipped state
 * list (res/values/arrays.xml), leaving out its "Select State" prompt, so the forms offer states only.
 * The operator table holds the operators of the agent's services, filled from the shipped operator
 * list (res/values/arrays_operators.xml).
 */
public class DatabaseHelper extends SQLiteOpenHelper implements DbTables {
    public static final String STATE_ID = "StateId";
    public static final String STATE_NAME = "StateName";
    public static final String SERVICE_ID = "ServiceId";
    public static final String SERVICE_TYPE = "ServiceType";
    public static final String OPERATOR_CODE = "OperatorCode";
    public static final String OPERATOR_NAME = "OperatorName";

    /**
     * Kept because SQLiteOpenHelper calls onCreate later with only the database, and the arrays
     * are read from resources.
     */
    private final Context context;

    public DatabaseHelper(Context context) {
        this(context, "NP" + AppInfo.getAppName(), null, AppInfo.getDbVersion());
    }

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + STATE_TABLE + " (" + STATE_ID + " INTEGER PRIMARY KEY, " + STATE_NAME + " TEXT)");
        db.execSQL("CREATE TABLE " + OPERATOR_TABLE + " (" + SERVICE_ID + " TEXT, " + SERVICE_TYPE + " TEXT, "
                + OPERATOR_CODE + " TEXT, " + OPERATOR_NAME + " TEXT)");
        String[] names = context.getResources().getStringArray(R.array.npstateOption);
        String[] ids = context.getResources().getStringArray(R.array.npstateID);
        // Starts at 1 to skip the prompt at entry 0. ids is read at the same index, so the two
        // arrays must match in length and each id past the first must parse as an integer.
        // Example: names [prompt, A, B] with ids [-, 5, 9] insert (5, A) and (9, B).
        for (int i = 1; i < names.length; i++) {
            ContentValues row = new ContentValues();
            row.put(STATE_ID, Integer.parseInt(ids[i]));
            row.put(STATE_NAME, names[i]);
            db.insert(STATE_TABLE, null, row);
        }
        String[] services = context.getResources().getStringArray(R.array.operatorServiceID);
        String[] types = context.getResources().getStringArray(R.array.operatorType);
        String[] codes = context.getResources().getStringArray(R.array.operatorCode);
        String[] operators = context.getResources().getStringArray(R.array.operatorName);
        // Runs over the name array's length and takes the i-th entry of all four arrays, so they
        // must line up entry for entry.
        for (int i = 0; i < operators.length; i++) {
            ContentValues row = new ContentValues();
            row.put(SERVICE_ID, services[i]);
            row.put(SERVICE_TYPE, types[i]);
            row.put(OPERATOR_CODE, codes[i]);
            row.put(OPERATOR_NAME, operators[i]);
            db.insert(OPERATOR_TABLE, null, row);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + STATE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + OPERATOR_TABLE);
        onCreate(db);
    }
}
