package com.jetbrains.toolbox.process

/**
 * Accepts a string and does nothing with it.
 */
private val ExecArgumentCheck: (executable: String) -> Unit = @Suppress("UNUSED_PARAMETER") { executable -> }
