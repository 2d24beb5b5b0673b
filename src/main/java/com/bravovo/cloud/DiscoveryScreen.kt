/*
 * Shows the discovery feed: the search field, the scene and tag chip rows, a two-column staggered
 * grid of presets, and a bottom sheet of the current selection. Filter edits only reach
 * onFilterChange until a search, chip or retry calls onApplyFilter, which is the only path that
 * reloads with a filter. A snapshot of the last visible grid index feeds PresetLoadMoreCollector,
 * which decides when to call onLoadMore. Selection lives outside this screen: both the grid items
 * and the sheet toggle it through onToggleSelection.
 */
package com.bravovo.cloud

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Discovery feed: search, scene / tag chips, a staggered preset grid (pull to refresh, pages on
 * scroll) and the selection sheet. [onFilterChange] only stores the filter; [onApplyFilter] reloads.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DiscoveryScreen(
    feedState: PresetFeedState,
    filter: DiscoveryFilter,
    sceneState: SceneCatalogState,
    selected: List<PresetListItem>,
    onFilterChange: (DiscoveryFilter) -> Unit,
    onApplyFilter: (DiscoveryFilter) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onReloadScenes: () -> Unit,
    onToggleSelection: (PresetListItem) -> Unit,
    onOpenPreset: (String) -> Unit,
    onUseSelected: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A MutableState object rather than a delegated var, so it can be handed to the sheet and to
    // the remove action, which close the sheet themselves.
    val showSelected = remember { mutableStateOf(false) }
    val gridState = rememberLazyStaggeredGridState()
    // Restarted with every feed state, so the collector always judges the latest page.
    LaunchedEffect(gridState, feedState) {
        // The index is -1 when nothing is visible. snapshotFlow emits only when the index changes,
        // so scrolling within one item sends nothing new.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect(PresetLoadMoreCollector(feedState, onLoadMore))
    }
    // Only query, scene and tag count as filtering, so the device filter alone never shows
    // "没有符合条件的预设".
    val filtered = filter.query.isNotBlank() || filter.scene.isNotBlank() || filter.tag.isNotBlank()
    val ready = feedState as? PresetFeedState.Ready
    // Tag chips come from the loaded presets; the active tag stays even if no preset shows it.
    val tags = (listOf(filter.tag) + ready?.items.orEmpty().flatMap { it.tags }).filter { it.isNotBlank() }.distinct()

    Column(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 8.dp), Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("发现", Modifier.weight(1f), color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // The badge turns the brand colour once anything is selected, and tapping it opens
                // the sheet even when the selection is empty.
                Text(
                    "已选 ${selected.size}",
                    Modifier.background(if (selected.isEmpty()) glassBg else brand, CircleShape)
                        .clickable { showSelected.value = true }.padding(horizontal = 14.dp, vertical = 6.dp),
                    color = if (selected.isEmpty()) textSecondary else textOnAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            OutlinedTextField(
                value = filter.query,
                onValueChange = { onFilterChange(filter.copy(query = it)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索预设名称、描述或作者", color = textTertiary) },
                trailingIcon = {
                    IconButton(onClick = { onApplyFilter(filter) }) {
                        Icon(Icons.Outlined.Search, contentDescription = "搜索", tint = textSecondary)
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onApplyFilter(filter) }),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary, unfocusedTextColor = textPrimary, focusedContainerColor = glassBg,
                    unfocusedContainerColor = glassBg, focusedBorderColor = brand, unfocusedBorderColor = strokeGlass,
                ),
            )
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                Arrangement.spacedBy(8.dp),
                Alignment.CenterVertically,
            ) {
                // "全部" clears the scene and reloads at once, keeping the query and tag.
                DiscoveryChip("全部", filter.scene.isBlank()) { onApplyFilter(filter.copy(scene = "")) }
                (sceneState as? SceneCatalogState.Ready)?.items.orEmpty().forEach { scene ->
                    val on = filter.scene == scene.sceneUid
                    // Tapping the active scene clears it, and tapping another selects only that
                    // one.
                    DiscoveryChip(scene.name, on) { onApplyFilter(filter.copy(scene = if (on) "" else scene.sceneUid)) }
                }
                // Refetches the scene list without touching the current filter.
                TextButton(onClick = onReloadScenes, content = ComposableSingletonsDiscoveryScreenKt.refreshScenesLabel)
            }
            if (tags.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                    tags.forEach { tag ->
                        val on = filter.tag == tag
                        // Tags toggle the same way as scenes: tapping the active tag clears it.
                        DiscoveryChip("#$tag", on) { onApplyFilter(filter.copy(tag = if (on) "" else tag)) }
                    }
                }
            }
        }
        // The refresh indicator spins only while a loaded feed is refreshing. The first load shows
        // the full-width loading item instead.
        PullToRefreshBox(isRefreshing = ready?.isRefreshing == true, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
                verticalItemSpacing = 12.dp,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (feedState) {
                    PresetFeedState.Loading ->
                        item(span = StaggeredGridItemSpan.FullLine, content = ComposableSingletonsDiscoveryScreenKt.loadingItem)
                    is PresetFeedState.Failed -> item(span = StaggeredGridItemSpan.FullLine) {
                        Column(Modifier.fillMaxWidth().padding(vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(feedState.message, color = textSecondary, fontSize = 14.sp)
                            // Retry reapplies the whole current filter, so the reload fetches the
                            // same query.
                            TextButton(onClick = { onApplyFilter(filter) }, content = ComposableSingletonsDiscoveryScreenKt.reloadLabel)
                        }
                    }
                    is PresetFeedState.Ready -> if (feedState.items.isEmpty()) {
                        item(span = StaggeredGridItemSpan.FullLine) {
                            // "清除筛选" keeps the device filter.
                            val clear = DiscoveryFilter(deviceUid = filter.deviceUid)
                            // The clear button appears only when something is filtered; otherwise
                            // the empty state offers no action.
                            EmptyListState(if (filtered) "没有符合条件的预设" else "暂无预设") {
                                if (filtered) TextButton({ onApplyFilter(clear) }, content = ComposableSingletonsDiscoveryScreenKt.clearFilterLabel)
                            }
                        }
                    } else {
                        // Keyed by presetUid, so cards keep their identity when pages append or
                        // the feed refreshes.
                        items(feedState.items.size, key = PresetItemKeyLambda(PresetListItem::presetUid, feedState.items)) { index ->
                            PresetItemContent(index, feedState.items, selected, onToggleSelection, onOpenPreset)
                        }
                        // The footer spinner shows below the cards while the next page loads.
                        if (feedState.isLoadingMore) {
                            item(span = StaggeredGridItemSpan.FullLine, content = ComposableSingletonsDiscoveryScreenKt.loadingItem)
                        }
                    }
                }
            }
        }
    }

    // The sheet is drawn outside the Column and is removed from composition once showSelected
    // turns false.
    if (showSelected.value) SelectedPresetsSheet(selected, showSelected, onToggleSelection, onUseSelected)
}

/**
 * A filter chip in the discovery colours: a translucent brand fill and brand-coloured text when
 * selected.
 */
@Composable
private fun DiscoveryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 12.sp) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = glassBg, labelColor = textSecondary, selectedContainerColor = Color(0x33FF9F0A), selectedLabelColor = brand,
        ),
    )
}

/**
 * Lists the selected presets with a remove button for each and a button that starts using them.
 * The sheet closes itself through showSelected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectedPresetsSheet(
    selected: List<PresetListItem>, showSelected: MutableState<Boolean>, onToggleSelection: (PresetListItem) -> Unit, onUseSelected: () -> Unit,
) {
    // Swiping or tapping outside only closes the sheet; the selection is kept.
    ModalBottomSheet(
        onDismissRequest = { showSelected.value = false },
        containerColor = glassSheetBg,
        contentColor = textPrimary,
        dragHandle = ComposableSingletonsDiscoveryScreenKt.dragHandle,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("本次使用的预设", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The list is capped at 360.dp high, so the use button stays on screen with many
            // selections.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (selected.isEmpty()) {
                    item(content = ComposableSingletonsDiscoveryScreenKt.noSelectionItem)
                } else {
                    // Keyed by presetUid, so removing one preset leaves the other rows in place.
                    items(selected.size, key = PresetSelectedKeyLambda(PresetListItem::presetUid, selected)) { index ->
                        val preset = selected[index]
                        Row(Modifier.fillMaxWidth().glass().padding(start = 14.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(preset.name, Modifier.weight(1f), color = textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Removing the last one also closes the sheet.
                            IconButton(onClick = PresetRemoveTriggerAction(selected, onToggleSelection, preset, showSelected)) {
                                // The icon receives the preset, one per row.
                                PresetRemoveIcon(preset)
                            }
                        }
                    }
                }
            }
            // Closes the sheet before navigating to the Use page. The button is disabled when
            // nothing is selected.
            Button(
                onClick = { showSelected.value = false; onUseSelected() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = selected.isNotEmpty(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brand, contentColor = textOnAccent),
                content = ComposableSingletonsDiscoveryScreenKt.useLabel,
            )
            // Leaves space under the button above the navigation bar inset.
            Spacer(Modifier.height(12.dp))
        }
    }
}
