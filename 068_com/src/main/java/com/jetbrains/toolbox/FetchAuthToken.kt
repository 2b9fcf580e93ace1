/*
 * Fetches a secure token for the first account in the list from the downloader's account manager.
 * Any exception is returned inside the Result, including the one `first()` throws when the list is
 * empty.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.jba

internal class FetchAuthToken(private val downloader: ApplicationFeedDownloader, private val jbAccounts: List<JetBrainsAccount>) {
    suspend operator fun invoke(): Result<JetBrainsAccountSecureToken> {
        return runCatching {
            val jba = this.downloader.accountManager.jba
            jba.getToken(this.jbAccounts.first().id)
        }
    }
}
