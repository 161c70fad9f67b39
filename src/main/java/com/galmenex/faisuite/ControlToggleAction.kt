/*
 * Click handler that passes the control's id through toggle on the hidden set while hidden
 * controls are shown, otherwise on favorites, then persists whichever set changed.
 */
package com.galmenex.faisuite

import androidx.compose.runtime.MutableState

internal class ControlToggleAction(
    private val control: RemoteControl,
    private val preferences: ControlPreferences,
    private val showHidden: MutableState<Boolean>,
    private val hidden: MutableState<Set<String>>,
    private val favorites: MutableState<Set<String>>,
    private val status: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (showHidden.value) { hidden.value = toggle(hidden.value, control.id); preferences.setHidden(hidden.value) }
        else { favorites.value = toggle(favorites.value, control.id); preferences.setFavorites(favorites.value); status.value = if (favorites.value.contains(control.id)) "${control.label} added to Custom." else "${control.label} removed from Custom." }
    }
}
