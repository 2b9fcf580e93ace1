/*
 * Suspending no-argument action that completes at once and has no effect.
 */
package com.jetbrains.toolbox

internal class LocalApplicationsUpdate : suspend () -> Unit {
    // Intentionally does nothing.
    override suspend fun invoke() {
    }
}
