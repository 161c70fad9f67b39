package com.galmenex.faisuite

/**
 * The saved pairing. Route addresses are null or blank when the pairing link gave none.
 */
data class ConnectionSettings(
    val endpoint: String,
    val deviceId: String,
    val token: String,
    val deviceName: String,
    val routeAddress: String?,
    val routeAddressV6: String?
) {
    val paired: Boolean
        get() = endpoint.isNotBlank() && deviceId.isNotBlank() && token.isNotBlank()
}
