/*
 * Lists the top-level tabs, serializable so a tab is encoded by name.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
enum class Tab {
    Tools,
    Projects,
    Services
}
