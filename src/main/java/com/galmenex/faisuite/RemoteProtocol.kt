/*
 * Normalizes product ids and decides, from protocol version and product, whether the current
 * scheduler contract applies.
 */
package com.galmenex.faisuite

object RemoteProtocol {
    const val legacyProductId = "fai-houdini"

    /**
     * Trims first, so null, empty or whitespace-only input such as "  " all fall back to the
     * legacy id.
     */
    fun productId(value: String?): String {
        val trimmed = value?.trim()
        return trimmed.takeUnless { it.isNullOrEmpty() } ?: legacyProductId
    }

    /**
     * Needs version 2 or above and a normalized id of fai-blender or fai-unreal; a null id becomes
     * fai-houdini, giving false.
     */
    fun usesCurrentSchedulerContract(protocolVersion: Int, productId: String?): Boolean =
        protocolVersion >= 2 &&
            productId(productId) in setOf("fai-blender", "fai-unreal")
}
