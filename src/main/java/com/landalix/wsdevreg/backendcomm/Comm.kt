/*
 * Talks to the backend over HTTP with JSON bodies and turns each reply into one of the small
 * integer codes in the companion instead of throwing. getDevice and the two posting calls all go
 * through open, which joins the configured base URL with a path and sets timeouts. Replies are
 * parsed by toUnit and request bodies are built by toJson, and both use the same keys.
 */
package com.landalix.wsdevreg.backendcomm

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Properties

/**
 * The backend client: JSON over HTTP at the address set in backend.properties. Calls block, so
 * they run off the main thread.
 *
 * GET devices/<id> gives a unit (200) or 404 for an id the backend does not know; POST devices
 * registers a unit, POST devices/<id>/archive archives it; 422 refuses an invalid name.
 */
class Comm(private val baseUrl: String) {

    companion object {
        /**
         * Lazy, so backend.properties, which sits beside this class on the classpath, is read once
         * on first use; its url entry becomes the base URL.
         */
        val instance: Comm by lazy {
            val settings = Properties()
            Comm::class.java.getResourceAsStream("backend.properties").use { settings.load(it) }
            Comm(settings.getProperty("url"))
        }

        const val OK = 1
        const val NOT_FOUND = 2
        const val COMM_ERROR = 3
        const val INVALID_NAME = 4
    }

    fun getDevice(id: String): CentralUnitHolder = try {
        val connection = open("devices/" + URLEncoder.encode(id, "UTF-8"))
        // Reading responseCode sends the request. A 200 parses the body, a 404 means the id is
        // unknown, and any other status counts as a communication error.
        when (connection.responseCode) {
            HttpURLConnection.HTTP_OK -> CentralUnitHolder(OK, toUnit(JSONObject(connection.inputStream.reader().readText())))
            HttpURLConnection.HTTP_NOT_FOUND -> CentralUnitHolder(NOT_FOUND, null)
            else -> CentralUnitHolder(COMM_ERROR, null)
        }
    } catch (e: IOException) {
        CentralUnitHolder(COMM_ERROR, null)
    } catch (e: JSONException) {
        // A malformed body, or one that lacks a key toUnit needs, is reported the same way as a
        // network failure.
        CentralUnitHolder(COMM_ERROR, null)
    }

    /** 1 registered, 4 invalid name, 2 refused, 3 communication error. */
    fun registerDevice(cu: CentralUnit): Int = post("devices", cu)

    /** 1 archived, 2 unknown to the backend, 3 communication error. */
    fun archiveDevice(cu: CentralUnit): Int = post("devices/" + URLEncoder.encode(cu.deviceId, "UTF-8") + "/archive", cu)

    private fun post(path: String, cu: CentralUnit): Int = try {
        val connection = open(path)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(toJson(cu).toString().toByteArray()) }
        // Any status other than 200 and 422 gives NOT_FOUND, which registerDevice's callers read
        // as refused and archiveDevice's callers read as unknown.
        when (connection.responseCode) {
            HttpURLConnection.HTTP_OK -> OK
            422 -> INVALID_NAME
            else -> NOT_FOUND
        }
    } catch (e: IOException) {
        // Connection failures and timeouts both arrive as IOException.
        COMM_ERROR
    }

    /**
     * trimEnd keeps the join to one slash: a base ending in '/' plus the path devices/7 yields
     * .../devices/7 rather than ...//devices/7.
     */
    private fun open(path: String): HttpURLConnection =
            (URL(baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection).apply {
                // Connecting may take up to 5 s and each read up to 10 s; going past either raises
                // an IOException, which the callers map to COMM_ERROR.
                connectTimeout = 5000
                readTimeout = 10000
            }

    /**
     * Every key is read with a getter that throws when the key is missing or has the wrong type,
     * so a partial unit is never built.
     */
    private fun toUnit(json: JSONObject): CentralUnit {
        val sensors = json.getJSONArray("sensors")
        return CentralUnit(json.getString("version"), json.getString("deviceId"), json.getString("deviceName"),
                json.getDouble("lat"), json.getDouble("lon"),
                (0 until sensors.length()).map { sensors.getJSONObject(it) }
                        .map { Slave(it.getInt("id"), it.getString("nodeName"), it.getString("type")) })
    }

    /**
     * Writes the same keys that toUnit reads, with the sensors as an array of id, nodeName and
     * type objects.
     */
    private fun toJson(cu: CentralUnit): JSONObject = JSONObject()
            .put("version", cu.version)
            .put("deviceId", cu.deviceId)
            .put("deviceName", cu.deviceName)
            .put("lat", cu.lat)
            .put("lon", cu.lon)
            .put("sensors", JSONArray(cu.sensors.map {
                JSONObject().put("id", it.id).put("nodeName", it.nodeName).put("type", it.type)
            }))
}
