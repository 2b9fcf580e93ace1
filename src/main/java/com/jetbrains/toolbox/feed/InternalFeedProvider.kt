/*
 * Lists the signed feeds an internal JetBrains Account may download, each authenticated with the
 * account's id token, choosing the host from the staging setting and adding an ARM nightly feed on
 * Apple Silicon Macs.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.useStaging

/**
 * The secure feeds (and, on Apple Silicon Macs, the ARM nightly feed) that feeds with "use_jb_cdn" add; only for an internal JetBrains Account.
 */
class InternalFeedProvider(
    private val settingsManager: SettingsManager,
    private val accountManager: AccountManager,
) {
    fun getInternalFeedLocations(): List<FeedLocation> {
        // A missing active account gives null, which fails the != true check, so it is treated
        // like a non-internal account.
        if (accountManager.jba.activeAccount.value?.isInternal != true) return emptyList()
        // The staging setting switches both feed URLs to the staging host at once.
        val toolboxFeedHost = if (settingsManager.settings.value.internal.useStaging) "staging.updates.example" else "feed.updates.example"
        val secureFeed = FeedLocation("https://secure.$toolboxFeedHost/feeds/v1/secure-feed.feed.xz.signed", authenticator = AuthenticatorDefaults.JBA)
        // Only a Mac on arm64 gets the ARM nightly feed; every other platform gets just the secure
        // feed, which stays first in the list.
        if (!(Os.isMac && CpuArch.isArm64)) return listOf(secureFeed)
        return listOf(secureFeed, FeedLocation("https://secure.$toolboxFeedHost/feeds/v1/nightly-arm.feed.xz.signed", authenticator = AuthenticatorDefaults.JBA))
    }
}
