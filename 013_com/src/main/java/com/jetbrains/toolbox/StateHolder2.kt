/*
 * Immutable holder for an enabled flag, an optional client and settings.
 */
package com.jetbrains.toolbox

import com.settings.json.settings.document.ConfigDocument

data class StateHolder2(
    private val enabled: Boolean,
    val client: ProductInfo2?,
    val settings: ConfigDocument,
)
