/*
 * Triggers the update callback on each call; the reason string goes unread.
 */
package com.jetbrains.toolbox.intellij

internal class StringUpdateHandler(private val fireUpdate: suspend () -> Unit) {
    suspend fun handle(reason: String) {
        fireUpdate()
    }
}
