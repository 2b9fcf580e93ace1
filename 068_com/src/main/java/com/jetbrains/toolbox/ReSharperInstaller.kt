package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ReSharperChannelSettings
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.set
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class ReSharperInstaller(
  private  val settingsManager: ChannelSettingsManager,
  private  val localFeedItemsProvider: LocalFeedItemsProvider,
  private val progressManager: ProgressManager
) :
  ApplicationHandler() {

  override val name get() = reSharperStrings[17]

  /**
   * The install, change and pre-uninstall handlers check this first, so items from other
   * applications are ignored.
   */
  private fun LocalFeedItem.isReSharperItem(): Boolean {
    return this.feedItem.resharper != null
  }

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    if (!item.isReSharperItem()) return
    callReSharperInstaller(item)
  }

  override suspend fun onApplicationChanged(
    item: LocalFeedItem,
    previous: LocalFeedItem,
    progress: ActionProgress
  ) {
    if (!item.isReSharperItem()) return
    callReSharperInstaller(item)
  }

  /**
   * Removal needs no work here; the uninstaller is invoked from onApplicationBeforeUninstall
   * instead.
   */
  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
  }

  override suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {
    if (!item.isReSharperItem()) return
    callReSharperUninstaller(item)
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
  }

  /**
   * Loads each channel's settings only once, even when several local items share a channelId. The
   * load is a suspend call wrapped in runBlocking, so it blocks the calling thread. The
   * LinkedHashSets keep insertion order.
   */
  fun getExistingHives(application_type: String): Set<String> {
    val checkedChannels = LinkedHashSet<String>()
    val hives = LinkedHashSet<String>()
    for (item in localFeedItemsProvider.localItems.value) {
      if (item.applicationType != application_type) continue
      if (item.channelId in checkedChannels) continue
      checkedChannels.add(item.channelId)
      val settings = runBlocking {
        settingsManager.loadChannelSettings(item)
      }
      settings?.let {
        getHiveFromChannelSettings(it)?.let(hives::add)
      }
    }
    return hives
  }

  fun pickNewHiveName(application_type: String): String {
    val existingHives = getExistingHives(application_type)
    if ("" !in existingHives) return ""
    for (i in 0 until 100_000) {
      val name = reSharperStrings[24] + i
      if (name !in existingHives) return name
    }
    val joined = existingHives.joinToString()
    throw kotlin.IllegalStateException(reSharperStrings[21] + joined)
  }

  /**
   * Returns the hive already stored for the item's channel. Otherwise it picks a new one and
   * persists it while keeping the existing activeBuild, so later calls for the same channel get
   * the same name.
   */
  suspend fun getHive(item: LocalFeedItem): String {
    val settings = settingsManager.loadChannelSettings(item)
    getHiveFromChannelSettings(settings)?.let { return it }
    val newHiveName = pickNewHiveName(item.applicationType)
    Logger.info(reSharperStrings[29] + newHiveName + "")
    item.channel.let {
      settingsManager.updateSettings(it) {
        resharper = ReSharperChannelSettings(newHiveName, resharper?.activeBuild)
      }
    }
    return newHiveName
  }

  suspend fun getActiveBuild(channel: LocalChannel): String? {
    return settingsManager.loadChannelSettings(channel)?.resharper?.activeBuild
  }

  /**
   * Replaces only the build and carries over the hive already in the settings. After an uninstall
   * the build written here is an empty string.
   */
  suspend fun setActiveBuild(channel: LocalChannel, activeBuild: String) {
    settingsManager.updateSettings(channel) {
      this.resharper = ReSharperChannelSettings(resharper?.hive, activeBuild)
    }
  }

  private suspend fun callReSharperInstallerWithoutProgress(
    item: LocalFeedItem,
    activate: Boolean
  ) {
    val resharper = item.feedItem.resharper ?: throw IllegalStateException(reSharperStrings[15])
    // Resolving the hive may write a newly picked hive into the channel settings even when the
    // method later returns without running anything.
    val baseHive = getHive(item)
    val installerExe = getReSharperInstallerExe(File(item.installDir))
    // A missing active build is treated as empty, which this method reads as nothing currently
    // installed in the channel.
    val oldActiveBuild = getActiveBuild(item.channel) ?: ""

    // Chooses the argument list and the build to record. For an install, old 123.4 with item 123.4
    // returns early, old 123.4 with item 124.0 uses subsequentInstallArgs, and no old build uses
    // firstInstallArgs. An uninstall runs only when the recorded build equals the item's build,
    // and it records an empty build.
    val (args, newBuild) = if (activate) {
      if (oldActiveBuild.isNotEmpty()) {
        Logger.info(reSharperStrings[22] + oldActiveBuild)
        Logger.info(reSharperStrings[11] + item.feedItem.build)
        if (oldActiveBuild == item.feedItem.build) {
          Logger.info(reSharperStrings[4])
          return
        }
        resharper.subsequentInstallArgs to item.feedItem.build
      } else {
        Logger.info(reSharperStrings[26])
        resharper.firstInstallArgs to item.feedItem.build
      }
    } else {
      if (oldActiveBuild.isEmpty()) {
        Logger.info(reSharperStrings[9])
        return
      }
      Logger.info(reSharperStrings[28] + oldActiveBuild)
      Logger.info(reSharperStrings[20] + item.feedItem.build)
      if (oldActiveBuild != item.feedItem.build) {
        Logger.info(reSharperStrings[18])
        return
      }
      resharper.uninstallArgs to ""
    }

    // The build is saved before the process starts, and process failures below are only logged.
    // The stored value therefore reflects the request even if the installer failed.
    setActiveBuild(item.channel, newBuild)

    // Every argument has the placeholder at strings[15] replaced by the hive name.
    val commandArguments = prepareProcessArgs(args, baseHive)
    val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern(reSharperStrings[14]))
    val logFilePath = logsDirectory.div(reSharperStrings[25] + now + reSharperStrings[30])
    val fullArguments = commandArguments + listOf(reSharperStrings[27] + logFilePath)
    // Any throwable from the process, including a coroutine CancellationException, is logged as a
    // warning and not rethrown.
    try {
      Processes.executeProcessAndWait(installerExe, fullArguments)
    } catch (throwable: Throwable) {
      Logger.warn(throwable, reSharperStrings[7])
    }
  }

  /**
   * The progress is advanced and closed in finally, so it does not stay open when the installer
   * path throws.
   */
  private suspend fun callReSharperUninstaller(item: LocalFeedItem) {
    val progressText = i18n.tr(reSharperStrings[5])
    Logger.info(progressText)
    val progress = progressManager.createProgress(progressText, ActionProgress.ProgressType.INDETERMINATE)
    try {
      callReSharperInstallerWithoutProgress(item, false)
    } finally {
      progress.advance(1)
      progress.close()
    }
  }

  private suspend fun callReSharperInstaller(item: LocalFeedItem) {
    val description = item.feedItem.presentableFullNameAndVersion
    Logger.info(reSharperStrings[0] + description + reSharperStrings[16])
    var progressText = i18n.tr(reSharperStrings[19])
    val progress = progressManager.createProgress(progressText, ActionProgress.ProgressType.INDETERMINATE)
    try {
      callReSharperInstallerWithoutProgress(item, true)
    } finally {
      progress.advance(1)
      progress.close()
    }
  }

  companion object {
    fun getHiveFromChannelSettings(channel_settings: ChannelSettings?): String? {
      return channel_settings?.resharper?.hive
    }

    /**
     * Requires exactly one file in installPath whose name ends with the suffix at strings[21]. A
     * null listing (not a readable directory), zero matches or several matches each throw
     * IllegalStateException naming the path, and the last case also lists the file names.
     */
    fun getReSharperInstallerExe(installPath: File): File {
      val exeFiles = installPath.listFiles { _, name ->
        name.endsWith(strings[21])
      } ?: throw IllegalStateException(strings[8] + installPath)
      if (exeFiles.isEmpty())
        throw IllegalStateException(strings[26] + installPath)
      if (exeFiles.size > 1)
        throw IllegalStateException(strings[4] + installPath + strings[19] + exeFiles.joinToString { it.name })
      return exeFiles.single()
    }

    fun prepareProcessArgs(
      user_provided_args: List<String>,
      hive: String
    ): List<String> {
      return user_provided_args.map { arg ->
        arg.replace(strings[15], hive)
      }
    }

    /**
     * Wraps a tool executable as a detected Windows copy-type item whose channel is keyed by the
     * executable's file name and marked as not having a valid channel id. The executable also
     * serves as the icon, and version and build are taken from the root item.
     */
    private fun makeOpenToolFeedItem(toolPath: File, version: String, build: String, title: String): LocalFeedItem {
      val feedItem = RemoteFeedItem(
        sourceId = toolPath.name,
        activityDescription = title,
        fullName = title,
        icon = getIconUrlFromExe(toolPath),
        version = version,
        build = build,
        applicationPackage = ApplicationPackage(
          RemoteOs.Windows,
          ApplicationPackageType.Copy,
          "",
          0L,
          executablePath = toolPath.name
        )
      )
      return LocalFeedItem.detectedApplication(
        remoteItem = feedItem,
        installDir = toolPath.parent,
        channel = LocalChannel(
          isToolboxChannel = true,
          icon = toolPath,
          channelId = toolPath.name,
          channelName = strings[22],
          hasValidChannelId = false
        ),
        userDefinedName = null,
        presentableName = title
      )
    }


    /**
     * For each installed tool whose shortName, wave and hive all match, every listed executable
     * that exists under the tool's path is added. A warning naming the candidates is logged once
     * per matching tool.
     */
    private fun addTool(tools: List<InstalledDotNetTool>, wave: Int, hive: String, toolName: String,
                        exeNames: List<String>, rootItem: RemoteFeedItem,
                        toolsList: MutableList<LocalFeedItem>) {

      for (tool in tools) {
        if (tool.shortName != toolName || tool.wave != wave || tool.hive != hive) continue
        // every existing executable of the matching tool becomes an entry
        for (exeName in exeNames) {
          val exe = tool.path.div(exeName)
          if (!exe.exists()) continue
          toolsList.add(makeOpenToolFeedItem(exe, rootItem.version, rootItem.build, toolName))
        }
        val possibleNames = exeNames.joinToString()
        Logger.warn(strings[36] + toolName + strings[13] + wave + strings[10] + hive + strings[11] + tool.path + strings[31] + possibleNames + strings[0])
      }
    }

    fun getOpenFeedItems(localDetectedFeed: List<LocalFeedItem>, localEntry: ApplicationManagerModelLocalEntry): List<LocalFeedItem> {

      localEntry.localItem.feedItem.resharper ?: return emptyList()
      val wave = localEntry.rootItem.build.split('.').first().toIntOrNull() ?: return emptyList()
      val hive = getHiveFromChannelSettings(localEntry.settings) ?: return emptyList()

      val tools = detectInstalledDotNetTools()
      val result = mutableListOf<LocalFeedItem>()

      // Keeps detected items recognised by VisualStudio with the same hive, when an installed tool
      // named strings[39] plus the item's own major build exists. That tool must have this wave
      // and a hive equal to the instance id prefixed to the hive, so id "abc" with hive "X" needs
      // "abcX".
      for (item in localDetectedFeed) {
        if (!VisualStudio.isVisualStudioApplicationType(item.applicationType)) continue
        if (VisualStudio.getHive(item) != hive) continue
        val vsWave = item.build.split('.').first().toIntOrNull() ?: continue
        val vsInstanceId = VisualStudio.getInstanceId(item)
        val vsHive = if (vsInstanceId != null) "" + vsInstanceId + hive else hive
        if (!tools.any { it.shortName == strings[39] + vsWave && it.hive == vsHive && it.wave == wave }) continue
        result.add(item)
      }

      // Each call appends entries for one tool name and its candidate executables, after the items
      // kept above.
      addTool(tools, wave, hive, strings[37], listOf(strings[6]), localEntry.rootItem, result)
      addTool(tools, wave, hive, strings[27], listOf(strings[23], strings[5]), localEntry.rootItem, result)
      addTool(tools, wave, hive, strings[20], listOf(strings[29]), localEntry.rootItem, result)
      addTool(tools, wave, hive, strings[3], listOf(strings[32]), localEntry.rootItem, result)

      // a modified copy of the feed item's JSON; it is built but not returned
      val rootItem = localEntry.localItem.feedItem.toJson().toMutableMap()

      rootItem.put(strings[33], true)
      rootItem.put(strings[12], strings[24])

      val nested = rootItem[strings[9]].toObject().toMutableMap()
      nested.put(strings[28], strings[16] + hive)
      rootItem[strings[18]] = nested

      // When the channel settings ask for admin rights, every returned entry is switched to run as
      // administrator.
      val runAsAdmin = localEntry.settings?.runAsAdmin == true
      return if (runAsAdmin) result.map { it.withRunAsAdministrator(true) } else result
    }

  }

}
