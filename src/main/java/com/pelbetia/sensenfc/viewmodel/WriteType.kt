/*
 * Operation that executeWrite performs on the next tag passed to it.
 */
package com.pelbetia.sensenfc.viewmodel

enum class WriteType {
    NDEF_TEXT,
    NDEF_URI,
    SWITCH_NDEF_MODE,
    SWITCH_BULK_MODE
}
