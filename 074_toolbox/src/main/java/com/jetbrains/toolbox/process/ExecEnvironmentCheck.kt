package com.jetbrains.toolbox.process

/**
 * Accepts a string and does nothing with it.
 */
private val ExecEnvironmentCheck: (executable: String) -> Unit = @Suppress("UNUSED_PARAMETER") { executable -> }
