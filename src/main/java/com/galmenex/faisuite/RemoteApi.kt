package com.galmenex.faisuite

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import org.json.JSONObject

/**
 * Accepts only a complete, non-interlaced PNG of at most 256 KiB. Chunk order, CRCs and header
 * fields are checked, then the image data is inflated to confirm its exact size and row filter
 * bytes.
 */
fun validPng(bytes: ByteArray): Boolean {
    if (bytes.size !in 57..262_144 ||
        !bytes.copyOfRange(0, 8).contentEquals(
            byteArrayOf(
                0x89.toByte(),
                'P'.code.toByte(),
                'N'.code.toByte(),
                'G'.code.toByte(),
                '\r'.code.toByte(),
                '\n'.code.toByte(),
                0x1A,
                '\n'.code.toByte(),
            ),
        )
    ) return false
    var offset = 8
    var sawHeader = false
    var sawData = false
    var dataEnded = false
    var sawEnd = false
    var width = 0L
    var height = 0L
    var bitDepth = -1
    var colorType = -1
    var interlace = -1
    var sawPalette = false
    val compressed = ByteArrayOutputStream()
    while (offset < bytes.size) {
        if (bytes.size - offset < 12) return false
        val length = pngUInt(bytes, offset)
        // Compared as Long so a huge length cannot overflow. The length, type, data and CRC must
        // all fit in the remaining bytes.
        if (length > 262_144 || length > bytes.size.toLong() - offset - 12) return false
        val chunkLength = length.toInt()
        val type = bytes.copyOfRange(offset + 4, offset + 8)
        // Chunk type bytes must be ASCII letters.
        if (!type.all { it.toInt().and(0xFF) in 65..90 || it.toInt().and(0xFF) in 97..122 }) return false
        val crc = CRC32().apply {
            // The CRC covers the type and data, not the length field.
            update(bytes, offset + 4, chunkLength + 4)
        }.value
        if (crc != pngUInt(bytes, offset + 8 + chunkLength)) return false
        val name = String(type, Charsets.US_ASCII)
        if (!sawHeader && name != "IHDR") return false
        when (name) {
            "IHDR" -> {
                // IHDR must be the first chunk, right after the signature, and exactly 13 bytes.
                if (sawHeader || chunkLength != 13 || offset != 8) return false
                width = pngUInt(bytes, offset + 8)
                height = pngUInt(bytes, offset + 12)
                bitDepth = bytes[offset + 16].toInt().and(0xFF)
                colorType = bytes[offset + 17].toInt().and(0xFF)
                interlace = bytes[offset + 20].toInt().and(0xFF)
                val validDepth = when (colorType) {
                    0 -> bitDepth in setOf(1, 2, 4, 8, 16)
                    2, 4, 6 -> bitDepth in setOf(8, 16)
                    3 -> bitDepth in setOf(1, 2, 4, 8)
                    else -> false
                }
                // Compression, filter and interlace methods must be 0, which the row-size formula
                // below relies on.
                if (width !in 1..4096L || height !in 1..4096L || !validDepth ||
                    bytes[offset + 18].toInt() != 0 || bytes[offset + 19].toInt() != 0 || interlace != 0
                ) return false
                sawHeader = true
            }
            "PLTE" -> {
                // A palette is allowed only before image data and never for gray types 0 or 4.
                if (!sawHeader || sawPalette || sawData || chunkLength !in 3..768 ||
                    chunkLength % 3 != 0 || colorType in setOf(0, 4)
                ) return false
                sawPalette = true
            }
            "IDAT" -> {
                if (!sawHeader || sawEnd || dataEnded || chunkLength == 0 ||
                    compressed.size().toLong() + chunkLength > 262_144
                ) return false
                compressed.write(bytes, offset + 8, chunkLength)
                sawData = true
            }
            "IEND" -> {
                // IEND must end the byte array exactly.
                if (!sawHeader || !sawData || sawEnd || chunkLength != 0 ||
                    (colorType == 3 && !sawPalette) || offset + 12 != bytes.size
                ) return false
                sawEnd = true
            }
            else -> {
                // Image data must be contiguous; any other chunk closes the IDAT run.
                if (sawData) dataEnded = true
                // An uppercase first letter marks a critical chunk; unknown ones are rejected and
                // others skipped.
                if (type[0].toInt().and(0xFF) in 65..90) return false
            }
        }
        offset += chunkLength + 12
    }
    if (!sawHeader || !sawData || !sawEnd || offset != bytes.size) return false
    val samples = when (colorType) { 0 -> 1; 2 -> 3; 3 -> 1; 4 -> 2; 6 -> 4; else -> return false }
    // Example: width 100, RGB, 8 bits gives (100*3*8+7)/8 = 300 bytes. Each row adds one filter
    // byte, so 301 per row.
    val rowBytes = (width * samples * bitDepth + 7) / 8
    val expected = height * (rowBytes + 1)
    if (expected !in 1..2_097_152L) return false
    val expectedBytes = expected.toInt()
    // One spare byte lets surplus inflated data show up as filled > expectedBytes.
    val decompressed = ByteArray(expectedBytes + 1)
    val inflater = Inflater()
    try {
        inflater.setInput(compressed.toByteArray())
        var filled = 0
        while (!inflater.finished() && filled < decompressed.size) {
            val read = inflater.inflate(decompressed, filled, decompressed.size - filled)
            // A truncated stream or a preset dictionary stops progress and fails.
            if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) return false
            if (read == 0 && !inflater.finished()) return false
            filled += read
        }
        // Every row must begin with filter type 0..4.
        return filled == expectedBytes && inflater.finished() && inflater.remaining == 0 &&
            (0 until height.toInt()).all { (decompressed[it * (rowBytes.toInt() + 1)].toInt().and(0xFF)) <= 4 }
    } catch (e: DataFormatException) {
        return false
    } finally {
        // Frees the inflater's native memory on every path.
        inflater.end()
    }
}

/**
 * Big-endian unsigned 32-bit value, returned as Long so it is never negative.
 */
private fun pngUInt(bytes: ByteArray, offset: Int): Long =
    (bytes[offset].toLong().and(0xFF) shl 24) or
        (bytes[offset + 1].toLong().and(0xFF) shl 16) or
        (bytes[offset + 2].toLong().and(0xFF) shl 8) or
        bytes[offset + 3].toLong().and(0xFF)

/**
 * An absent key or JSON null gives null instead of optInt's default 0.
 */
internal fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null

internal fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key) else null
