/*
 * The two tag modes; NfcStatus starts in NDEF by default.
 */
package com.pelbetia.sensenfc.model

/**
 * Tag operation modes
 */
enum class TagMode {
    NDEF,
    BULK
}
