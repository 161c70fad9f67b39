/*
 * Checks route strings against the Tailscale IPv4 and IPv6 ranges, then turns a valid one into an
 * InetAddress that carries the expected host name with the route's literal address.
 * literalTailnetAddress tries IPv4 first, then IPv6, and rejects anything else.
 */
package com.galmenex.faisuite

import java.net.InetAddress

// Accepts only IPv4 addresses in the Tailscale CGNAT range 100.64.0.0/10.
internal fun normalizeTailscaleRouteV4(value: String?): String {
    val parts = value?.trim().orEmpty().split('.')
    if (parts.size != 4) return ""
    // A part that is not a number returns "" from the whole function, not only from the lambda.
    val octets = parts.map { it.toIntOrNull() ?: return "" }
    if (octets.any { it !in 0..255 }) return ""
    return if (octets[0] == 100 && octets[1] in 64..127) octets.joinToString(".") else ""
}

// Accepts only IPv6 addresses in the Tailscale ULA prefix fd7a:115c::/32.
internal fun normalizeTailscaleRouteV6(value: String?): String {
    val candidate = value?.trim().orEmpty()
    if (candidate.isBlank()) return ""
    return try {
        val address = InetAddress.getByName(candidate).address
        if (address.size == 16 && address[0] == 0xfd.toByte() && address[1] == 0x7a.toByte()
            && address[2] == 0x11.toByte() && address[3] == 0x5c.toByte()
        ) candidate else ""
    } catch (_: Exception) { "" }
}

internal fun literalTailnetAddress(expectedHost: String, routeAddress: String): InetAddress {
    val routeV4 = normalizeTailscaleRouteV4(routeAddress)
    if (routeV4.isNotBlank()) {
        return InetAddress.getByAddress(expectedHost, routeV4.split('.').map { it.toInt().toByte() }.toByteArray())
    }
    val routeV6 = normalizeTailscaleRouteV6(routeAddress)
    // Throws IllegalArgumentException for a route that is in neither range.
    require(routeV6.isNotBlank()) { "Invalid Tailnet route." }
    return InetAddress.getByAddress(expectedHost, InetAddress.getByName(routeV6).address)
}
