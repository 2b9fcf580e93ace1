/*
 * Triggers the update callback for every local feed item, ignoring its contents.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem

internal class LocalFeedItemHandler(private val fireUpdate: suspend () -> Unit) {
    suspend fun handle(item: LocalFeedItem) {
        fireUpdate()
    }
}
