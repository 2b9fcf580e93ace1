/*
 * Suspending contract that yields a filesystem Path from its extract call.
 */
package com.jetbrains.app.daemon.client

import java.nio.file.Path

interface DaemonExtractor {
    suspend fun extract(): Path
}
