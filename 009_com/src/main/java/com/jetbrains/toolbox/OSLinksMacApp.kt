/*
 * Maintains macOS launcher bundles in a target directory, one per installed DMG or ZIP
 * application, each built from a template bundle whose Info.plist is patched to point at the real
 * app. Install and change events rebuild the launcher, uninstall deletes it, and refresh rebuilds
 * it when its stored path is missing or differs from the path computed from the current name. The
 * bundle is assembled in a temporary directory and then moved into place. Deletions go through
 * /bin/rm -rf, and removal failures are reported as a Boolean.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.io.isEmptyDirectoryExcludingDsStore
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.orDefault
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.PlistHelper
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.settings.SettingsManager

import java.io.File

import kotlin.collections.toList
import kotlin.io.copyTo
import kotlin.io.createTempDir

import org.tinylog.kotlin.Logger

/**
 * Creates and removes MacOS Applications links (launcher .app bundles) for installed apps.
 */
class OSLinksMacApp(private val targetDir: File, channelSettings: ChannelSettingsManagerBase, private val settingsManager: SettingsManager) : OSLinks(channelSettings) {

  override val name: String
    get() = "OSLinks"


  init {
    Logger.debug("MacOS applications link dir $targetDir")
    try {
      // At construction, plain files whose names end in .app are deleted, while directory bundles
      // are kept; any error here is logged rather than thrown.
      targetDir.listFiles { subdir, name -> name.endsWith(".app") && (subdir.isFile || subdir.isDirectory) }?.toList().orEmpty().forEach {
        if (it.isFile) removeFileOrDir(it)
      }
    }
    catch (t: Throwable) {
      Logger.error(t)
    }
  }


  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
  }

  override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
    createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
  }

  override suspend fun onApplicationRemoved(item: LocalFeedItem) {
    //Link is not removed here
  }

  override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    removeLinkApp(item)
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    // The old path comes from storage and the new one is computed from the current name, so
    // renaming an item from "A" to "B" gives old targetDir/A.app and new targetDir/B.app.
    var oldLinkPath = retrieveItemHelperPath(item)
    val newLinkPath = getItemHelperPathImpl(item, getItemLinkName(item))
    // When the paths differ, the old bundle is deleted before the new one is created.
    if (oldLinkPath != newLinkPath){
      Logger.info("Refresh link. Old $oldLinkPath New $newLinkPath")
      removeFileOrDir(File(oldLinkPath))
    }
    // A launcher is recreated if its stored path no longer exists, even when the name is
    // unchanged.
    if (File(oldLinkPath).exists().not() || oldLinkPath != newLinkPath){
      createLinkApp(item, settingsManager.settings.value.tools.restartDockWhenUpdated)
    }
  }

  /**
   * A sanitized custom name takes priority; if it is empty, channel "ch-0" uses the bare feed
   * name, and other channels append a space and the quality's name.
   */
  override fun getItemLinkName(item: LocalFeedItem) = replaceRestrictedCharsAndTruncate(item.getCustomName()).ifEmpty {
    val name = item.feedItem.name
    when {
      item.channelId == "ch-0" -> name
      else -> "$name ${item.feedItem.quality.orDefault().name}"
    }
  }

  override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
    // For example, baseName "Foo" gives the absolute path of targetDir/Foo.app.
    return (targetDir / "$baseName.app").absolutePath
  }

  /**
   * Creates link app that point to real app .app folder.
   */
  private fun createLinkApp(item: LocalFeedItem, restartDock: Boolean) {
    if (OS.isMac().not()) {
      Logger.debug("Linksapp creation is only supported on MacOS via OSLinksMac")
      return
    }
    @Suppress("KotlinConstantConditions")
    if (item.feedItem.`package`.type != ApplicationPackageType.Dmg && item.feedItem.`package`.type != ApplicationPackageType.Zip) {
      Logger.debug("Only DMG and ZIP packages are supported for Linkapp alias creation on MacOS via OSLinksMac")
      return
    }

    val extractPath = item.installDir
    // The install directory must contain exactly one .app directory; with zero or several,
    // errorResult is called.
    val realAppFolders = File(extractPath).listFiles { folder, name -> name.endsWith(".app") && folder.isDirectory }.orEmpty()
    if (realAppFolders.size != 1) {
      Logger.debug("Too many folders in .dmg: ${realAppFolders.joinToString(", ")} at $extractPath")
      errorResult("Failed to find Mac OS X Bundle under $extractPath")
    }
    val realApp = realAppFolders[0]

    if (!targetDir.exists() && !targetDir.mkdirs()) {
      errorResult("Failed to create applications link dir $targetDir")
    }

    // The destination path is recorded here, so retrieveItemHelperPath later returns the same
    // location for refresh and uninstall.
    val linkApp = storeItemHelperPath(item)
    Logger.debug("Creating link from $realApp")
    Logger.debug("Creating link to   $linkApp")
    val tmpDir = createTempDir()
    try {
    // The bundle is built under a fixed name inside the temporary directory and gets its final
    // name only when moved.
    val workName = "theApp"
    val targetLinkFromTemplate = tmpDir / workName
    val presentableAppName = replaceRestrictedCharsAndTruncate(item.getCustomName()).ifEmpty { item.feedItem.getPresentableFullNameAndVersion() }
    val templateLinkApp = StandardPaths.applicationDir / "Contents" / "jetbrains-toolbox-launcher.app"
    if (templateLinkApp.isDirectory.not()) {
      errorResult("Template Linkapp is not found in resources ${templateLinkApp.absolutePath}")
    }

    val errorString = "Failed create Linkapp for $presentableAppName: "
    try {
      Processes.executeProcessAndWait(File("/bin/cp"), listOf("-fRv", templateLinkApp.absolutePath, targetLinkFromTemplate.absolutePath))
    }
    catch (t: Throwable) {
      errorResult(errorString + ": " + t.message, t)
    }
    // The copied bundle's contents are modified below, so the template's signature data is
    // removed.
    Processes.executeProcessAndWait(File("/bin/rm"), listOf("-rf", "${targetLinkFromTemplate}/Contents/_CodeSignature"))

    (targetLinkFromTemplate / "Contents/Resources").mkdirs()

    val realItemPlistData = PlistHelper.readPlist(realApp)
    val realItemIconIcns = targetLinkFromTemplate / "Contents/Resources/icon.icns"
    if (realItemIconIcns.exists()) {
      realItemIconIcns.delete()
    }
    // The icon path comes from the real app's plist; a missing icon or a failed copy is logged and
    // does not stop creation.
    val realIconFile = File(realItemPlistData.iconFilePath)
    if (realIconFile.isFile) {
      try {
        realIconFile.copyTo(realItemIconIcns, true)
      }
      catch (e: Throwable) {
        Logger.error("Failed to copy .icns file from ${realItemPlistData.iconFilePath} to $realItemIconIcns")
      }
    }
    else {
      Logger.error("Icon file was not found in original application at ${realItemPlistData.iconFilePath}")
    }
    val patchPlist = PlistHelper.PListUpdate(
      presentableAppName,
      "com.jetbrains.toolbox_" + item.feedItem.getPresentableFullNameAndVersion().replace(Regex("[^a-z0-9]+"), "_"),
      item.feedItem.version,
      File(realItemPlistData.targetLocation).canonicalPath,
      "icon.icns"
    )
    Logger.info("Patching template Info.plist. Link=${patchPlist.targetLocation} icon ${patchPlist.iconFilePath}")
    PlistHelper.patchPlist(targetLinkFromTemplate, patchPlist)

    // An existing bundle at the destination is deleted first; if that fails, it is only logged and
    // the move is still attempted.
    if (File(linkApp).exists()) {
      if (!removeFileOrDir(File(linkApp))) {
        Logger.error("Failed to remove existing Linkapp: $linkApp")
      }
    }
    val errStr = "Failed to create link app at $linkApp to $realApp"
    try {
      Processes.executeProcessAndWait(File("/bin/mv"), listOf(targetLinkFromTemplate.canonicalPath, linkApp))
    }
    catch (t: Throwable) {
      errorResult(errStr + ": " + t.message, t)
    }
    }
    finally {
      // The temporary directory is deleted whether or not the build succeeded.
      tmpDir.deleteRecursively()
    }

    // The Dock is restarted only when the native call reports an update and the restart setting is
    // enabled.
    if (NativeInteropMacOs.updateDockedAppPathMac(item.channel.channelDirectory.absolutePath, item.applicationDir.absolutePath) && restartDock) {
      //Restart the Dock so it picks up the updated app path
      Logger.info("Update docked app for ${item.channel.channelDirectory}")
      // If no killall executable is found by lookup, the code falls back to /usr/bin/killall.
      val killall = StandardPaths.findExecutable("killall") ?: File("/usr/bin/killall")
      try {
        Processes.executeProcessAndWait(killall, listOf("Dock"))
      }
      catch (t: Throwable) {
        // A Dock restart failure is logged and does not fail link creation.
        Logger.error("Failed to 'killall Dock': ${t.message}")
      }
    }
  }

  /**
   * Remove link created by [createLinkApp]. Reports an error if the link cannot be removed.
   */
  private fun removeLinkApp(item: LocalFeedItem) {
    // The stored path is used rather than a recomputed one, so a bundle created under an earlier
    // name is still found.
    val link = retrieveItemHelperPath(item)
    val file = File(link)
    Logger.debug("Resolved symlink file path $file")
    if (file.exists()) {
      if (!removeFileOrDir(file)) {
        errorResult("Failed to remove symlink $file. ")
      }
    }
  }

  private fun removeFileOrDir(fileToRemove: File): Boolean {
    return try {
      // Success means only that the process call did not throw.
      Processes.executeProcessAndWait(File("/bin/rm"), listOf("-rf", fileToRemove.absolutePath))
      true
    }
    catch (t: Throwable) {
      false
    }
  }

  override fun migrateOsLinks() {
    // If the directory cannot be listed, there is nothing to migrate.
    val subdirs = targetDir.listFiles { parent, name -> name.endsWith(".app") && parent.isDirectory } ?: return
    subdirs.forEach {
      try {
        // Only bundles that PlistHelper recognizes as launcher bundles are deleted; an error on
        // one entry skips only that entry.
        if (PlistHelper.isToolboxLinkApp(it)) {
          removeFileOrDir(it)
        }
      } catch (e: Exception) {
        Logger.info(e, "Error when checking or removing '$it', skipping removing")
      }
    }

    // The target directory itself is deleted once nothing but .DS_Store remains in it.
    if (targetDir.isEmptyDirectoryExcludingDsStore()) {
      removeFileOrDir(targetDir)
    }
  }
}
