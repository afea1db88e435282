package com.pelbetia.sensenfc.model

/**
 * Data class for NFC reading status
 */
data class NfcStatus(
    val mode: TagMode = TagMode.NDEF,
    val isScanning: Boolean = false,
    val isNfcAvailable: Boolean = false,
    val isNfcEnabled: Boolean = false,
    val error: String? = null
)
