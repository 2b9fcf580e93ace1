/*
 * Forwards each string to downloadFeed together with the parent batch's settings, cache and
 * progress.
 */
package com.jetbrains.toolbox

import b.a.b.D_

internal class FeedDownloadLambda(private val parent: FeedBatchLambda) :
	suspend (String) -> D_<out ApplicationFeed> {

	override suspend fun invoke(it: String): D_<out ApplicationFeed> {
		return parent.`this$0`.downloadFeed(it, parent.settings, parent.cache, parent.progress)
	}
}
