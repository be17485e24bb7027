/*
 * Room access to the Slave table, keyed by integer id. It offers lookup and delete of a single row
 * by id, observable and direct listings ordered by id, and an insert that replaces a row with the
 * same id. It also provides update and delete by the entity's key, and a wipe of the whole table.
 */
package com.landalix.wsdevreg.database

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

@Dao
interface SlaveDao {
    /**
     * LIKE without wildcards compares the id as text, so 5 matches only 5; an unknown id yields
     * null.
     */
    @Query("SELECT * FROM Slave WHERE id LIKE :arg0")
    fun getSlaveById(id: Int): SlaveEntity?

    // LiveData Support
    @Query("SELECT * FROM Slave ORDER BY id")
    fun getAll(): LiveData<List<SlaveEntity>?>

    @Query("SELECT * FROM Slave ORDER BY id")
    fun getAllEntities(): List<SlaveEntity>

    @Query("DELETE FROM Slave WHERE id LIKE :arg0")
    fun deleteSlaveById(id: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSlave(slaveEntity: SlaveEntity)

    /**
     * Update and Delete match rows by the primary key id; when no row matches, nothing changes and
     * no error is raised.
     */
    @Update
    fun updateSlave(slaveEntity: SlaveEntity)

    @Delete
    fun deleteSlave(slaveEntity: SlaveEntity)

    @Query("DELETE FROM Slave")
    fun clearTable()
}
