/*
 * Represents an application on disk by pairing a remote feed entry with its channel, install
 * directory and application directory. The companion factories accept either a decoded
 * RemoteFeedItem or a raw JsonObject. They mark the entry as detected or locally installed, and
 * all of them go through the private wrap to build the instance. The detected flag drives
 * isInstalled, and isInstalled together with OS checks drives canBeUninstalled.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import java.util.Comparator
import kotlinx.serialization.json.JsonObject

data class LocalFeedItem internal constructor(
override val feedItem: RemoteFeedItem,
val channel: LocalChannel,
val installDir: String,
val applicationDirPath: String,
val detected: Boolean = false,
val uninstaller: String? = null,
val runAsAdministrator: Boolean = false,
val title: String = "") : LiteLocalFeedItem {

val channelId by channel::channelId

val build by feedItem::build
val applicationType by feedItem::applicationType

/**
 * Looks up the state file in the given directory, or in this item's installDir when null is
 * passed.
 */
fun getFeedItemFile(installDir: String? = null): File {
return getFeedItemFile(File(installDir ?: this.installDir))
}

 fun isDetected(): Boolean {
return detected
}

 /**
  * Non-detected items are always uninstallable. For detected items, Windows needs a recorded
  * uninstaller, macOS always allows it, Linux needs write access to the install directory and its
  * parent, and any other OS refuses.
  */
 fun canBeUninstalled(): Boolean {
return if (isInstalled) {
true
} else when {
OS.isWindows() && uninstaller != null -> true
OS.isMac() -> true
OS.isLinux() -> {
val installDir = File(this.installDir)
return installDir.canWrite() && installDir.parentFile.canWrite()
}

else -> false
}
}

/**
 * True exactly when the item came from localApplication rather than detectedApplication.
 */
val isInstalled get() = !isDetected()

val isValid get() = channel.channelId != "" && installDir != "" && feedItem.isValid

 /**
  * Returns a new instance with the given flag and leaves this one unchanged.
  */
 fun withRunAsAdministrator(runAsAdministrator: Boolean): LocalFeedItem = LocalFeedItem(
feedItem,
channel = channel,
installDir = installDir,
applicationDirPath = applicationDirPath,
detected = detected,
uninstaller = uninstaller,
runAsAdministrator = runAsAdministrator
)

/**
 * Compares only paths, so items with different channels or builds at the same directory match.
 */
fun isEqualByInstallDir(other: LocalFeedItem): Boolean {
return installDir == other.installDir
}

override fun toString(): String =
"$applicationType $channelId $build $installDir"

companion object {

 /**
  * Both overloads put the state file named by StateFile.name directly inside the install
  * directory.
  */
 fun getFeedItemFile(installDir: String) = File(installDir, StateFile.name)
 fun getFeedItemFile(installDir: File) = File(installDir, StateFile.name)

 /**
  * Detected applications use the install path as the application directory too.
  */
 fun detectedApplication(
baseItem: RemoteFeedItem,
installPath: String,
channel: LocalChannel,
windowsUninstallerFile: String?,
title: String = ""
): LocalFeedItem = wrap(
baseItem = baseItem,
installPath = installPath,
application = installPath,
channel = channel,
windowsUninstallerFile = windowsUninstallerFile,
isDetected = true,
title = title
)


 fun detectedApplication(
baseItem: JsonObject,
installPath: String,
channel: LocalChannel,
windowsUninstallerFile: String?
): LocalFeedItem = wrap(
baseItem = baseItem,
installPath = installPath,
application = installPath,
channel = channel,
windowsUninstallerFile = windowsUninstallerFile,
isDetected = true
)

 /**
  * Locally installed items carry no uninstaller, and their application path may differ from the
  * install path.
  */
 fun localApplication(
baseItem: JsonObject,
installPath: String,
appPath: String,
channel: LocalChannel,
): LocalFeedItem = wrap(
baseItem = baseItem,
installPath = installPath,
application = appPath,
channel = channel,
windowsUninstallerFile = null,
isDetected = false
)

 fun localApplication(
baseItem: RemoteFeedItem,
installPath: String,
appPath: String,
channel: LocalChannel,
): LocalFeedItem = wrap(
baseItem = baseItem,
installPath = installPath,
application = appPath,
channel = channel,
windowsUninstallerFile = null,
isDetected = false
)

/**
 * Decodes the JSON with jsonx before delegating, so decoding errors reach the caller.
 */
private fun wrap(
baseItem: JsonObject,
installPath: String,
application: String,
channel: LocalChannel,
windowsUninstallerFile: String?,
isDetected: Boolean,
): LocalFeedItem = wrap(
baseItem = jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), baseItem),
installPath = installPath,
application = application,
channel = channel,
windowsUninstallerFile = windowsUninstallerFile,
isDetected = isDetected
)

private fun wrap(
baseItem: RemoteFeedItem,
installPath: String,
application: String,
channel: LocalChannel,
windowsUninstallerFile: String?,
isDetected: Boolean,
title: String = ""
): LocalFeedItem {
val installDir = File(installPath)
val applicationDir = File(application)
// File normalizes each path string only when that path already exists on disk; otherwise the
// string is kept exactly as given.
return LocalFeedItem(
feedItem = baseItem,
channel = channel,
installDir = if (installDir.exists()) installDir.path else installPath,
applicationDirPath = if (applicationDir.exists()) applicationDir.path else application,
detected = isDetected,
uninstaller = windowsUninstallerFile,
title = title
)
}

/**
 * Orders items by delegating to RemoteFeedItem.compareByVersion on the wrapped feed items.
 */
val compareByVersion: Comparator<LocalFeedItem> = Comparator { o1, o2 ->
RemoteFeedItem.compareByVersion.compare(o1.feedItem, o2.feedItem)
}
}

 /**
  * Builds a new File from applicationDirPath on every access.
  */
 override val applicationDir: File get() = File(applicationDirPath)
}
