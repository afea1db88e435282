/*
 * Reads an android.nfc.Tag's technologies, and makes the time stamps that the parsers and the UI
 * share.
 */
package com.pelbetia.sensenfc.util

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import java.time.Instant

/** ISO-8601 UTC time stamp, e.g. 2026-12-24T08:15:30.123Z; Instant.parse reads it back. */
fun currentIsoTimestamp(): String = Instant.now().toString()

private fun Tag.has(tech: Class<*>): Boolean = tech.name in techList

fun Tag.isNdef(): Boolean = has(Ndef::class.java)

fun Tag.isNdefFormatable(): Boolean = has(NdefFormatable::class.java)

fun Tag.isNfcV(): Boolean = has(NfcV::class.java)

/** A chip family name from the most specific technology the tag offers. */
fun Tag.guessTagType(): String = when {
    isNfcV() -> "NTAG5 / ISO 15693"
    has(MifareClassic::class.java) -> "MIFARE Classic"
    has(MifareUltralight::class.java) -> "MIFARE Ultralight / NTAG"
    has(IsoDep::class.java) -> "ISO 14443-4"
    has(NfcA::class.java) -> "ISO 14443-A"
    has(NfcB::class.java) -> "ISO 14443-B"
    has(NfcF::class.java) -> "FeliCa"
    else -> "Unknown"
}

/** Tech names without the android.nfc.tech. prefix, e.g. "NfcV", "Ndef". */
fun Tag.simpleTechList(): List<String> = techList.map { it.substringAfterLast('.') }
