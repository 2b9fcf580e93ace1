/*
 * Coordinates one highlight request: request issues a token event, and consumers claim, unclaim or
 * clear it by token.
 */
package org.jetbrains.crystal.decorations

import kotlinx.coroutines.flow.StateFlow

interface HighlightController {
    val state: StateFlow<HighlightState>

    fun request(highlightTarget: HighlightTarget)
    fun claim(token: Long): Boolean
    fun unclaim(token: Long)
    fun clear(token: Long)
}
