/*
 * Checks the app's pure rule functions against inputs built by hand. These cover PNG validation of
 * byte streams assembled in memory, normalization of Tailscale IPv4 and IPv6 routes, building a
 * literal tailnet address, the host override TailnetDns applies, and RemoteProtocol's choice of
 * product and scheduler contract. The private helpers build a PNG chunk by chunk, so each failing
 * case breaks exactly one property of an otherwise valid image.
 */
package com.galmenex.faisuite

import com.galmenex.faisuite.stubs.WorkstationStandIn
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Lays out one PNG chunk: the data length as a 4-byte big-endian int, the type letters, the
     * data, then a CRC32 over type plus data. An empty IEND chunk therefore takes 4 + 4 + 0 + 4 =
     * 12 bytes.
     */
    private fun chunk(type: String, data: ByteArray): ByteArray {
        val typed = type.toByteArray() + data
        // CRC32 yields a Long, and toInt keeps its low 32 bits, which are exactly the four bytes
        // putInt writes.
        val crc = CRC32().apply { update(typed) }.value.toInt()
        return ByteBuffer.allocate(data.size + 12).putInt(data.size).put(typed).putInt(crc).array()
    }

    private fun deflate(bytes: ByteArray) =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()

    private fun png(colorType: Int, vararg chunks: ByteArray): ByteArray {
        // Only 10 of the 13 header bytes are written: width 1, height 1, bit depth 8 and the
        // colour type. Compression, filter and interlace stay zero.
        val header = ByteBuffer.allocate(13).putInt(1).putInt(1).put(8).put(colorType.toByte()).array()
        val signature = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 0x1A, 10)
        return chunks.fold(signature + chunk("IHDR", header)) { bytes, next -> bytes + next }
    }

    @Test
    fun validPngAcceptsOnlyCompleteSmallImages() {
        // One scanline for the 1×1 image: filter byte 0, then three RGB samples.
        val rgb = chunk("IDAT", deflate(byteArrayOf(0, 10, 20, 30)))
        val end = chunk("IEND", ByteArray(0))
        assertTrue(validPng(png(2, rgb, end)))
        // Incrementing the last byte changes only the stored CRC, so the chunk's data is intact
        // but its checksum no longer matches.
        assertFalse(validPng(png(2, rgb.copyOf().also { it[it.lastIndex]++ }, end)))
        val deflated = deflate(byteArrayOf(0, 10, 20, 30))
        // Cutting the final four bytes removes the zlib stream's Adler-32 trailer, leaving
        // truncated image data.
        assertFalse(validPng(png(2, chunk("IDAT", deflated.copyOf(deflated.size - 4)), end)))
        // Any chunk placed after IEND is expected to make the file invalid.
        assertFalse(validPng(png(2, rgb, end, chunk("tEXt", "late".toByteArray()))))
        val indexed = chunk("IDAT", deflate(byteArrayOf(0, 0)))
        // With colour type 3, the single data byte after the filter byte is a palette index. The
        // file is accepted only when a PLTE chunk precedes the data, as the next assertion shows.
        assertTrue(validPng(png(3, chunk("PLTE", byteArrayOf(1, 2, 3)), indexed, end)))
        assertFalse(validPng(png(3, indexed, end)))
        // Two 140,000-byte text chunks add about 280 KB, which is expected to exceed the size
        // validPng accepts even though the pixels are valid.
        val padding = chunk("tEXt", ByteArray(140_000))
        assertFalse(validPng(png(2, padding, padding, rgb, end)))
    }

    @Test
    fun tailscaleRoutesStayInsideTheirRanges() {
        assertEquals("100.64.0.1", normalizeTailscaleRouteV4(" 100.64.0.1 "))
        assertEquals("100.127.255.254", normalizeTailscaleRouteV4("100.127.255.254"))
        // Out-of-range, malformed, three-part and null inputs must all give an empty result rather
        // than throw.
        listOf("100.128.0.1", "100.63.255.255", "10.0.0.1", "100.64.0", "100.64.0.256", "a.b.c.d", null).forEach {
            assertEquals("", normalizeTailscaleRouteV4(it))
        }
        assertEquals("fd7a:115c:a1e0::1", normalizeTailscaleRouteV6("fd7a:115c:a1e0::1"))
        listOf("fd7a:115d::1", "fd7a:115c::zz", "100.64.0.1", " ", null).forEach { assertEquals("", normalizeTailscaleRouteV6(it)) }
        // The result keeps the given host name alongside the literal route address.
        val v4 = literalTailnetAddress("box.ts.net", "100.100.1.2")
        assertEquals("box.ts.net" to "100.100.1.2", v4.hostName to v4.hostAddress)
        assertEquals(InetAddress.getByName("fd7a:115c::2"), literalTailnetAddress("box.ts.net", "fd7a:115c::2"))
        assertEquals("Invalid Tailnet route.", assertThrows(IllegalArgumentException::class.java) { literalTailnetAddress("box.ts.net", "192.168.1.2") }.message)
    }

    @Test
    fun tailnetDnsOverridesOnlyTheExpectedHost() {
        val routed = TailnetDns(WorkstationStandIn.HOST, "100.101.102.103", null)
        // Upper-casing the name checks that the host match ignores case.
        assertEquals(listOf("100.101.102.103"), routed.lookup(WorkstationStandIn.HOST.uppercase()).map { it.hostAddress })
        val other = TailnetDns("other.example.ts.net", "100.101.102.103", null)
        // A non-matching host, or an empty route as in the next case, falls through to ordinary
        // resolution, which this test JVM answers with the loopback address.
        assertEquals(listOf("127.0.0.1"), other.lookup(WorkstationStandIn.HOST).map { it.hostAddress })
        val unrouted = TailnetDns(WorkstationStandIn.HOST, "", null)
        assertEquals(listOf("127.0.0.1"), unrouted.lookup(WorkstationStandIn.HOST).map { it.hostAddress })
    }

    @Test
    fun remoteProtocolPicksTheProductAndTheSchedulerContract() {
        // A null or blank product falls back to the default, and given ids are trimmed.
        assertEquals("fai-houdini", RemoteProtocol.productId(null))
        assertEquals("fai-houdini", RemoteProtocol.productId("  "))
        assertEquals("fai-blender", RemoteProtocol.productId(" fai-blender "))
        // The current contract needs protocol version 2 or higher and a product other than the
        // default.
        assertTrue(RemoteProtocol.usesCurrentSchedulerContract(2, "fai-blender"))
        assertTrue(RemoteProtocol.usesCurrentSchedulerContract(3, " fai-unreal "))
        assertFalse(RemoteProtocol.usesCurrentSchedulerContract(1, "fai-blender"))
        assertFalse(RemoteProtocol.usesCurrentSchedulerContract(2, "fai-houdini"))
        assertFalse(RemoteProtocol.usesCurrentSchedulerContract(2, null))
    }
}
