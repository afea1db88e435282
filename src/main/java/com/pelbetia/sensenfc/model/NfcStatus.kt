package com.pelbetia.sensenfc.model

/**
 * Data class for NFC reading status
 */
data class NfcStatus(
    val mode: TagMode = TagMode.NDEF,
    val isRunning: Boolean = false,
    val isNfcAvailable: Boolean = false,
    val isNfcEnabled: Boolean = false,
    val errorType: String? = null
)
