/*
 * Describes one measured quantity by its magnitude name, long and short unit labels and a float
 * divisor.
 */
package com.pelbetia.sensenfc.model

data class ValueDefinition(
    val magnitude: String,
    val unitLong: String,
    val unitShort: String,
    val divisor: Float
)
