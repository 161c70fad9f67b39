package com.galmenex.faisuite

import android.content.Context
import java.io.File

/**
 * Control icons kept as files in the app's cache directory, each named by its content hash.
 */
class ControlIconCache(context: Context) {
    private val directory = File(context.cacheDir, "control-icons")

    fun find(hash: String): File? = File(directory, hash).takeIf { it.isFile }

    fun put(hash: String, bytes: ByteArray) {
        directory.mkdirs()
        File(directory, hash).writeBytes(bytes)
    }

    /**
     * Deletes every cached icon whose hash is not in keep.
     */
    fun prune(keep: Set<String>) {
        directory.listFiles()?.filter { it.name !in keep }?.forEach { it.delete() }
    }
}
