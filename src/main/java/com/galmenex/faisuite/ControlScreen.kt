/*
 * Shows the remote controls listed in the manifest that RemoteApi returns, filtered by the chosen
 * tab and the hidden set, as a one-column folder list grouped by subcategory or as a flat grid.
 * One effect, restarted through refreshKey, loads the manifest and repeats icon caching until the
 * icons settle. A second effect polls the manifest every two seconds. The invoke and long-press
 * helpers receive the MutableState holders themselves rather than current values. Choosing a
 * control can set pending, which opens an input panel whose Create button launches
 * invokeControlWithValues.
 */
package com.galmenex.faisuite

import android.graphics.BitmapFactory
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun ControlScreen(api: RemoteApi) {
    val context = LocalContext.current
    val preferences = remember(context) { ControlPreferences(context) }
    val scope = rememberCoroutineScope()
    // Placeholder manifest with mode "UNKNOWN" and no controls, so the screen renders empty until
    // the first fetch succeeds.
    val manifestState = remember { mutableStateOf(RemoteControlManifest(ProductProfile.id, "UNKNOWN", emptyList())) }
    var manifest by manifestState
    var tab by remember { mutableStateOf(ControlTab.Add) }
    // Favorites and hidden ids are read from preferences once per composition. They are kept as
    // state holders so the long-press actions can replace the sets.
    val favoritesState = remember { mutableStateOf(preferences.favorites()) }
    val favorites by favoritesState
    val hiddenState = remember { mutableStateOf(preferences.hidden()) }
    val hidden by hiddenState
    val showHiddenState = remember { mutableStateOf(false) }
    var showHidden by showHiddenState
    var folderMode by remember { mutableStateOf(preferences.folderMode()) }
    val statusState = remember { mutableStateOf("Loading ${ProductProfile.name} controls…") }
    var status by statusState
    // Incrementing refreshKey restarts the first LaunchedEffect, which is how the Refresh button
    // reloads everything.
    var refreshKey by remember { mutableStateOf(0) }
    val pendingState = remember { mutableStateOf<RemoteControl?>(null) }
    var pending by pendingState
    val entityNameState = remember { mutableStateOf("") }
    var entityName by entityNameState
    val collectionNameState = remember { mutableStateOf("Collection") }
    var collectionName by collectionNameState
    // iconEpoch is a key of each row's remembered bitmap, so bumping it forces every row to decode
    // its cached icon file again.
    var iconEpoch by remember { mutableStateOf(0) }
    // The effect fetches the manifest, then runs at most 8 rounds: cache missing icons, fetch
    // again, and compare icon hashes. It stops early once a round loads nothing and the hashes are
    // unchanged. For example, if round 0 loads 3 icons, iconEpoch goes from 0 to 1 and round 1
    // runs; if round 1 loads 0 and the hashes match, the loop breaks. Any exception ends the whole
    // sequence and puts its message into status.
    LaunchedEffect(refreshKey) {
        try {
            manifest = api.controls()
            status = "${ProductProfile.name} context: ${manifest.mode}"
            for (attempt in 0 until 8) {
                val loaded = api.cacheMissingControlIcons(manifest)
                if (loaded > 0) iconEpoch += 1
                val refreshed = api.controls()
                // The comparison covers only the ordered list of icon hashes, so other manifest
                // changes do not add rounds, although the manifest is still replaced.
                val changed = refreshed.controls.map { it.iconHash } != manifest.controls.map { it.iconHash }
                manifest = refreshed
                if (!changed && loaded == 0) break
            }
        } catch (error: Exception) { status = error.message ?: "Control manifest unavailable." }
    }
    // Polling is keyed on api, so it restarts when api changes and stops when the composable
    // leaves. A failure does not end the loop. The error text stays in status until a later fetch
    // returns a manifest that is not equal to the current one.
    LaunchedEffect(api) {
        while (isActive) {
            delay(2_000)
            try {
                val latest = api.controls()
                if (latest != manifest) {
                    manifest = latest
                    status = "${ProductProfile.name} context: ${latest.mode}"
                }
            } catch (error: Exception) {
                status = error.message ?: "Control context refresh failed."
            }
        }
    }
    // The Custom tab selects by favorite id regardless of category. Hidden ids are dropped unless
    // showHidden is on.
    val visible = manifest.controls.filter { control ->
        val categoryMatch = when (tab) {
            ControlTab.Add -> control.category == "Add/Create"
            ControlTab.Tools -> control.category == "Tools"
            ControlTab.Custom -> control.id in favorites
        }
        categoryMatch && (showHidden || control.id !in hidden)
    }
    Column(Modifier.fillMaxSize().background(FaiVisualTokens.background).padding(12.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Text("${ProductProfile.name} Controls", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(status, color = Color(0xFFAAAAAA), style = MaterialTheme.typography.labelSmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ControlTab.entries.forEach { entry -> OutlinedButton(onClick = { tab = entry }, modifier = Modifier.weight(1f)) { Text(entry.label, maxLines = 1) } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The flipped value is written to preferences right away, so folder mode survives
            // restarts. showHidden is not persisted.
            OutlinedButton(onClick = { folderMode = !folderMode; preferences.setFolderMode(folderMode) }) {
                Text(if (folderMode) "Folder mode" else "List mode")
            }
            OutlinedButton(onClick = { showHidden = !showHidden }) { Text(if (showHidden) "Hide hidden" else "Show hidden") }
            OutlinedButton(onClick = { refreshKey += 1 }) { Text("Refresh") }
        }
        pending?.let { control ->
            Column(Modifier.fillMaxWidth().border(1.dp, FaiVisualTokens.primary).padding(10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(control.label, fontWeight = FontWeight.Bold)
                // Input is cut to 120 characters on every edit, including pasted text.
                OutlinedTextField(entityName, { entityName = it.take(120) }, label = { Text("Entity Name") }, modifier = Modifier.fillMaxWidth())
                // Only the "add.empty" control asks for a collection name.
                if (control.id == "add.empty") {
                    OutlinedTextField(collectionName, { collectionName = it.take(120) }, label = { Text("Collection Name") }, modifier = Modifier.fillMaxWidth())
                }
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Create stays disabled while the entity name is blank. For "add.empty" the
                    // collection name must also be non-blank.
                    OutlinedButton(
                        onClick = { scope.launch { invokeControlWithValues(control, api, entityNameState, collectionNameState, manifestState, statusState, pendingState) } },
                        enabled = entityName.isNotBlank() && (control.id != "add.empty" || collectionName.isNotBlank())
                    ) { Text("Create") }
                    // Cancel only clears pending, so text already typed stays for the next
                    // control.
                    OutlinedButton({ pending = null }) { Text("Cancel") }
                }
            }
        }
        if (folderMode) {
            // Groups are ordered by subcategory key, and each group gets a header item followed by
            // its controls.
            val grouped = visible.groupBy { it.subcategory }.toSortedMap()
            LazyVerticalGrid(columns = GridCells.Fixed(1), modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                grouped.forEach { (subcategory, controls) ->
                    item(key = "header-$subcategory") { ControlGridLabel(subcategory) }
                    // The icon is decoded from the cached file path. It is null when nothing is
                    // cached or decoding fails, and ControlRow then shows a text token.
                    items(controls, key = { it.id }) { control ->
                        val iconBitmap = remember(control.iconToken, control.iconHash, iconEpoch) { api.cachedControlIcon(control)?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() } }
                        // Folder mode uses the section variants of the invoke and long-press
                        // handlers. The grid branch uses the grid variants, and its toggle action
                        // also receives statusState.
                        ControlRow(
                            control,
                            favorite = control.id in favorites,
                            hidden = control.id in hidden,
                            icon = iconBitmap,
                            invoke = { scope.launch { invokeControlFromSection(control, api, manifestState, statusState, pendingState, entityNameState) } },
                            onLong = ControlToggleSectionAction(control, preferences, showHiddenState, hiddenState, favoritesState),
                        )
                    }
                }
            }
        } else BoxWithConstraints(Modifier.weight(1f)) {
            // Wider than 620dp gives two columns. A 700dp tablet gets 2, and a 400dp phone gets 1.
            val columns = if (maxWidth > 620.dp) 2 else 1
            LazyVerticalGrid(columns = GridCells.Fixed(columns), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(visible, key = { it.id }) { control ->
                    val iconBitmap = remember(control.iconToken, control.iconHash, iconEpoch) { api.cachedControlIcon(control)?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() } }
                    ControlRow(
                        control,
                        favorite = control.id in favorites,
                        hidden = control.id in hidden,
                        icon = iconBitmap,
                        invoke = { scope.launch { invokeControlFromGrid(control, api, entityNameState, manifestState, statusState, pendingState) } },
                        onLong = ControlToggleAction(control, preferences, showHiddenState, hiddenState, favoritesState, statusState),
                    )
                }
            }
        }
    }
}

/**
 * Disabled controls ignore both tap and long press. Favorites are marked by the primary-colored
 * border. The icon slot is a fixed 86dp wide, so labels line up whether or not an icon exists.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable private fun ControlRow(control: RemoteControl, favorite: Boolean, hidden: Boolean, icon: ImageBitmap?, invoke: () -> Unit, onLong: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().border(1.dp, if (favorite) FaiVisualTokens.primary else FaiVisualTokens.border).background(FaiVisualTokens.panel)
            .combinedClickable(enabled = control.enabled, onClick = invoke, onLongClick = onLong).padding(12.dp),
    ) {
        Box(Modifier.width(86.dp), contentAlignment = Alignment.TopStart) {
            if (icon != null) {
                Image(icon, control.label, Modifier.size(32.dp))
            } else {
                // Without a bitmap the slot shows at most the first 9 characters of iconToken, and
                // any overflow is ellipsized.
                Text(
                    "◇ ${control.iconToken.take(9)}",
                    color = Color(0xFFAAAAAA),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(control.label, fontWeight = FontWeight.SemiBold)
            // Subtitle joins the subcategory with "Custom" and "Hidden" tags, leaving out null
            // entries. For example, a favorite in "Shapes" reads "Shapes · Custom".
            Text(listOfNotNull(control.subcategory, if (favorite) "Custom" else null, if (hidden) "Hidden" else null).joinToString(" · "), color = Color(0xFFAAAAAA), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Returns a new set instead of mutating its input. {"a","b"} with "a" gives {"b"}, and {"b"} with
 * "a" gives {"b","a"}.
 */
internal fun toggle(set: Set<String>, value: String): Set<String> = if (value in set) set - value else set + value
