/*
 * Suspends while the pager animates to the given page, delegating entirely to PagerState.
 */
package com.bravovo.cloud

import androidx.compose.foundation.pager.PagerState

private suspend fun animateScrollToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
