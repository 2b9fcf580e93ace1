/*
 * Builds the list of remote feed locations for the app and names the bundled feed resource for the
 * current platform. feeds() picks an optional mode, builds a query string, puts together the
 * relative feed paths, prefixes each with a staging or regular base URL, and then adds the preview
 * feed.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.common.platform.OS as PlatformOS
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.settings.useStaging
import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import kotlinx.datetime.Clock

class FeedLocationProvider(
  private val userId: String,
  private val machineId: String,
  private val accountManager: AccountManager,
  private val settingsManager: SettingsManager,
  private val storageManager: StorageManager,
  private val linkUpdater: LinkUpdater
) {
  fun feeds(): List<FeedLocation> {
    // Checks run in order: test access gives "automated", then the internal setting or an internal
    // active account gives "internal"; otherwise null.
    val mode: String? = if (isTbeTestAccessEnabled())
      "automated"
    else if (settingsManager.settings.value.internal.enabled) {
      "internal"
    }
    else if (accountManager.jba.activeAccount.value?.isInternal == true) {
      "internal"
    }
    else
      null

    // listOfNotNull drops a null mode, so for example "uuid=u&build=Toolbox-7&mid=m" gets
    // "&mode=internal" added only when a mode was chosen.
    val query = listOfNotNull("uuid=$userId", "build=Toolbox-${Build.buildNumber}", "mid=$machineId", mode?.let { "mode=$it" })
      .joinToString("&")

    // Only the public path carries the query; the ARM path is null, and so dropped, unless running
    // on ARM64 macOS.
    return listOfNotNull(
      "$PUBLIC_BASE_URL?$query",
      ARM_URL.takeIf { Os.isMac && CpuArch.isArm64 },
      THIRD_PARTY_URL
    ).map {
      if (settingsManager.settings.value.internal.useStaging) {
        FeedLocation("${STAGING_BASE_URL}$it")
      } else {
        // Only non-staging locations pass through linkUpdater.
        linkUpdater.updateIfNeeded(FeedLocation("${BASE_URL}$it"))
      }
    }.plus(previewFeed())

  }

  private fun previewFeed(): List<FeedLocation> =
    if (accountManager.jba.activeAccount.value == null || storageManager.storage.value.skipUpdatePreviewFeedUntil >= Clock.System.now().toEpochMilliseconds()) {
      emptyList()
    } else {
      listOf(FeedLocation("${PREVIEW_BASE_URL}${PREVIEW_FILE_NAME}", shouldSkipUpdateWhenUnauthorized = true))
    }

  /**
   * The when is exhaustive over the three platform types, so no else branch is needed.
   */
  fun feedFromResources() = when (PlatformOS.type) {
    PlatformOS.Type.Windows -> "/bundled-windows.feed"
    PlatformOS.Type.Mac -> "/bundled-mac.feed"
    PlatformOS.Type.Linux -> "/bundled-linux.feed"
  }

  companion object {
    private const val BASE_URL = "https://dl.vendor.example/toolbox/feeds/v1"
    private const val STAGING_BASE_URL = "https://stage.vendor.example/feeds/v1"
    private const val PUBLIC_BASE_URL_WITHOUT_PARAMS = "/public-feed.feed.xz"
    private const val PUBLIC_BASE_URL = "$PUBLIC_BASE_URL_WITHOUT_PARAMS.signed"
    private const val ARM_URL = "/public-feed-arm.feed.xz.signed"
    private const val PREVIEW_BASE_URL = "https://beta.vendor.example/feeds/v1/"
    private const val PREVIEW_FILE_NAME = "preview.feed.xz.signed"

    private const val THIRD_PARTY_URL = "/thirdparty-feed.feed.xz.signed"

  }
}
