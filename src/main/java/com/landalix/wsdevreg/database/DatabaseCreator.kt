/*
 * Process-wide holder that builds the Room database on a background thread and signals completion
 * through LiveData. createDb passes a one-time guard and sets databaseCreated to false. A worker
 * thread then deletes any existing database file, builds a fresh one and posts true on the main
 * thread. Reading wsDatabase throws until that build assigns it, so callers should wait for true
 * before using it or clearDatabase.
 */
package com.landalix.wsdevreg.database

import android.arch.lifecycle.MutableLiveData
import android.arch.persistence.room.Room
import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.properties.Delegates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DatabaseCreator {

    private val initializing = AtomicBoolean(true)

    var wsDatabase : WSDatabase by Delegates.notNull()

    val databaseCreated = MutableLiveData<Boolean>()

    fun createDb(context: Context) {
        Log.d("DatabaseCreator", "Creating DB from " + Thread.currentThread().name)

        // compareAndSet succeeds only for the first caller; every later call returns here, even
        // after the build has finished.
        if (!initializing.compareAndSet(true, false)) {
            return // Already initializing
        }

        // Setting value directly requires the main thread, so createDb must be called from it.
        databaseCreated.value = false

        thread {
            prepareDatabase(context)
            GlobalScope.launch(Dispatchers.Main) { databaseCreated.value = true }

        }

    }

    fun clearDatabase() {
        wsDatabase.centralUnitDao().clearTable()
        wsDatabase.slaveDao().clearTable()
    }

    internal fun prepareDatabase(context: Context) {
        Log.d("DatabaseCreator", "Starting bg job " + Thread.currentThread().name)
        // Deleting before building means data never survives into a new process.
        context.deleteDatabase(WSDatabase.DATABASE_NAME)
        wsDatabase = Room
                .databaseBuilder(context.applicationContext,
                        WSDatabase::class.java, WSDatabase.DATABASE_NAME).build()
    }

    // Simulate delay
    private fun addDelay() {
        try {
            Thread.sleep(4000)
        } catch (ignored: InterruptedException) {
        }

    }
}
