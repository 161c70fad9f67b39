/*
 * A single chat entry as parsed by RemoteApi: role, content and timestamp.
 */
package com.galmenex.faisuite

data class RemoteChatEvent(val role: String, val content: String, val timestamp: String)
