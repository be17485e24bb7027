/*
 * Room database joining the CentralUnit and Slave tables at schema version 1, with one DAO per
 * table.
 */
package com.landalix.wsdevreg.database

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

@Database(entities = [CentralUnitEntity::class, SlaveEntity::class], version = 1)
abstract  class WSDatabase : RoomDatabase() {
    abstract fun centralUnitDao(): CentralUnitDao
    abstract fun slaveDao(): SlaveDao
    companion object {
        /**
         * File name that DatabaseCreator both deletes and rebuilds.
         */
        internal val DATABASE_NAME = "ws-db"
    }
}
