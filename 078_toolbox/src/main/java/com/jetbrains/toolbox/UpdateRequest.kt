/*
 * Bundles a result status with a label and item status, both defaulted.
 */
package com.jetbrains.toolbox

class UpdateRequest(
    val channelItem: ResultStatus,
    val label: String = "",
    val status: ItemStatus = ItemStatus.NO_PATCHES,
    // accepted but not stored
    requestedValue: Boolean = true
)
