/*
 * Room row for one slave device, keyed by an integer id. The columns hum, tmp and power are text
 * defaulting to "--". The columns updated and state default to -1, and rssi defaults to 1.
 */
package com.landalix.wsdevreg.database

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * A plain class rather than a data class, so equals compares references, not column values.
 */
@Entity(tableName = "Slave")
class SlaveEntity (
        @ColumnInfo(name = "id") @PrimaryKey var id: Int = 0,
        @ColumnInfo(name = "name") var name: String = "",
        @ColumnInfo(name = "type") var type: String = "",
        @ColumnInfo(name = "hum") var hum: String = "--",
        @ColumnInfo(name = "tmp") var tmp: String = "--",
        @ColumnInfo(name = "rssi") var rssi: Int = 1,
        @ColumnInfo(name = "updated") var updated: Long = -1,
        @ColumnInfo(name = "state") var state: Int = -1,
        @ColumnInfo(name = "power") var power: String = "--"
)
