package com.jetbrains.toolbox

/**
 * Describes an update request for a product, with a channel and a patch mode.
 * The flag is accepted but not stored.
 */
class UpdateRequest(
    val product: Product,
    val channel: String = "",
    val patchMode: PatchMode = PatchMode.NO_PATCHES,
    flag: Boolean = true
)
