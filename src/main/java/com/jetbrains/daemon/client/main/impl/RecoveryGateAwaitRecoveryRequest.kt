package com.jetbrains.daemon.client.main.impl

import kotlinx.coroutines.CompletableDeferred

// Tells whether a recovery request is present
internal val isRecoveryRequested: suspend (CompletableDeferred<Unit>?) -> Boolean = { it != null }
