/*
 * Fixed identity and settings for this build; storageNamespace turns "fai-houdini" into
 * "fai_houdini".
 */
package com.galmenex.faisuite

object ProductProfile {
    val id = "fai-houdini"
    val name = "fAI Remote"
    val tagline = "fAI SUITE COMPANION"
    val profile = "remote"
    val storageNamespace = id.replace("-", "_")
    val controlEnabled = false
}
