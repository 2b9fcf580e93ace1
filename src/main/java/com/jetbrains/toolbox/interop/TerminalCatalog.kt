/*
 * Declares a suspending source that lists available terminal applications or reports why discovery
 * failed.
 */
package com.jetbrains.toolbox.interop

interface TerminalCatalog {
    suspend fun discover(): TerminalDiscoveryResult
}
