/*
 * Renders the community pages by switching on a CommunityPageState: a loading overlay, a failure
 * view with a retry button, a two-column grid of presets, a list of user rows, or an author header
 * followed by that author's works. All data arrives through parameters and every user action
 * leaves through callbacks, so these composables hold no state of their own. The selection list
 * and the follow flags come from the caller, and the UI changes only when the caller passes new
 * values. The follow button is hidden wherever a user's uid equals currentUserUid, and its style
 * and label follow isFollowing.
 */
package com.bravovo.cloud

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Community browsing surface (Collect / Like / Following / Fans / Author).
 * Hosts the content for the active destination and forwards
 * interactions via callbacks.
 */
@Composable
fun CommunityScreen(
    state: CommunityPageState,
    currentUserUid: String,
    selected: List<PresetListItem>,
    onToggleSelection: (PresetListItem) -> Unit,
    onUseSelected: () -> Unit,
    onOpenPreset: (String) -> Unit,
    onOpenAuthor: (String) -> Unit,
    onToggleFollow: (CommunityUserSummary) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer Column stacks whatever the chosen branch emits, so the preset and user lists can
    // put their title, selection bar and lazy container one after another.
    Column(modifier.fillMaxSize()) {
        // The when has no else branch, so adding a CommunityPageState subtype forces a new case
        // here.
        when (state) {
            // Loading draws only the overlay; no title or list is shown until the state changes.
            CommunityPageState.Loading -> LoadingOverlay(visible = true)
            is CommunityPageState.Failed -> CommunityFailure(state.message, onRetry)
            is CommunityPageState.Presets -> CommunityPresetList(
                presets = state,
                selected = selected,
                onToggleSelection = onToggleSelection,
                onUseSelected = onUseSelected,
                onOpenPreset = onOpenPreset,
            )
            is CommunityPageState.Users -> CommunityUserList(
                users = state,
                currentUserUid = currentUserUid,
                onOpenAuthor = onOpenAuthor,
                onToggleFollow = onToggleFollow,
            )
            is CommunityPageState.Author -> AuthorContent(
                profile = state.profile,
                currentUserUid = currentUserUid,
                onOpenPreset = onOpenPreset,
                onToggleFollow = onToggleFollow,
            )
        }
    }
}

/**
 * Shows the saved or liked presets as a two-column grid, with a selection bar above it while
 * anything is selected.
 */
@Composable
private fun CommunityPresetList(
    presets: CommunityPageState.Presets,
    selected: List<PresetListItem>,
    onToggleSelection: (PresetListItem) -> Unit,
    onUseSelected: () -> Unit,
    onOpenPreset: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp)) {
        // Only FAVORITES gets the favorites title; any other destination in a Presets state falls
        // through to the likes title.
        Text(
            text = if (presets.destination == CommunityDestination.FAVORITES) "我的收藏" else "我的点赞",
            color = textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    // The bar appears on the first selection and disappears when the caller passes an empty list
    // again.
    if (selected.isNotEmpty()) {
        SelectionBar(
            selected = selected,
            onToggle = onToggleSelection,
            onUseSelected = onUseSelected,
        )
    }
    // The grid takes fillMaxSize, so it fills the space left under the title and the optional
    // selection bar.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (presets.items.isEmpty()) {
            // A full-width item spanning both columns, so the empty message is not squeezed into
            // one cell.
            item(span = { GridItemSpan(2) }) { ComposableSingletonsCommunityScreenKt.noPresetsItem(this) }
        } else {
            // Items are keyed by presetUid, so each uid must be unique in the list; Compose lazy
            // layouts reject duplicate keys. The grid passes the index and the whole list, and
            // PresetGridItem looks up its own entry.
            items(presets.items.size, key = { presets.items[it].presetUid }) { index ->
                PresetGridItem(
                    items = presets.items,
                    index = index,
                    selectedItems = selected,
                    onToggleSelection = onToggleSelection,
                    onOpenPreset = onOpenPreset,
                )
            }
        }
    }
}

/**
 * Shows the following or fans list as rows, or an empty message when there are no users.
 */
@Composable
private fun CommunityUserList(
    users: CommunityPageState.Users,
    currentUserUid: String,
    onOpenAuthor: (String) -> Unit,
    onToggleFollow: (CommunityUserSummary) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp)) {
        // FOLLOWING gets the following title; every other destination shows the fans title.
        Text(
            text = if (users.destination == CommunityDestination.FOLLOWING) "我的关注" else "我的粉丝",
            color = textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    // Unlike the preset grid, the empty case is placed outside any lazy container.
    if (users.items.isEmpty()) {
        CommunityEmpty("这里还没有用户")
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows are keyed by userUid, which must be unique for the same reason as the preset
            // keys.
            items(users.items, key = { it.userUid }) { user ->
                UserRow(user, currentUserUid, onOpenAuthor, onToggleFollow)
            }
        }
    }
}

// ── Failure / empty states ────────────────────────────────────────────────────

@Composable
private fun CommunityFailure(message: String, onRetry: () -> Unit) {
    // The message is handed to ToastEffect instead of being drawn as text, so the centered column
    // itself holds only the retry button.
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        ToastEffect(message)
        // The retry button only calls onRetry; loading again is up to the caller.
        SecondaryButton("重新加载", onClick = onRetry, modifier = Modifier.width(160.dp))
    }
}

@Composable
internal fun CommunityEmpty(message: String) {
    // Only horizontal padding is added; the rest of the layout comes from EmptyListState.
    EmptyListState(message = message, modifier = Modifier.padding(horizontal = 20.dp))
}

/**
 * Puts the author header and the list of works in one lazy grid, so the header scrolls away
 * together with the works.
 */
@Composable
private fun AuthorContent(
    profile: CommunityAuthorProfile,
    currentUserUid: String,
    onOpenPreset: (String) -> Unit,
    onToggleFollow: (CommunityUserSummary) -> Unit,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is one item spanning both columns, laid out above the two-column works.
        item(span = { GridItemSpan(2) }) {
            Column(Modifier.padding(horizontal = 4.dp)) {
                Text(
                    text = "SAMPLECO / 样例工作室",
                    color = brand,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(CircleShape)
                            .background(avatarFallbackBg)
                            .border(0.5.dp, avatarFallbackBorder, CircleShape)
                            .testTag("author-avatar"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Shows the first character of the nickname as the avatar. For example,
                        // "sky" shows "s", and an empty nickname leaves the circle blank.
                        Text(profile.user.nickname.take(1), color = brand, fontSize = 25.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(profile.user.nickname, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // isNotBlank hides the bio and its spacer when the bio is empty or only
                        // whitespace.
                        if (profile.user.bio.isNotBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(profile.user.bio, color = textSecondary, fontSize = 12.sp, maxLines = 2)
                        }
                        // The follow button is left out on the viewer's own profile.
                        if (profile.user.userUid != currentUserUid) {
                            Spacer(Modifier.height(8.dp))
                            // A followed author gets the glass style, anyone else gets a solid
                            // brand fill. The click passes the whole user, so the caller reads
                            // isFollowing to decide between following and unfollowing.
                            Box(
                                modifier = Modifier
                                    .then(
                                        if (profile.user.isFollowing) Modifier.glass(CircleShape)
                                        else Modifier.background(brand, CircleShape),
                                    )
                                    .clickable { onToggleFollow(profile.user) }
                                    .padding(horizontal = 18.dp, vertical = 6.dp)
                                    .testTag("author-follow-button"),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = if (profile.user.isFollowing) "已关注" else "关注",
                                    color = if (profile.user.isFollowing) textSecondary else textOnAccent,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The counts are shown as given, with no rounding or abbreviation.
                        Text("${profile.user.followingCount}", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(5.dp))
                        Text("关注", color = textSecondary, fontSize = 12.sp)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${profile.user.followerCount}", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(5.dp))
                        Text("粉丝", color = textSecondary, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(14.dp))
                Column(Modifier.padding(horizontal = 4.dp)) {
                    // The works count is profile.works.size, the same list the grid below shows,
                    // so the two always agree.
                    Text("作品 ${profile.works.size}", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    // A short brand-colored bar under the works label.
                    Box(Modifier.width(18.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(brand))
                }
                Spacer(Modifier.height(6.dp))
            }
        }
        if (profile.works.isEmpty()) {
            // The same full-width empty-item pattern as the preset grid, shown when the author has
            // no works.
            item(span = { GridItemSpan(2) }) { ComposableSingletonsCommunityScreenKt.noPublicWorksItem(this) }
        } else {
            // Works are keyed by presetUid, so each uid must be unique within profile.works.
            items(profile.works.size, key = { profile.works[it].presetUid }) { index ->
                AuthorPresetItem(profile.works, index, onOpenPreset)
            }
        }
    }
}

// ── Card components ───────────────────────────────────────────────────────────

@Composable
internal fun UserRow(
    summary: CommunityUserSummary,
    currentUserUid: String?,
    onOpenAuthor: (String) -> Unit,
    onToggleFollow: (CommunityUserSummary) -> Unit,
) {
    // Clicking anywhere on the card outside the follow button opens the author by userUid.
    Surface(
        onClick = { onOpenAuthor(summary.userUid) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = glassBg,
        border = androidx.compose.foundation.BorderStroke(0.5.dp, strokeGlass),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(avatarFallbackBg)
                    .border(0.5.dp, avatarFallbackBorder, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar initial works as on the author page: the first character, or blank
                // for an empty nickname.
                Text(summary.nickname.take(1), color = brand, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // weight(1f) gives the name column all the spare width, which pushes the follow button
            // to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(summary.nickname, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (summary.bio.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(summary.bio, color = textSecondary, fontSize = 11.sp, maxLines = 2)
                }
            }
            // currentUserUid is nullable here; a null value matches no non-null uid, so the button
            // is then shown for every row.
            if (summary.userUid != currentUserUid) {
                // Its own clickable sits inside the card's click area, so a tap here toggles
                // follow without opening the author.
                Box(
                    modifier = Modifier
                        .then(
                            if (summary.isFollowing) Modifier.glass(CircleShape)
                            else Modifier.background(brand, CircleShape),
                        )
                        .clickable { onToggleFollow(summary) }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label and color switch together with the background: followed users show
                    // the followed label in secondary color, others show the follow label in the
                    // accent text color.
                    Text(
                        text = if (summary.isFollowing) "已关注" else "关注",
                        color = if (summary.isFollowing) textSecondary else textOnAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
