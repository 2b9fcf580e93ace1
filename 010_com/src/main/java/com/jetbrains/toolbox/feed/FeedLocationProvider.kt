/*
 * Builds the list of remote feed locations to fetch, and picks the bundled feed resource for the
 * current platform. feeds() joins relative paths to a staging or production base URL, then appends
 * whatever previewFeed() returns. Settings, storage and the active account are read through .value
 * on each call, so every call reflects the state at that moment. Production entries pass through
 * linkUpdater.updateIfNeeded, while staging entries do not.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.common.platform.OS as PlatformOS
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.datetime.Clock

class FeedLocationProvider(
    private val userId: String,
    private val accountManager: AccountManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val linkUpdater: LinkUpdater,
) {

    fun feeds(): List<FeedLocation> {
        // listOfNotNull drops the ARM path when takeIf yields null. The list therefore holds three
        // paths when OS.isMacArm() is true and two otherwise.
        val relativeUrls: List<String> =
            listOfNotNull(
                "/public-feed.feed.xz.signed?uuid=$userId&build=Toolbox-${Build.buildNumber}",
                "/public-feed-arm.feed.xz.signed".takeIf { OS.isMacArm() },
                "/thirdparty-feed.feed.xz.signed"
            )
        return (
                relativeUrls.map {
                    // The staging flag is read again for each path. Staging URLs get the JBA
                    // authenticator directly. Production URLs start with no authenticator and rely
                    // on linkUpdater.
                    if (settingsManager.settings.value.internal.useStaging) FeedLocation(
                        "https://feeds-test.example/feeds/v1" + it,
                        authenticator = AuthenticatorDefaults.JBA
                    ) else linkUpdater.updateIfNeeded(FeedLocation("https://feeds-main.example/feeds/v1" + it))
                } +
                        previewFeed()
                )
    }

    // The preview feed is only offered to a signed-in account once the skip period has passed.
    private fun previewFeed(): List<FeedLocation> {
        // The comparison is strict. With skipUpdatePreviewFeedUntil equal to the current epoch
        // milliseconds, the preview feed is still withheld; one millisecond later it is returned.
        return if (accountManager.jba.activeAccount.value != null && storageManager.storage.value.skipUpdatePreviewFeedUntil < Clock.System.now().toEpochMilliseconds())
            listOf(
                FeedLocation(
                    url = "https://feeds-preview.example/feeds/v1/preview.feed.xz.signed",
                    authenticator = AuthenticatorDefaults.JBA,
                    shouldSkipUpdateWhenUnauthorized = true
                )
            )
        else
            emptyList()
    }

    fun feedFromResources(): String {
        // This returns a resource path, not feed content. Because the when is an expression with
        // no else, every Type value must have a branch.
        return when (PlatformOS.type) {
            PlatformOS.Type.Windows -> "/bundled-windows.feed"
            PlatformOS.Type.Mac -> "/bundled-mac.feed"
            PlatformOS.Type.Linux -> "/bundled-linux.feed"
        }
    }
}
