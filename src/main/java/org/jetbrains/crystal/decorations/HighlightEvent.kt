/*
 * Pairs a highlight target with the token that claim, unclaim and clear match against.
 */
package org.jetbrains.crystal.decorations

data class HighlightEvent(val id: HighlightTarget, val token: Long)
