/*
 * Shows the encyclopedia as a scrolling list of collapsible volume cards, each listing its
 * entries, and opens a dialog with an entry's text when it is tapped. EncyclopediaScreen starts
 * from the bundled MockData volumes, then fetches volumes from the backend once per token and
 * replaces the list if the reply parses. Four skeleton cards show while that request runs. The
 * screen owns all state (volumes, loading flag, expanded indexes, selected entry), and
 * VolumeSection and EntryRow only report taps back through callbacks.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.google.gson.Gson
import com.bellavia.ring.data.EncyclopediaEntry
import com.bellavia.ring.data.EncyclopediaVolume
import com.bellavia.ring.data.MockData
import com.bellavia.ring.data.network.BackendApiClient
import com.bellavia.ring.ui.theme.tcmBackground
import com.bellavia.ring.ui.theme.tcmCardBg
import com.bellavia.ring.ui.theme.tcmDivider
import com.bellavia.ring.ui.theme.tcmPrimary
import com.bellavia.ring.ui.theme.tcmTextPrimary
import com.bellavia.ring.ui.theme.tcmTextSecondary

import org.json.JSONObject

@Composable
fun EncyclopediaScreen(token: String? = null) {
    val scope = rememberCoroutineScope()
    // Starts from the bundled volumes, so the list is never empty while offline. If the request
    // fails or returns no "volumes" array, these stay on screen.
    var volumes by remember { mutableStateOf<List<EncyclopediaVolume>>(MockData.encyclopediaVolumes) }
    var loading by remember { mutableStateOf(true) }
    var selectedEntry by remember { mutableStateOf<EncyclopediaEntry?>(null) }
    // Holds positions in the volumes list, not volume ids. After a fetch replaces the list, the
    // expanded state follows the index, so index 0 stays open whichever volume lands there.
    var expandedSet by remember { mutableStateOf<Set<Int>>(setOf(0)) } // 默认展开第一卷

    // Keyed on token, so a login or logout cancels any running fetch and starts a new one. Each
    // run shows the skeletons again.
    LaunchedEffect(token) {
        loading = true
        try {
            // Runs on the effect's coroutine. The path and token are passed to BackendApiClient,
            // and the reply is used only when isSuccess() is true and data is non-null.
            val response = BackendApiClient.get("/api/guangji/volumes", emptyMap(), token)
            if (response.isSuccess() && response.data != null) {
                // Re-serializes the reply data with Gson into JSON text, so it can be walked with
                // org.json's optional getters below.
                val json = Gson().toJson(response.data)
                val root = JSONObject(json)
                val arr = root.optJSONArray("volumes")
                // With no "volumes" key, the current list is kept rather than cleared.
                if (arr != null) {
                    volumes = (0 until arr.length()).map { i ->
                        val obj = arr.getJSONObject(i)
                        // A volume without an "entries" array gets an empty list. Its card then
                        // shows no count line and expands to nothing.
                        val entriesArr = obj.optJSONArray("entries")
                        val entries = if (entriesArr != null) {
                            (0 until entriesArr.length()).map { j ->
                                val e = entriesArr.getJSONObject(j)
                                // optString gives an empty string for a missing key. An entry with
                                // no "content" therefore counts as not yet available in
                                // VolumeSection and EntryRow.
                                EncyclopediaEntry(e.optString("title"), e.optString("content"))
                            }
                        } else emptyList()
                        // A missing "order" becomes 0. The list keeps the array's order and is not
                        // sorted by this value.
                        EncyclopediaVolume(obj.optInt("order"), obj.optString("name"), obj.optString("emoji"), entries)
                    }
                }
            }
        } catch (_: Exception) {}
        // Reached on both success and failure, so the skeletons always give way to the list.
        loading = false
    }

    // The dialog exists only while an entry is selected. Dismissing it clears the selection, which
    // removes it from the composition.
    selectedEntry?.let { entry ->
        EntryDetailDialog(entry = entry, onDismiss = { selectedEntry = null })
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(tcmBackground),
        contentPadding = PaddingValues(bottom = 32.dp)
    ) {
        item { EncyclopediaHeader() }

        if (loading) {
            // Placeholder cards stand in for the real volumes, so the header stays in place while
            // loading.
            items(4) { _ -> VolumeSkeleton() }
        } else {
            item { VolumeListHeader() }
            volumes.forEachIndexed { volIndex, volume ->
                val isExpanded = volIndex in expandedSet
                // Keys are built from the position, for example "vol_2". They stay stable across
                // toggles but not across a reordered fetch.
                item(key = "vol_${volIndex}") {
                    VolumeSection(
                        volume          = volume,
                        expanded        = isExpanded,
                        onToggle        = {
                            expandedSet = if (isExpanded) expandedSet - volIndex else expandedSet + volIndex
                        },
                        onEntryClick    = { selectedEntry = it }
                    )
                }
            }
        }
    }
}

@Composable
private fun VolumeSection(
    volume: EncyclopediaVolume,
    expanded: Boolean,
    onToggle: () -> Unit,
    onEntryClick: (EncyclopediaEntry) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(14.dp),
        color = tcmCardBg,
        tonalElevation = 0.dp
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onToggle() }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(volume.emoji, fontSize = 22.sp)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        volume.name,
                        color = tcmTextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    if (volume.entries.isNotEmpty()) {
                        // 已上线篇数 / 总篇数；全部上线时只显示总数
                        val available = volume.entries.count { it.content.isNotEmpty() }
                        val total = volume.entries.size
                        Text(
                            "${if (available < total) "$available / " else ""}$total 篇",
                            color = tcmTextSecondary,
                            fontSize = 11.sp
                        )
                    }
                }
                Icon(
                    imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = tcmTextSecondary
                )
            }
            // Entry rows are composed only while expanded. They slide open and closed vertically
            // instead of appearing at once.
            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                    volume.entries.forEach { entry ->
                        EntryRow(entry = entry, onClick = { onEntryClick(entry) })
                    }
                }
            }
        }
    }
}

@Composable
private fun EntryRow(entry: EncyclopediaEntry, onClick: () -> Unit) {
    // 没有正文的条目不可点击
    val available = entry.content.isNotEmpty()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (available) Modifier.clickable { onClick() } else Modifier)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "·",
            modifier = Modifier.width(20.dp),
            color = if (available) tcmPrimary else tcmTextSecondary,
            fontSize = 18.sp
        )
        Text(
            entry.title,
            modifier = Modifier.weight(1f),
            color = if (available) tcmTextPrimary else tcmTextSecondary,
            fontSize = 14.sp
        )
        // The trailing mark tells the two states apart: a "coming soon" badge for rows without
        // content, and a chevron for rows that can be opened.
        if (!available) {
            Text(
                "即将推出",
                modifier = Modifier
                    .background(tcmDivider, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = tcmTextSecondary,
                fontSize = 10.sp
            )
        } else {
            Text("›", color = tcmTextSecondary, fontSize = 16.sp)
        }
    }
}

@Composable
private fun EntryDetailDialog(entry: EncyclopediaEntry, onDismiss: () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f).wrapContentHeight(),
            shape = RoundedCornerShape(20.dp),
            color = tcmCardBg
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    entry.title,
                    color = tcmTextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(12.dp))
                Text(entry.content, color = tcmTextPrimary, fontSize = 14.sp)
                Spacer(Modifier.height(16.dp))
                // Calls the same onDismiss used for back presses and outside taps, so every way
                // out clears selectedEntry.
                Text(
                    "关闭",
                    modifier = Modifier.align(Alignment.End).clickable { onDismiss() },
                    color = tcmPrimary,
                    fontSize = 14.sp
                )
            }
        }
    }
}

@Composable
private fun VolumeSkeleton() {
    // Uses the same corner radius, background and inner padding as VolumeSection. The swap to real
    // cards then keeps the same outline.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 8.dp),
        shape = RoundedCornerShape(14.dp),
        color = tcmCardBg
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Grey blocks sized roughly like the emoji and the volume name in the real card
            // header.
            Spacer(Modifier.size(28.dp).background(tcmDivider, RoundedCornerShape(6.dp)))
            Spacer(Modifier.width(12.dp))
            Spacer(Modifier.width(120.dp).height(14.dp).background(tcmDivider, RoundedCornerShape(4.dp)))
        }
    }
}
