/*
 * Silent form of ControlToggleAction: toggles the control's id in the hidden set while hidden
 * controls are shown, otherwise in favorites, and persists that set without touching status.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState

internal class ControlToggleSectionAction(private val control: RemoteControl, private val preferences: ControlPreferences, private val showHidden: MutableState<Boolean>, private val hidden: MutableState<Set<String>>, private val favorites: MutableState<Set<String>>) : () -> Unit { override fun invoke() { if (showHidden.value) { hidden.value = toggle(hidden.value, control.id); preferences.setHidden(hidden.value) } else { favorites.value = toggle(favorites.value, control.id); preferences.setFavorites(favorites.value) } } }
