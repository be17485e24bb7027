/*
 * Room access to the CentralUnit table: an insert that overwrites any row with the same id, two
 * reads of the table (observable and direct), and a wipe.
 */
package com.landalix.wsdevreg.database

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

@Dao
interface CentralUnitDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun create(centralUnit: CentralUnitEntity)
    /**
     * Every row is selected but only one entity is returned, so Room maps the first row found;
     * observers receive null while the table is empty.
     */
    @Query("SELECT * FROM CentralUnit")
    fun get(): LiveData<CentralUnitEntity?>
    /**
     * Null while no unit is stored.
     */
    @Query("SELECT * FROM CentralUnit")
    fun getEntity(): CentralUnitEntity?
    @Query("DELETE FROM CentralUnit")
    fun clearTable()
}
