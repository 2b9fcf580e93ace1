/*
 * Turns the location's authenticator into an authorization header via `getToken` and the
 * downloader's account manager. Yields null when `getToken` returns null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.download.getToken

internal class UpdateFeedAuthentication(private val feedLocation: FeedLocation, private val downloader: ApplicationFeedDownloader) {
    suspend operator fun invoke(): String? {
        val accountAuthenticator = this.feedLocation.authenticator
        val accountManager = this.downloader.accountManager
        return getToken(accountAuthenticator, accountManager)?.authorizationHeader
    }
}
