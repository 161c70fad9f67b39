package com.galmenex.faisuite

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * The pairing and the background-alert choice, kept in the app's private preferences.
 */
class ConnectionStore(private val context: Context) {
    private val preferences = context.getSharedPreferences(ProductProfile.storageNamespace, Context.MODE_PRIVATE)

    fun read(): ConnectionSettings = ConnectionSettings(
        preferences.getString("endpoint", null).orEmpty(),
        preferences.getString("deviceId", null).orEmpty(),
        preferences.getString("token", null).orEmpty(),
        preferences.getString("deviceName", null).orEmpty(),
        preferences.getString("routeAddress", null),
        preferences.getString("routeAddressV6", null),
    )

    fun save(settings: ConnectionSettings) {
        preferences.edit()
            .putString("endpoint", settings.endpoint)
            .putString("deviceId", settings.deviceId)
            .putString("token", settings.token)
            .putString("deviceName", settings.deviceName)
            .putString("routeAddress", settings.routeAddress)
            .putString("routeAddressV6", settings.routeAddressV6)
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    fun monitoringEnabled(): Boolean = preferences.getBoolean("monitoringEnabled", false)

    fun setMonitoringEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("monitoringEnabled", enabled).apply()
    }

    /**
     * The active network when it is a VPN (the Tailscale tunnel), else null.
     */
    fun privateVpnNetwork(): Network? {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val network = manager.activeNetwork ?: return null
        val capabilities = manager.getNetworkCapabilities(network) ?: return null
        return network.takeIf { capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
    }
}
