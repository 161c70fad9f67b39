package com.galmenex.faisuite

import android.net.Network
import java.net.InetAddress
import okhttp3.Dns

internal class TailnetDns(
  private val expectedHost: String,
  private val routeAddress: String,
  private val network: Network?
) : Dns {
  override fun lookup(hostname: String): List<InetAddress> {
    // A blank route address turns the override off.
    return if (routeAddress.isNotBlank() && hostname.equals(expectedHost, ignoreCase = true)) {
      // Resolve only the expected host to the routed address; every other lookup is
      // delegated unchanged, so TLS still validates the hostname used by OkHttp.
      listOf(literalTailnetAddress(expectedHost, routeAddress))
    } else {
      // With a network, lookups go through that network; otherwise system DNS is used.
      network?.getAllByName(hostname)?.toList() ?: Dns.SYSTEM.lookup(hostname)
    }
  }
}
