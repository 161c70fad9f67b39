/*
 * One manifest control; iconPath and iconHash are null unless the manifest's icon map has its
 * token.
 */
package com.galmenex.faisuite

data class RemoteControl(
    val id: String,
    val label: String,
    val category: String,
    val subcategory: String,
    val iconToken: String,
    val revision: String,
    val enabled: Boolean,
    val acceptsValues: Boolean,
    val iconPath: String?,
    val iconHash: String?,
)
