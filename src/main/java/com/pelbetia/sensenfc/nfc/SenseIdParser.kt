/*
 * Turns a SenseID URL into typed sensor readings. The text after the first '#' holds
 * comma-separated integers. The last path segment before it, with any ".html" removed, picks the
 * SensorType. Each value is matched by position to that type's valueDefinitions and divided by the
 * definition's divisor. Any mismatch, or any exception along the way, makes the result null rather
 * than partial.
 */
package com.pelbetia.sensenfc.nfc

import android.util.Log
import com.pelbetia.sensenfc.model.SensorData
import com.pelbetia.sensenfc.model.SensorType
import com.pelbetia.sensenfc.model.ValueDefinition

/**
 * Object for parsing SenseID URLs from NDEF records and extracting sensor data.
 * Supports multiple sensor types; the last path segment of the URL names the sensor type, e.g.:
 * - .../ids.html#v,t,h
 * - .../ids_fc.html#z,f,v,a,d
 */
class SenseIdParser {

    companion object {
        private const val TAG = "SenseIdParser"
    }

    /**
     * Parse sensor data from a SenseID URL
     * Expected format: <any-url>#value1,value2,...
     * @param url The full URL including the hash and comma-separated values
     * @return ParseResult containing sensor type and values, or null if parsing fails
     */
    fun parseSensorData(url: String): ParseResult? {
        return try {
            // Find the hash separator
            val hashIndex = url.indexOf('#')
            // A '#' that is the last character leaves no values, so "…/ids.html#" is rejected
            // here, as is a URL with no '#' at all.
            if (hashIndex < 0 || hashIndex >= url.length - 1) {
                return null
            }

            // Split at hash - URL part and values part
            val valuesString = url.substring(hashIndex + 1)
            val urlPart = url.substring(0, hashIndex)

            // Determine sensor type from URL
            val sensorType = extractSensorTypeFromPath(urlPart)
            if (sensorType == null) {
                // URL doesn't match any known SenseID pattern
                return null
            }

            // Parse values according to sensor type
            parseValues(sensorType, valuesString)
        } catch (e: Exception) {
            // Every exception is logged at debug level and turned into null, so callers can only
            // tell "no SenseID data", never why.
            Log.d(TAG, "Error parsing sensor data from URL: $url - ${e.message}")
            null
        }
    }

    /**
     * Result of parsing sensor data
     * @param sensorType The detected sensor type
     * @param sensorData List of parsed sensor values
     */
    data class ParseResult(
        val sensorType: SensorType,
        val sensorData: List<SensorData>
    )

    private fun extractSensorTypeFromPath(urlPath: String): SensorType? {
        // Extract filename from path (e.g., "ids.html" from ".../sid/ids.html")
        var filename = urlPath.substringAfterLast('/')

        // Remove .html extension if present
        if (filename.endsWith(".html", ignoreCase = true)) {
            // The check ignores case, so both "ids_fc.html" and "IDS_FC.HTML" lose their
            // 5-character suffix, leaving "ids_fc" or "IDS_FC" as the code.
            filename = filename.dropLast(5)
        }

        // Empty filename means no valid match
        if (filename.isEmpty()) {
            // This happens when the path ends in '/' just before the '#', or is only ".html".
            return null
        }

        // fromCode() returns null for unknown codes
        val type = SensorType.fromCode(filename)
        if (type == null) {
            Log.d(TAG, "Unknown sensor type in path: $filename")
        }
        return type
    }

    private fun parseValues(sensorType: SensorType, valuesString: String): ParseResult? {
        // Values beyond the definitions are ignored, and too few are rejected. For a three-value
        // type, "1,2,3,4" parses the first three, while "1,2" fails.
        val values = valuesString.split(",")

        // Verify we have the expected number of values
        if (values.size < sensorType.valueDefinitions.size) {
            Log.d(TAG, "Not enough values for ${sensorType.code}: expected ${sensorType.valueDefinitions.size}, got ${values.size}")
            return null
        }

        // mapIndexed is inline, so the `return null` in the lambda exits parseValues itself. One
        // non-integer value such as "1,x,3" discards the whole result. Surrounding spaces are
        // trimmed first, so " 215" parses as 215.
        val sensorDataList = sensorType.valueDefinitions.mapIndexed { index, definition ->
            val rawValue = values[index].trim().toIntOrNull() ?: return null

            SensorData(
                magnitude = definition.magnitude,
                unit = definition.unitLong,
                unitShort = definition.unitShort,
                value = rawValue / definition.divisor
            )
        }

        return ParseResult(sensorType, sensorDataList)
    }
}
