/*
 * One reading: magnitude name, long and short unit labels, and numeric value.
 */
package com.pelbetia.sensenfc.model

data class SensorData(
    val magnitude: String,
    val unit: String,
    val unitShort: String,
    val value: Float
)
