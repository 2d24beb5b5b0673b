package com.bravovo.cloud

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders the user row at the given index of the community user list.
class CommunityUserListItemContent(
    private val items: List<Any>,
    private val currentUserUid: String?,
    private val onOpenAuthor: (String) -> Unit,
    private val onToggleFollow: (CommunityUserSummary) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be valid for items; scope is not used.
        val item = this.items[index]
        // Throws ClassCastException if the item at this index is not a CommunityUserSummary.
        UserRow(
            (item as CommunityUserSummary),
            currentUserUid,
            onOpenAuthor,
            onToggleFollow,
        )
    }
}
