/*
 * Keeps installed IDE items in step with the enterprise setup: installing or refreshing an
 * application either enables or disables enterprise support for it. Enabling needs a machine
 * config, its path, an enterprise account provider and a primary account all at once. It then
 * writes a system property into the channel VM options and, unless the plugin folder already has
 * content, downloads a plugin archive from the configured server and extracts it. Disabling
 * removes the property and deletes the plugin folder. Log and progress texts come from a string
 * table that the companion object unpacks once.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationPackageExtractor
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.getPluginsPath
import com.jetbrains.toolbox.common.io.isEmptyDirectory
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.OAuthSecureToken as OauthSecureToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.i18n.getI18n
import java.io.File
import java.util.UUID
import org.tinylog.kotlin.Logger
import unnamed.getEnterprise

class EnterpriseApplicationHandler(
  private val downloadManager: DownloadManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val accountManager: AccountManager,
  private val progressManager: ProgressManager
) : ApplicationHandler() {

  override val name: String
    get() = strings[15]

  companion object {

    /**
     * Both table segments share this mask array, and unpackStrings indexes it with i % 7, so it
     * must keep at least seven entries.
     */
    private val stringMasks = intArrayOf(21, 33, 105, 103, 10, 86, 16)

    // Packed in two segments, each unpacked with its own key
    private val strings: Array<String> =
      (unpackStrings("", 38, 91, 0x10, stringMasks) + unpackStrings("", 32, 27, 0x10, stringMasks))
        .toTypedArray()

    private val TBE_KEY = strings[8]

    private val PLUGIN_FOLDER_NAME = strings[29]
  }

  override suspend fun onApplicationInstalled(
    item: LocalFeedItem,
    progress: ActionProgress
  ) {
    configureItem(item, progress)
  }

  /**
   * With no caller progress, a hidden progress is created, and use closes it whether configureItem
   * returns or throws.
   */
  override suspend fun onApplicationRefresh(
    item: LocalFeedItem,
    progress: ActionProgress?
  ) {
    if (progress != null) {
      configureItem(item, progress)
    } else {
      progressManager.createProgress(
        strings[24],
        ActionProgress.ProgressType.HIDDEN,
        true
      ).use { progress ->
        configureItem(item, progress)
      }
    }
  }

  private suspend fun configureItem(
    item: LocalFeedItem,
    progress: ActionProgress
  ) {
    // Items without IntelliJ platform data are left untouched: they are neither enabled nor
    // disabled.
    val intelliJPlatform = item.feedItem.intelliJPlatform ?: return
    val solidConfig = enterpriseConfigManager.solidConfig.value
    val configPath = enterpriseConfigManager.configPath
    val configProvider = accountManager.enterprise
    val primaryAccount = configProvider?.primaryAccount?.value

    // If any one of the four values is null (for example, no primary account), the item is
    // disabled instead, so a later refresh undoes an earlier enable.
    if (solidConfig != null && configPath != null && configProvider != null && primaryAccount != null) {
      enableEnterprise(
        item = item,
        progress = progress,
        config = solidConfig,
        configPath = configPath,
        enterpriseAccountProvider = configProvider,
        enterpriseAccount = primaryAccount,
        intellij = intelliJPlatform
      )
    } else {
      disableEnterprise(item)
    }
  }

  private suspend fun enableEnterprise(
    item: LocalFeedItem,
    progress: ActionProgress,
    config: TbeMachineConfig,
    configPath: File,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    enterpriseAccount: ToolboxEnterpriseAccount,
    intellij: IntelliJPlatformData
  ) {
    // The VM option is written before the plugin install, so it stays set even when the download
    // later fails.
    setRequiredVmOptionParameter(item, configPath)
    installRequiredPluginIfNeeded(
      progress,
      config,
      intellij,
      item,
      enterpriseAccountProvider,
      enterpriseAccount
    )
  }

  private fun disableEnterprise(
    item: LocalFeedItem
  ) {
    removeRequiredVmOptionParameter(item)
    uninstallPluginIfPresent(item)
  }

  private fun setRequiredVmOptionParameter(
    item: LocalFeedItem,
    configPath: File
  ) {
    IntelliJSettings.editChannelVmOptions(item) { editor ->
      editor.setSystemProperty(SetOptionStrings.values[0], configPath.absolutePath)
    }
  }

  private fun removeRequiredVmOptionParameter(item: LocalFeedItem) {
    IntelliJSettings.editChannelVmOptions(item, true) { editor ->
      editor.removeSystemProperty(RemoveOptionStrings.values[1])
    }
  }

  private suspend fun installRequiredPluginIfNeeded(
    progress: ActionProgress,
    config: TbeMachineConfig,
    intellij: IntelliJPlatformData,
    item: LocalFeedItem,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    enterpriseAccount: ToolboxEnterpriseAccount,
  ) {
    // A plugins path given as a system property in the channel VM options wins; otherwise the
    // platform's default plugins directory is used.
    val pluginsPath = IntelliJSettings.getChannelVmOptions(item)
      .getSystemProperty(strings[22])?.let { File(it) }
      ?: intellij.defaultPluginsDirectory
    val folder = pluginsPath / strings[3]

    // Any non-empty folder counts as installed, with no version check; an existing but empty
    // folder triggers a fresh download.
    if (folder.exists() && !folder.isEmptyDirectory()) {
      Logger.debug(strings[6] + item.feedItem.name)
      return
    }

    progress.update(getI18n()
      .tr(strings[27]))
    // The URL is the server URL followed by product code, build, OS type and CPU architecture,
    // each preceded by a separator from the table.
    val downloadUrl =
      buildString {
        append(config.tbeServerUrl)
        append(strings[10])
        append(intellij.productCode)
        append(strings[19])
        append(item.feedItem.build)
        append(strings[13])
        append(OS.type)
        append(strings[7])
        append(OS.cpuArch)
      }

    // A random UUID file name keeps concurrent installs from colliding in the shared download
    // directory.
    val downloadTarget =
      downloadManager.downloadDirectory / "${UUID.randomUUID()}${strings[23]}"

    val session: DownloadSession = downloadManager.createSession()
    // The token must be an OAuthSecureToken; any other type makes this cast throw
    // ClassCastException.
    val token =
      enterpriseAccountProvider.getToken(session, enterpriseAccount) as OauthSecureToken
    val authorizationHeader = token.authorizationHeader
    val result =
      session.getFile(downloadUrl, downloadTarget, -1, progress, authorizationHeader)
    // This branch only logs, and no outcome throws here; only Downloaded leads to extraction
    // below, so NotModified installs nothing.
    when (result) {
      is DownloadResult.Downloaded -> {
        Logger.info(strings[18])
      }

      DownloadResult.Cancelled -> {
        Logger.warn(strings[12])
      }

      is DownloadResult.Failed -> {
        Logger.error(strings[20] + result.error)
      }

      is DownloadResult.NotConnected -> {
        Logger.error(strings[9] + result.error)
      }

      DownloadResult.NotModified -> {
        Logger.info(strings[1])
      }
    }
    if (result is DownloadResult.Downloaded) {
      ApplicationPackageExtractor.extractZip(
        downloadTarget,
        pluginsPath
      )
      downloadTarget.delete()
      Logger.info(strings[25] + pluginsPath.absolutePath)
    } else {
      // For every non-downloaded outcome the temp file may not exist, and any exception from
      // delete is swallowed.
      runCatching { downloadTarget.delete() }
    }
  }

  private fun uninstallPluginIfPresent(item: LocalFeedItem) {
    // The path here comes from the item itself, not from the VM option lookup that the install
    // step uses.
    val pluginsPath = item.getPluginsPath()
    val folder = pluginsPath / strings[29]

    if (!folder.exists()) {
      Logger.debug(strings[28] + item.feedItem.name)
      return
    }

    // deleteRecursively returns false when any entry resists deletion, so the folder may be left
    // partly removed; the warning includes its path.
    if (folder.deleteRecursively()) {
      Logger.debug(strings[26] + item.feedItem.name)
    } else {
      Logger.warn(strings[11] + item.feedItem.name + strings[14] + folder.absolutePath)
    }
  }
}

// Strings of the vm option edits, unpacked on first use
private object SetOptionStrings {
  val values = unpackStrings("", 19, 29, 0x5e, intArrayOf(76, 107, 56, 39, 48, 9, 94))
}

/**
 * Uses its own key, single-char mask and mask array, independent of the other objects.
 */
private object RemoveOptionStrings {
  val values = unpackStrings("", 26, 87, 0x34, intArrayOf(14, 5, 2, 7, 15, 97, 52))
}

/**
 * Unpacks length-prefixed strings from [data]: every char is xored with [key] and a mask
 * cycling through [masks]; a single-char entry is first xored with [singleCharMask].
 */
private fun unpackStrings(
  data: String,
  firstLength: Int,
  key: Int,
  singleCharMask: Int,
  masks: IntArray
): List<String> {
  val result = ArrayList<String>()
  // The caller supplies only the first entry's length; each later length is read from the char
  // right after the previous entry.
  var length = firstLength
  // Starting at -1 makes the top-of-loop increment land on 0 for the first entry and step over the
  // length char after that. For example, with firstLength 2: entry chars 0..1, then index 2 holds
  // length 3, and the next entry spans 3..5.
  var index = -1
  while (true) {
    index++
    val chars = data.substring(index, index + length).toCharArray()
    // A zero-length entry would make chars[0] throw here.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (i in chars.indices) {
      // Example: with key 91 and masks[0] 21, the first char is xored with 91 xor 21 = 78.
      chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
    }
    result += String(chars).intern()
    index += length
    // The loop ends only when an entry ends at or past the end of data; otherwise the next char is
    // taken as a length.
    if (index >= data.length) break
    length = data[index].code
  }
  return result
}
