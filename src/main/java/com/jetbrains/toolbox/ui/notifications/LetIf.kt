package com.jetbrains.toolbox.ui.notifications

/**
 * Applies [block] to the receiver when [condition] holds; otherwise returns the receiver unchanged.
 */
internal inline fun <T> T.letIf(condition: Boolean, block: (T) -> T): T = if (condition) block(this) else this
