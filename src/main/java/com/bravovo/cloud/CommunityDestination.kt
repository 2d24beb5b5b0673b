/*
 * Names community entry points; CommunityApi lists presets for FAVORITES and LIKES, users for
 * FOLLOWING and FOLLOWERS.
 */
package com.bravovo.cloud

enum class CommunityDestination {
    FAVORITES,
    LIKES,
    FOLLOWING,
    FOLLOWERS,
    AUTHOR,
}
