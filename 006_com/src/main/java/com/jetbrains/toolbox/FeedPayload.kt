/*
 * Holds parsed app items and patch links together with private extra settings.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppItem
import com.jetbrains.toolbox.model.Patch

data class FeedPayload(
    val items: List<AppItem>,
    val links: List<Patch>,
    private val settings: Extras,
)
