/*
 * Room row describing a central unit, keyed by its text id.
 */
package com.landalix.wsdevreg.database

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * Every column has a default, so Kotlin also generates a no-argument constructor that Room can use
 * to build rows.
 */
@Entity(tableName = "CentralUnit")
data class CentralUnitEntity (
        @ColumnInfo(name = "version") var version: String = "",
        @ColumnInfo(name = "connected") var connected: Boolean = false,
        @ColumnInfo(name = "id") @PrimaryKey var id: String = "",
        @ColumnInfo(name = "name") var name: String = "",
        @ColumnInfo(name = "lat") var lat: Double = 0.0,
        @ColumnInfo(name = "lon") var lon: Double = 0.0
)
