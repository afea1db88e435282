/*
 * Holds one scanned tag's identity, technologies and decoded content; mode, sensor type and URL
 * default to null, and so do sensor data and records.
 */
package com.pelbetia.sensenfc.model

data class NfcTag(
    val uid: String,
    val timestamp: String,
    val name: String,
    val description: String,
    val tagType: String,
    val techList: List<String>,
    val mode: TagMode? = null,  // NDEF or BULK mode
    val sensorType: SensorType? = null,  // Type of sensor
    val sensorData: List<SensorData>? = null,
    val ndefRecords: List<NdefRecordData>? = null,  // Decoded NDEF records
    val fullUrl: String? = null
)
