/*
 * Groups a product id and mode with the remote controls offered for that product.
 */
package com.galmenex.faisuite

data class RemoteControlManifest(
    val productId: String,
    val mode: String,
    val controls: List<RemoteControl>
)
