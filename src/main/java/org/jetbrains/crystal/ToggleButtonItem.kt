package org.jetbrains.crystal

/**
 * One choice of a [ToggleButtonGroup]: the button shows [text] and selecting it selects [value].
 */
data class ToggleButtonItem<T>(val value: T, val text: String)
