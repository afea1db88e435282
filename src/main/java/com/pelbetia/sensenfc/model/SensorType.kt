/*
 * Lists the sensor kinds, each with a code and the value definitions it reports; RHAT is currently
 * the only entry.
 */
package com.pelbetia.sensenfc.model

/**
 * Sensor types with their magnitude definitions
 */
enum class SensorType(
    val code: String,
    val displayName: String,
    val valueDefinitions: List<ValueDefinition>
) {
    RHAT(
        code = "RHAT",
        displayName = "Humidity & Temperature",
        valueDefinitions = listOf(
            ValueDefinition("Temperature", "Celsius", "°C", 100f),
            ValueDefinition("Humidity", "Percent", "%", 100f)
        )
    );

    companion object {
        fun fromCode(code: String): SensorType? {
            // Matching ignores case, so "rhat" yields RHAT, and an unknown code returns null.
            return entries.find { it.code.equals(code, ignoreCase = true) }
        }
    }
}
