/*
 * Reorders the arguments for resolveFeed so the release comes first, then returns whatever it
 * resolves.
 */
package com.jetbrains.toolbox

import c.a.b.DJ

suspend fun FeedLoader.downloadFeed(requestId: ProgressReporter, targetSupplier: HttpDownloader, listener: ToggleState, release: NamedEntry2): DJ<out NamedBundle> {
   return this.resolveFeed(release, requestId, targetSupplier, listener);
}
