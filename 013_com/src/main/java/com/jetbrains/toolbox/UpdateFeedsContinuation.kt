/*
 * Asks the held loader to update feeds, passing false as the flag.
 */
package com.jetbrains.toolbox

internal class UpdateFeedsContinuation(private val itemLoader: ItemLoader) {

    suspend fun invokeSuspend(): Any {
        return itemLoader.updateFeeds(false)
    }
}
