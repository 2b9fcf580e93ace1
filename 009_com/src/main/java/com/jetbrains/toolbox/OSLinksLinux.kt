/*
 * Maintains Linux desktop launcher entries (.desktop files) for installed applications in the
 * given applications directory. Install, change and refresh events all rebuild the entry through
 * updateDesktopEntry, which writes the icon into the channel directory, builds the managed fields
 * and hands them to writeDesktopFile to merge with any existing file. Uninstall deletes the entry.
 * Entry file names come from getLinkRelativePath. After a rewrite or a removal attempt, external
 * icon-cache and desktop-database tools are forked without waiting for them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.io.getPathUnderRootDirectory
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.interop.Processes
import org.tinylog.kotlin.Logger
import java.io.File

class OSLinksLinux(private val applicationsPath: String, channelSettings: ChannelSettingsManagerBase): OSLinks(channelSettings) {
  override val name: String
    get() = "OSLinks"

  /**
   * Creates the applications directory up front so later writes have a target; a thrown error is
   * only logged, so construction still succeeds.
   */
  init {
    val applicationsPathFolder = File(applicationsPath)
    if (!applicationsPathFolder.exists()) {
      try {
        applicationsPathFolder.mkdirs()
      } catch (t: Throwable) {
        Logger.error(t)
      }
    }


  }

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    updateDesktopEntry(item)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    updateDesktopEntry(item)
  }

  /**
   * Removal leaves the entry in place; only uninstall deletes it.
   */
  override suspend fun onApplicationRemoved(item: LocalFeedItem) = Unit

  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    // Items without a command never get an entry from updateDesktopEntry, so there is nothing to
    // delete.
    if (item.feedItem.`package`.command.isEmpty()) {
      return
    }

    val desktopFilePath = retrieveItemHelperPath(item)
    val desktopPlatfromFile = File(desktopFilePath)
    if (desktopPlatfromFile.exists()) {
      val removed = desktopPlatfromFile.delete()
      if (!removed) {
        errorResult("Failed to remove desktop file $desktopFilePath.")
      }
      // The caches are refreshed even when the delete failed.
      updateIconCache()
    }
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    updateDesktopEntry(item)
  }

  override fun getLinkRelativePath(item: LocalFeedItem, baseName: String): String {
    // The channel suffix is built like this: "ch-0" gives none, "ch-5" drops "ch" to give "-5",
    // and an id not starting with "ch" is appended whole. For example, WM class "jetbrains-idea"
    // on "ch-5" yields "jetbrains-idea-5.desktop".
    val channelPostfix = when {
      item.channelId == "ch-0" -> ""
      item.channelId.startsWith("ch") -> item.channelId.drop(2)
      else -> item.channelId
    }

    // The platform's WM class wins over the item's; baseName is used only when neither is set,
    // whereas updateDesktopEntry falls back to "jetbrains-ide".
    val startupWmClass =
      item.feedItem.intelliJPlatform?.startupWmClass ?:
        item.feedItem.startupWmClass ?:
        baseName

    return "$startupWmClass$channelPostfix.desktop"
  }

  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    return File(applicationsPath, getLinkRelativePath(item, baseName)).absolutePath
  }

  /**
   * Scans every known desktop entry location for other files declaring the same StartupWMClass. It
   * only logs; other files are never modified.
   */
  private fun checkConflictingDesktopFiles(desktopFilePath: String, startUpWMClass: String) {
    DetectedApplicationsScannerLinux.walkDesktopEntriesLocations(DetectedApplicationsScannerLinux.getAllDesktopEntriesLocations()) { filename, desktopFilesParsed ->
      if (filename == desktopFilePath) {
        return@walkDesktopEntriesLocations
      }
      val startUpWMClass2 = desktopFilesParsed["StartupWMClass"]
      if (startUpWMClass2 == startUpWMClass) {
        Logger.warn("Found clashing Desktop entry for $startUpWMClass: $filename")
        val icon = desktopFilesParsed["Icon"]
        // A missing Icon key becomes "", which never exists, so the error is logged in that case
        // too.
        if (!File(icon ?: "").exists()) {
          Logger.error("Icon file $icon doesn't exist, icon in launcher might be broken")
        }
      }
    }
  }

  private fun updateDesktopEntry(item: LocalFeedItem) {
    val feedItem = item.feedItem
    if (feedItem.`package`.command.isEmpty()) {
      return
    }

    val desktopFilePath = storeItemHelperPath(item)
    // An .icon.svg in the install directory is deleted; the icon used below is written to the
    // channel directory instead.
    val oldIcon = File(item.installDir, ".icon.svg")
    if (oldIcon.exists()) {
      oldIcon.delete()
    }
    val iconFile = writeIconIfNecessary(feedItem, item.channel.channelDirectory)

    val commandFullPath = File(item.installDir).getPathUnderRootDirectory(feedItem.`package`.command)

    val customName = getCustomName(item)
    val name = if (customName.isNullOrBlank()) {
      item.feedItem.presentableFullNameAndVersion
    } else customName

    val startupWmClass = feedItem.intelliJPlatform?.startupWmClass ?: feedItem.startupWmClass ?: "jetbrains-ide"

    checkConflictingDesktopFiles(desktopFilePath, startupWmClass)

    // These are the managed keys: writeDesktopFile rewrites the file whenever an existing value
    // differs or one of them is missing. Exec quotes the path so spaces survive, and %u lets the
    // launcher pass a URL.
    val updatedDesktopFields = mutableMapOf(
      "Name" to name,
      "Icon" to iconFile.absolutePath,
      "StartupWMClass" to startupWmClass,
      "Comment" to feedItem.description,
      "Exec" to "\"${commandFullPath.absolutePath}\" %u",
      "Version" to "1.0",
      "Type" to "Application",
      "Categories" to "Development;IDE;",
      "Terminal" to "false",
      )

    // Extra entries are merged last, so they override defaults with the same key.
    updatedDesktopFields += feedItem.`package`.dotDesktopExtraEntries
    writeDesktopFile(desktopFilePath, updatedDesktopFields)
  }

  companion object {
    /**
     * Rewrites the icon only when its bytes differ from those on disk. An unknown media type gives
     * a ".icon" file with no extension.
     */
    fun writeIconIfNecessary(feedItem: RemoteFeedItem, directory: File): File {
      val featIconParsed =
        feedItem.icon?.let{mediaTypeToRawData(it)} ?:
          run {
            Logger.warn("Failed to parse the icon URL for $feedItem")
            val badIconFile = File(directory, ".icon")
            // An empty file is written so the returned path exists.
            badIconFile.writeBytes(ByteArray(0))
            return badIconFile
          }
      val (iconMediaType, iconRawData) = featIconParsed
      val ext = when {
        iconMediaType == "image/svg+xml" -> ".svg"
        iconMediaType == "image/png" -> ".png"
        else -> ""
      }
      val iconFile = File(directory, ".icon"+ext)
      val iconFromDisk = if (iconFile.exists()) iconFile.readBytes() else null
      if(iconFromDisk == null || !iconFromDisk.contentEquals(iconRawData)) {
        iconFile.writeBytes(iconRawData)
      }
      return iconFile
    }

    /**
     * Keys found in the file but not managed are kept as user customizations. A customizable
     * default is dropped when the file already has that key; otherwise its presence alone forces a
     * rewrite. Example: a file with Name=Old and X=1, updated with Name=New, is rewritten with
     * Name=New and X=1.
     */
    fun writeDesktopFile(path: String, updatedDesktopFields: Map<String, String>, customizableFields: Map<String, String> = emptyMap()) {
      val desktopFile = File(path)
      var needRewrite = !desktopFile.exists()
      val customFields = mutableMapOf<String, String>()
      val updatedDesktopFieldsCopy = updatedDesktopFields.toMutableMap()
      val customizableFieldsCopy = customizableFields.toMutableMap()
      if (desktopFile.exists()) {
        val desktopFilePresent = parseDesktopFile(desktopFile)
        for (key in desktopFilePresent.keys) {
          // A key whose parsed value is null forces a rewrite.
          if (desktopFilePresent[key] != null) {
            if (updatedDesktopFieldsCopy.containsKey(key)) {
              // the key is managed by the TBA (e.g. vmoptions path)
              needRewrite = needRewrite || (desktopFilePresent[key] != updatedDesktopFieldsCopy[key])
            } else {
              // the key is some kind of user customization (e.g. shortcuts)
              customizableFieldsCopy.remove(key)
              customFields[key] = desktopFilePresent[key]!!
            }
          } else {
            // the key has no value in the file
            needRewrite = true
          }
        }
        // if a key of the Desktop file we would create is missing in the current file.
        if (!needRewrite) {
          val keysMissing = updatedDesktopFields.keys.any { key -> !(desktopFilePresent.keys.contains(key)) }
          needRewrite = keysMissing
        }
      }

      if (needRewrite || customizableFieldsCopy.isNotEmpty()) {
        var desktopContent = "[Desktop Entry]"
        // The maps keep insertion order, so managed keys are written first, then kept
        // customizations, then the remaining customizable defaults.
        updatedDesktopFieldsCopy.putAll(customFields)
        updatedDesktopFieldsCopy.putAll(customizableFieldsCopy)

        for (key in updatedDesktopFieldsCopy.keys) {
           desktopContent += "\n$key=${updatedDesktopFieldsCopy[key]}"
        }

        desktopFile.writeText(desktopContent)
        // The file is readable by everyone, and writable and executable only by the owner.
        desktopFile.setReadable(true, false)
        desktopFile.setWritable(true, true)
        desktopFile.setExecutable(true, true)

        updateIconCache()
      }
    }

    fun updateIconCache() {
      // A missing tool is only logged at debug level. update-desktop-database is pointed at the
      // standard applications location, not at applicationsPath.
      StandardPaths.findExecutable("update-icon-caches")?.apply {
        Processes.forkProcessNoWait(this, listOf("-f"))
      } ?: Logger.debug("update-icon-caches not found")

      StandardPaths.findExecutable("update-desktop-database")?.apply {
        Processes.forkProcessNoWait(this, listOf(StandardPaths.getApplicationsLocationFile().absolutePath))
      } ?: Logger.debug("update-desktop-database not found")
    }

    fun getIconFilename(): String {
      return (File(StandardPaths.getAppLocalDataLocation()) / "toolbox.svg").absolutePath
    }
  }



}
