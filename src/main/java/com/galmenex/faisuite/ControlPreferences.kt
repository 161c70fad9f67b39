package com.galmenex.faisuite

import android.content.Context

/**
 * The Controls tab's favourites, hidden controls and folder mode.
 */
class ControlPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("${ProductProfile.storageNamespace}_controls", Context.MODE_PRIVATE)

    fun favorites(): Set<String> = preferences.getStringSet("favorites", null).orEmpty().toSet()

    fun hidden(): Set<String> = preferences.getStringSet("hidden", null).orEmpty().toSet()

    fun folderMode(): Boolean = preferences.getBoolean("folderMode", false)

    fun setFavorites(ids: Set<String>) {
        preferences.edit().putStringSet("favorites", ids).apply()
    }

    fun setHidden(ids: Set<String>) {
        preferences.edit().putStringSet("hidden", ids).apply()
    }

    fun setFolderMode(enabled: Boolean) {
        preferences.edit().putBoolean("folderMode", enabled).apply()
    }
}
