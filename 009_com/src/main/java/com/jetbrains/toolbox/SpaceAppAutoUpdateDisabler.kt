/*
 * Reacts to application lifecycle events, but only for items whose application type is the Space
 * app. On install, change and refresh it sets appConfig.autoUpdateDisabled to true in the Space
 * desktop app's JSON config. Install also marks that channel for automatic installation by
 * Toolbox. On uninstall the flag goes back to false, but only if no other Toolbox-installed Space
 * channel remains. Each config edit parses the file, changes one key and writes it back only when
 * the result differs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.put
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.tools.WellKnownApplications
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

/**
 * Turns off the built-in auto update of the Space app while Toolbox manages it,
 * and turns it back on when the last Toolbox-installed Space channel is uninstalled.
 */
class SpaceAppAutoUpdateDisabler(
  private val locals: LocalApplications,
  private val channelSettingsManager: ChannelSettingsManager
) : ApplicationHandler {

  override val name: String
    get() = "Space App Auto Update Disabler"

  /**
   * The Space app's own updater is switched off first, then Toolbox takes over updating this
   * channel.
   */
  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    disableSpaceAppAutoUpdate(item)
    enableSpaceAppAutoUpdateViaToolbox(item)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    disableSpaceAppAutoUpdate(item)
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    disableSpaceAppAutoUpdate(item)
  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    enableSpaceAppAutoUpdate(item, locals)
  }

  private suspend fun enableSpaceAppAutoUpdateViaToolbox(item: LocalFeedItem) {
    // Let Toolbox install Space updates automatically for this channel
    if (!item.isSpaceAppItem()) return

    // A channel without stored settings is left as it is.
    val settings = channelSettingsManager.loadChannelSettings(item) ?: return

    settings.installAutomatically = true
    channelSettingsManager.saveChannelSettings(item, settings)
  }

  companion object {

    /**
     * Resolved once, on first use, so environment variables read here are fixed for the process.
     * On Windows APPDATA is used, falling back to home/AppData/Roaming; on Linux XDG_CONFIG_HOME
     * is used, falling back to home/.config.
     */
    private val spaceConfigFile: File by lazy {
      val appData = when (OS.type) {
        OS.Type.Windows -> System.getenv("APPDATA")?.let(::File)
                           ?: StandardPaths.home.resolve("AppData").resolve("Roaming")
        OS.Type.Linux -> System.getenv("XDG_CONFIG_HOME")?.let(::File) ?: StandardPaths.home.resolve(".config")
        OS.Type.Mac -> StandardPaths.home / "Library" / "Application Support"
      }
      appData / "JetBrains Space" / "jetbrains-space.json"
    }

    /**
     * Keeps every other top-level key and appConfig entry, replacing only autoUpdateDisabled.
     * Input "{}" with true gives {"appConfig":{"autoUpdateDisabled":true}}. Malformed JSON, or a
     * top level that is not an object, throws. The output is compact, so a pretty-printed file
     * never compares equal to it.
     */
    internal fun configWithChangedAutoUpdate(oldContent: String, autoUpdateDisabledValue: Boolean): String {
      val config = Json.parseToJsonElement(oldContent).jsonObject.toMutableMap()
      val oldAppConfig = config["appConfig"]?.jsonObject ?: JsonObject(emptyMap())
      val newAppConfig = oldAppConfig.toMutableMap().apply { put("autoUpdateDisabled", autoUpdateDisabledValue) }
      config["appConfig"] = JsonObject(newAppConfig)
      return JsonObject(config).toString()
    }

    private fun disableSpaceAppAutoUpdateUnconditionally() {
      // ensure the config directory exists
      spaceConfigFile.parentFile.mkdirs()
      // A missing file is treated as an empty object, so disabling creates the file.
      val oldContent = if (spaceConfigFile.exists()) spaceConfigFile.readText() else "{}"
      val newContent = configWithChangedAutoUpdate(oldContent, true)

      // Skips rewriting the file when the change leaves the text identical.
      if (newContent != oldContent) {
        spaceConfigFile.writeText(newContent)
      }
    }

    private fun LocalFeedItem.isSpaceAppItem() = feedItem.applicationType == WellKnownApplications.space

    private fun disableSpaceAppAutoUpdate(item: LocalFeedItem) {
      if (!item.isSpaceAppItem()) return

      Logger.info("Disabling auto updates for ${item.feedItem.getPresentableFullNameAndVersion()}")
      disableSpaceAppAutoUpdateUnconditionally()
    }

    private fun enableSpaceAppAutoUpdateOnRemovingLastInstalledApp() {
      // No config file means no flag to clear, so no file is created here.
      if (!spaceConfigFile.exists()) {
        return
      }

      val oldContent = spaceConfigFile.readText()
      val newContent = configWithChangedAutoUpdate(oldContent, false)
      if (newContent != oldContent) {
        spaceConfigFile.writeText(newContent)
      }
    }

    /**
     * The item itself is excluded by its channel id, and detected items are ignored. With channels
     * A and B installed, uninstalling A finds B, so this returns false.
     */
    private fun LocalFeedItem.isLastInstalledInstance(locals: List<LocalFeedItem>): Boolean = locals.none {
      !it.detected && it.applicationType == applicationType && it.channelId != channelId
    }

    private fun enableSpaceAppAutoUpdate(item: LocalFeedItem, locals: LocalApplications) {
      if (!item.isSpaceAppItem()) return

      val suggestedJbSpaceAlreadyInstalled = item.isLastInstalledInstance(locals.localItems.value)

      if (!suggestedJbSpaceAlreadyInstalled) {
        Logger.info(
          "There is other channel with application type ${item.applicationType}, skipping enabling auto updates"
        )
        return
      }

      Logger.info(
        "Enabling auto updates for ${item.feedItem.getPresentableFullNameAndVersion()}, because it's the last installed Space"
      )
      enableSpaceAppAutoUpdateOnRemovingLastInstalledApp()
    }
  }
}
