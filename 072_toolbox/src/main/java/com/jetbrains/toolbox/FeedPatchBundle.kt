/*
 * Holds feed artifacts and patch items together as one immutable value.
 */
package com.jetbrains.toolbox

data class FeedPatchBundle(
    val feedItems: List<Artifact>,
    val patchItems: List<PatchItem>
)
