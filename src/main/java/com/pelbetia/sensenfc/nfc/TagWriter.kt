/*
 * Writes to NFC tags through Android tag technologies and reports write errors as Result values.
 * NDEF content goes through Ndef on tags that already hold NDEF, or through NdefFormatable on
 * blank ones. Mode changes write a fixed 4-byte pattern to block 0x33 with a raw ISO 15693 Write
 * Single Block. That block write opens and closes its own session, or reuses a caller's NfcV
 * session, which must already be connected.
 */
package com.pelbetia.sensenfc.nfc

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.NfcV
import android.util.Log
import com.pelbetia.sensenfc.model.TagMode
import com.pelbetia.sensenfc.util.isNdef
import com.pelbetia.sensenfc.util.isNdefFormatable
import com.pelbetia.sensenfc.util.isNfcV
import java.io.IOException

class TagWriter {

    /**
     * Each mode pattern is exactly 4 bytes, so it passes the size check in
     * writeNfcVBlockConnected. The two patterns differ only in their first byte.
     */
    companion object {
        private const val TAG = "TagWriter"

        // Mode data blocks: block 0x33 (51), 4 bytes, written via NFCV Write Single Block
        private const val MODE_BLOCK = 0x33
        private val NDEF_MODE_DATA = byteArrayOf(0x00, 0x00, 0x00, 0x00)
        private val BULK_MODE_DATA = byteArrayOf(0xAA.toByte(), 0x00, 0x00, 0x00)
    }

    /**
     * Write an NDEF message to the tag.
     * Handles both empty (NDEF-formatable) and existing NDEF tags.
     */
    fun writeNdef(tag: Tag, message: NdefMessage): Result<Unit> {
        // Try writing to existing NDEF tag
        if (tag.isNdef()) {
            // The inner finally closes the connection on every exit, including the early read-only
            // and size returns. Any exception from connect or write is logged and returned as a
            // failure.
            return try {
                val ndef = Ndef.get(tag)
                ndef.connect()
                try {
                    if (!ndef.isWritable) return Result.failure(IOException("Tag is read-only"))
                    // Rejects a message whose serialized length exceeds the tag capacity before
                    // anything is written. For example, a 200-byte message on a 137-byte tag fails
                    // here.
                    if (ndef.maxSize < message.toByteArray().size) {
                        return Result.failure(
                            IOException("Message too large (${message.toByteArray().size} > ${ndef.maxSize})")
                        )
                    }
                    ndef.writeNdefMessage(message)
                    Result.success(Unit)
                } finally {
                    ndef.close()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error writing NDEF: ${e.message}")
                Result.failure(e)
            }
        }

        // Try formatting + writing as NDEF (for empty/blank tags)
        if (tag.isNdefFormatable()) {
            return try {
                val formatable = NdefFormatable.get(tag)
                formatable.connect()
                try {
                    formatable.format(message)
                    Result.success(Unit)
                } finally {
                    formatable.close()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error formatting/writing NDEF: ${e.message}")
                Result.failure(e)
            }
        }

        return Result.failure(IOException("Tag does not support NDEF writing"))
    }

    /**
     * Switch the tag's operating mode (not Android NDEF).
     * Writes mode data to block 0x33 via NFCV Write Single Block.
     */
    fun switchMode(tag: Tag, mode: TagMode): Result<Unit> {
        // Checked first so that a non-NfcV tag gets this specific message instead of the generic
        // one from NfcV.get.
        if (!tag.isNfcV()) return Result.failure(IOException("Tag does not support NfcV (ISO 15693)"))
        val modeData = when (mode) {
            TagMode.NDEF -> NDEF_MODE_DATA
            TagMode.BULK -> BULK_MODE_DATA
        }
        return writeNfcVBlock(tag, MODE_BLOCK, modeData)
    }

    /**
     * Switch mode on an already-connected NfcV. Does NOT close the session.
     * Use when the caller needs to send the mode command while a read session is still open.
     */
    fun switchModeConnected(nfcV: NfcV, tag: Tag, mode: TagMode): Result<Unit> {
        // There is no NfcV check here, because the caller already holds a connected NfcV, and the
        // session stays open afterwards.
        val modeData = when (mode) {
            TagMode.NDEF -> NDEF_MODE_DATA
            TagMode.BULK -> BULK_MODE_DATA
        }
        return writeNfcVBlockConnected(nfcV, tag, MODE_BLOCK, modeData)
    }

    /**
     * Write a single 4-byte NfcV block (NFCV Write Single Block, command 0x21)
     */
    fun writeNfcVBlock(tag: Tag, blockNumber: Int, data: ByteArray): Result<Unit> {
        // NfcV.get yields null for tags that lack this technology.
        val nfcV = NfcV.get(tag) ?: return Result.failure(IOException("NfcV not available"))
        return try {
            // The connection is closed after the write whether it succeeded or failed. On an
            // exception, including a failed require, the catch closes the connection quietly and
            // returns the error.
            nfcV.connect()
            val result = writeNfcVBlockConnected(nfcV, tag, blockNumber, data)
            nfcV.close()
            result
        } catch (e: Exception) {
            Log.e(TAG, "Error writing NfcV block: ${e.message}")
            try { nfcV.close() } catch (_: Exception) {}
            Result.failure(e)
        }
    }

    /** Write a block on an already-connected NfcV — does not connect or close */
    fun writeNfcVBlockConnected(nfcV: NfcV, tag: Tag, blockNumber: Int, data: ByteArray): Result<Unit> {
        require(data.size == 4) { "Block data must be exactly 4 bytes" }
        val uid = tag.id  // LSB first (MSB at uid[7])
        // NFCV Write Single Block:
        // byte 0: flags (0x22 = addressed + high data rate)
        // byte 1: command (0x21 = Write Single Block)
        // bytes 2-(n-1): UID (LSB, MSB at uid[n-1])
        // byte n: block number
        // bytes n+1 to n+4: block data
        val cmd = ByteArray(2 + uid.size + 1 + 4)
        cmd[0] = 0x22
        cmd[1] = 0x21
        uid.copyInto(cmd, 2)
        // Only the low 8 bits are sent, so 0x33 goes out as 0x33 while 300 would become 44. With
        // an 8-byte UID, the command is 15 bytes long.
        cmd[2 + uid.size] = blockNumber.toByte()
        data.copyInto(cmd, 3 + uid.size)
        return try {
            val response = nfcV.transceive(cmd)
            // Success needs a non-empty reply with bit 0 of the first byte clear. For example, a
            // reply of 00 succeeds, while 01 0F fails and is reported as "01 0F".
            if (response.isNotEmpty() && (response[0].toInt() and 0x01) == 0) {
                Result.success(Unit)
            } else {
                Result.failure(IOException("Write failed, response: ${response.joinToString(" ") { "%02X".format(it) }}"))
            }
        } catch (e: IOException) {
            Log.e(TAG, "Error writing block $blockNumber: ${e.message}")
            Result.failure(e)
        }
    }
}
