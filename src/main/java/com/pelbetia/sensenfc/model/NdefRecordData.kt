package com.pelbetia.sensenfc.model

/**
 * Represents an NDEF record from an NFC tag
 */
data class NdefRecordData(
    val tnf: Short,
    val type: String,
    val payload: String
)
