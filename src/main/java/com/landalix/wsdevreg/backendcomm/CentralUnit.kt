package com.landalix.wsdevreg.backendcomm

/**
 * A central unit as the backend knows it, with its sensors.
 */
data class CentralUnit(
        val version: String,
        val deviceId: String,
        var deviceName: String,
        val lat: Double,
        val lon: Double,
        val sensors: List<Slave>
)

data class Slave(val id: Int, val nodeName: String, val type: String)

/**
 * The outcome of a lookup: status 1 known unit (cu set), 2 new unit, 3 communication error.
 */
data class CentralUnitHolder(val status: Int, val cu: CentralUnit?)
