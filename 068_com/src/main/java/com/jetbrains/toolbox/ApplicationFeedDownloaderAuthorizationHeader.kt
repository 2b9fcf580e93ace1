/*
 * Turns a feed location's authenticator token into an HTTP authorization header, or null when
 * there is no token.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.download.getToken

private suspend fun authorizationHeaderFor(
  feedLocation: FeedLocation,
  downloader: ApplicationFeedDownloader,
): String? {
  return feedLocation.authenticator
    .getToken(downloader.accountManager)
    ?.authorizationHeader
}
