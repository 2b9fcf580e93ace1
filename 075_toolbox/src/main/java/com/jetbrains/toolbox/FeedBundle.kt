package com.jetbrains.toolbox

/**
 * Represents a bundle of feed items and patch items.
 *
 * @property feedItems List of feed items.
 * @property patchItems List of patch items (LicenseDetails).
 */
data class FeedBundle(
        val feedItems: List<ItemId>,
        val patchItems: List<LicenseDetails>
)
