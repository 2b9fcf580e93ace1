/*
 * Implements a Function that ignores its string argument. It collects the absolute path of the
 * details file of each feed item in the captured RemoteFeedEntry and returns those paths as a set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.RemoteFeedEntry
import java.io.File
import java.util.function.Function

internal class RemotePathsMapper<T, R>(private val entry: RemoteFeedEntry) : Function<String, Set<String>> {
    override fun apply(s: String): Set<String> {
        val arrayList = ArrayList<String>()
        val iterator2: Iterator<FeedItem> = entry.feedItems.iterator()
        while (iterator2.hasNext()) {
            val feedItem: FeedItem = iterator2.next()
            val remoteFeedDetails = feedItem.details()
            val stateKey: String?
            stateKey = if (remoteFeedDetails != null) {
                val file: File? = remoteFeedDetails.file()
                if (file != null) {
                    file.getAbsolutePath()
                } else {
                    null
                }
            } else {
                null
            }
            if (stateKey != null) {
                arrayList.add(stateKey)
            }
        }
        // Items that point at the same absolute path produce a single set element.
        return arrayList.toSet()
    }
}
