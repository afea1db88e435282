package com.pelbetia.sensenfc.model

/**
 * BULK mode data received from NFC tag
 */
data class BulkData(
    val timestamp: String,
    val index: Int,
    val temperature: List<Float>,
    val humidity: List<Float>
)
