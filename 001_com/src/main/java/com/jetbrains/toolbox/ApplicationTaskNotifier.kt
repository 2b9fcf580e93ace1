/*
 * Overload of notifyApplication, chosen over the two-tool form when given a FeedState, that passes
 * the state's currentItem to onItemUpdated.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FeedState

suspend fun ItemHandler.notifyApplication(item: InstalledTool, source: FeedState) {
	onItemUpdated(item, source.currentItem)
}
