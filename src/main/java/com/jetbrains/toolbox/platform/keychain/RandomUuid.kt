package com.jetbrains.toolbox.platform.keychain

import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A random id for a new secret (made off the caller's thread: the secure random source may block).
 */
suspend fun randomUuid(): Uuid = withContext(Dispatchers.IO) { Uuid.random() }
