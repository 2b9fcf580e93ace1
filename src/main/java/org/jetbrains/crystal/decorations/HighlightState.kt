/*
 * Idle means there is no request. Pending holds the current event and whether a consumer has
 * claimed it.
 */
package org.jetbrains.crystal.decorations

sealed interface HighlightState {
    data object Idle : HighlightState
    data class Pending(val event: HighlightEvent, val claimed: Boolean) : HighlightState
}
