package com.lanrizo.theorytest.db.dbassethelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a database shipped in assets/databases/<name>. The asset is copied on first open, and
 * again over the stored copy when the caller's version is higher than the stored user_version
 * (the asset carries the new version); onDatabaseReplaced(context) then runs.
 */
public class SQLiteAssetHelper extends SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private boolean replaceWithAsset;

    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
        this.name = name;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        File file = context.getDatabasePath(name);
        if (!file.exists()) {
            copyAsset(file);
        }
        SQLiteDatabase db = super.getWritableDatabase();
        if (replaceWithAsset) {
            // onUpgrade saw an older stored version: the new asset takes the stored copy's place.
            replaceWithAsset = false;
            close();
            context.deleteDatabase(name);
            copyAsset(file);
            db = super.getWritableDatabase();
            onDatabaseReplaced(context);
        }
        return db;
    }

    // Called after the stored database was replaced by a newer asset.
    public void onDatabaseReplaced(Context context) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The database comes from the asset, so there is nothing to create.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        replaceWithAsset = true;
    }

    private void copyAsset(File file) {
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open("databases/" + name);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not copy databases/" + name, e);
        }
    }
}
