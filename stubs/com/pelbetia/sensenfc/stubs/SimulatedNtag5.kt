/*
 * Stand-in for a device: a plain simulated NTAG5 sensor tag, not the chip or its firmware. It is
 * the tag service behind an android.nfc.Tag, so the app's Ndef, NfcV and NdefFormatable calls
 * reach its memory of 4-byte blocks: the data area 0x00-0x31, the index block 0x32 and the mode
 * block 0x33 (AA 00 00 00 = BULK, anything else NDEF). It answers the ISO 15693 commands read
 * single (0x20), read multiple (0x23) and write single (0x21), addressed by its UID. The data area
 * shows the NDEF memory in NDEF mode and the sensor log in BULK mode; the run fills both and
 * writes change them.
 */
package com.pelbetia.sensenfc.stubs

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.os.Bundle
import android.os.IBinder

class SimulatedNtag5(private val uid: ByteArray, ndef: NdefMessage? = null, bulk: Boolean = false) : INfcTag {

    private val ndefArea = ByteArray(DATA_BYTES)
    private val logArea = ByteArray(DATA_BYTES)
    private var index = 0
    private var modeBlock = if (bulk) BULK else ByteArray(4)

    /** False once the tag is taken away from the phone: every later command fails as tag lost. */
    @Volatile var present = true

    /** Every block written by a command, in order, as "block:hex". */
    val writes = mutableListOf<String>()

    init {
        ndef?.let { writeNdef(it) }
    }

    private val isBulk get() = modeBlock.contentEquals(BULK)
    private val dataArea get() = if (isBulk) logArea else ndefArea

    /** The android.nfc.Tag that the phone's reader hands to the app for this tag now. */
    fun tag(): Tag {
        val nfcV = Bundle().apply { putByte("respflags", 0); putByte("dsfid", 0) }
        val ndef = Bundle().apply {
            putParcelable("ndefmsg", readNdef())
            putInt("ndefmaxlength", DATA_BYTES - 7)
            putInt("ndefcardstate", NDEF_READ_WRITE)
            putInt("ndeftype", NDEF_TYPE_OTHER)
        }
        return if (hasNdef()) Tag(uid, intArrayOf(NFC_V, NDEF), arrayOf(nfcV, ndef), 1, 0, this)
        else Tag(uid, intArrayOf(NFC_V, NDEF_FORMATABLE), arrayOf(nfcV, Bundle()), 1, 0, this)
    }

    /** Logs one full data area of samples (temperature, humidity pairs) and advances the index. */
    @Synchronized
    fun log(samples: List<Pair<Float, Float>>) {
        logArea.fill(0)
        samples.take(DATA_BYTES / 4).forEachIndexed { i, (temperature, humidity) ->
            putUint16(logArea, i * 4, Math.round(temperature * 100))
            putUint16(logArea, i * 4 + 2, Math.round(humidity * 100))
        }
        index++
    }

    /** The NDEF message the tag holds, whatever the mode. */
    @Synchronized
    fun readNdef(): NdefMessage? {
        if (ndefArea[0] != CC[0] || ndefArea[1] != CC[1] || ndefArea[4] != TLV_NDEF) return null
        val length = ndefArea[5].toInt() and 0xFF
        return if (length == 0) null else NdefMessage(ndefArea.copyOfRange(6, 6 + length))
    }

    private fun hasNdef() = !isBulk && ndefArea[0] == CC[0] && ndefArea[1] == CC[1]

    private fun writeNdef(message: NdefMessage) {
        val bytes = message.toByteArray()
        ndefArea.fill(0)
        CC.copyInto(ndefArea)
        ndefArea[4] = TLV_NDEF
        ndefArea[5] = bytes.size.toByte()
        bytes.copyInto(ndefArea, 6)
        ndefArea[6 + bytes.size] = TLV_TERMINATOR
    }

    @Synchronized
    private fun readBlock(block: Int): ByteArray = when (block) {
        in 0 until DATA_BLOCKS -> dataArea.copyOfRange(block * 4, block * 4 + 4)
        INDEX_BLOCK -> ByteArray(4).also { putUint16(it, 0, index and 0xFFFF); putUint16(it, 2, index ushr 16) }
        else -> modeBlock.copyOf()
    }

    @Synchronized
    private fun writeBlock(block: Int, data: ByteArray) {
        writes += "$block:" + data.joinToString("") { "%02X".format(it) }
        when (block) {
            in 0 until DATA_BLOCKS -> data.copyInto(dataArea, block * 4)
            INDEX_BLOCK -> index = (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8) or
                ((data[2].toInt() and 0xFF) shl 16) or ((data[3].toInt() and 0xFF) shl 24)
            else -> modeBlock = data.copyOf()
        }
    }

    /** Answers one ISO 15693 frame: flags, command, UID when addressed, then the parameters. */
    private fun answer(frame: ByteArray): ByteArray? {
        if (frame.size < 2) return null
        var at = 2
        if (frame[0].toInt() and ADDRESSED != 0) {
            if (frame.size < 2 + uid.size || !frame.copyOfRange(2, 2 + uid.size).contentEquals(uid)) return null
            at += uid.size
        }
        val params = frame.copyOfRange(at, frame.size).map { it.toInt() and 0xFF }
        fun inRange(first: Int, count: Int) = first >= 0 && first + count <= BLOCKS
        return when (frame[1].toInt() and 0xFF) {
            READ_SINGLE -> if (params.isNotEmpty() && inRange(params[0], 1)) OK + readBlock(params[0]) else OUT_OF_RANGE
            READ_MULTIPLE -> if (params.size >= 2 && inRange(params[0], params[1] + 1)) {
                (params[0]..params[0] + params[1]).fold(OK) { acc, block -> acc + readBlock(block) }
            } else OUT_OF_RANGE
            WRITE_SINGLE -> if (params.size >= 5 && inRange(params[0], 1)) {
                writeBlock(params[0], frame.copyOfRange(at + 1, at + 5)); OK
            } else OUT_OF_RANGE
            else -> NOT_SUPPORTED
        }
    }

    private fun status() = if (present) SUCCESS else ERROR_IO

    override fun connect(handle: Int, technology: Int) = status()
    override fun reconnect(handle: Int) = status()
    override fun getTechList(handle: Int) = tag().techCodeList
    override fun isNdef(handle: Int) = present && hasNdef()
    override fun isPresent(handle: Int) = present

    override fun transceive(handle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
        if (!present) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
        val response = answer(data) ?: return TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
        return TransceiveResult(TransceiveResult.RESULT_SUCCESS, response)
    }

    override fun ndefRead(handle: Int): NdefMessage? = if (present) readNdef() else null

    @Synchronized
    override fun ndefWrite(handle: Int, message: NdefMessage): Int {
        if (!present) return ERROR_IO
        if (message.toByteArray().size > 0xFF || message.toByteArray().size > DATA_BYTES - 7) return ERROR_IO
        writeNdef(message)
        return SUCCESS
    }

    @Synchronized
    override fun formatNdef(handle: Int, key: ByteArray?): Int {
        if (!present || isBulk) return ERROR_IO
        ndefArea.fill(0)
        CC.copyInto(ndefArea)
        ndefArea[4] = TLV_NDEF
        ndefArea[6] = TLV_TERMINATOR
        return SUCCESS
    }

    override fun ndefMakeReadOnly(handle: Int) = ERROR_IO
    override fun ndefIsWritable(handle: Int) = true
    override fun rediscover(handle: Int): Tag = tag()
    override fun setTimeout(technology: Int, timeout: Int) = SUCCESS
    override fun getTimeout(technology: Int) = 0
    override fun resetTimeouts() {}
    override fun canMakeReadOnly(ndefType: Int) = false
    override fun getMaxTransceiveLength(technology: Int) = 253
    override fun getExtendedLengthApdusSupported() = false
    override fun isTagUpToDate(cookie: Long) = true
    override fun asBinder(): IBinder? = null

    private companion object {
        const val DATA_BLOCKS = 0x32
        const val DATA_BYTES = DATA_BLOCKS * 4
        const val INDEX_BLOCK = 0x32
        const val BLOCKS = 0x34
        const val ADDRESSED = 0x20
        const val READ_SINGLE = 0x20
        const val WRITE_SINGLE = 0x21
        const val READ_MULTIPLE = 0x23
        const val NFC_V = 5
        const val NDEF = 6
        const val NDEF_FORMATABLE = 7
        const val NDEF_READ_WRITE = 2
        const val NDEF_TYPE_OTHER = -1
        const val SUCCESS = 0
        const val ERROR_IO = -1
        const val TLV_NDEF: Byte = 0x03
        const val TLV_TERMINATOR: Byte = 0xFE.toByte()
        val CC = byteArrayOf(0xE1.toByte(), 0x40, (DATA_BYTES / 8).toByte(), 0x00)
        val BULK = byteArrayOf(0xAA.toByte(), 0, 0, 0)
        val OK = byteArrayOf(0x00)
        val OUT_OF_RANGE = byteArrayOf(0x01, 0x10)
        val NOT_SUPPORTED = byteArrayOf(0x01, 0x01)

        fun putUint16(into: ByteArray, at: Int, value: Int) {
            into[at] = value.toByte()
            into[at + 1] = (value shr 8).toByte()
        }
    }
}
