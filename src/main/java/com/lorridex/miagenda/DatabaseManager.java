/*
 * Shares one SQLiteDatabase through a reference-counted singleton. initializeInstance2 must run
 * before getInstance, which otherwise throws IllegalStateException. Each openDatabase raises the
 * count and opens the writable database only when the count goes from 0 to 1. Each closeDatabase
 * lowers it and closes the database only at 0, so every open needs exactly one matching close.
 */
package com.lorridex.miagenda;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * @descripcion: Gestiona el acceso a la base de datos.
 */
public class DatabaseManager
{
    private static DatabaseManager instance;
    private static SQLiteOpenHelper dbHelper;

    private AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;

    public static synchronized DatabaseManager getInstance() 
    {
        if (instance == null) 
        {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * Only the first call creates the instance and stores its helper; later calls, with any
     * helper, change nothing.
     */
    public static synchronized void initializeInstance2(SQLiteOpenHelper helper)
    {
        if (instance == null) 
        {
            instance = new DatabaseManager();
            dbHelper = helper;
        }
    }

    public synchronized void closeDatabase() 
    {
        // With two callers holding the database, the first close takes the count from 2 to 1 and
        // leaves it open, and the second close closes it.
        if(openCount.decrementAndGet() == 0) 
        {
            database.close();
        }
    }

    public synchronized SQLiteDatabase openDatabase()
    {
        if(openCount.incrementAndGet() == 1) 
        {
            database = dbHelper.getWritableDatabase();
        }
        
        return database;
    }
}
