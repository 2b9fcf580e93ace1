/*
 * Writes and removes desktop entry files for detected items in one fixed directory, driven by the
 * listener events inherited from AbstractItemCache. Add, change and failure events all call
 * writeFiles, which records the entry path, refreshes the icon, builds a key/value map and hands
 * it to the shared Editor. Removal does nothing. A finish event deletes the entry at the path
 * loadOrGenerate returns, then asks Editor to refresh, or shows a fatal error if the delete fails.
 * Items with an empty executable path are skipped by both writing and deleting.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DesktopEntryCache(private val directory: String, channelSettings: ChannelSettingsStore) :
    AbstractItemCache(channelSettings) {
    companion object {
        private val strings = (
            "镎耢像坯朕芥恘饍姟帜直傾伶懳显僌埙僐榼掺傄太嚳怌洝妩痸诧情樯庿"
            ).`decodeString$jetbrains_profiler`()
        val Editor = DesktopEntryEditor()
    }

    /**
     * Create the directory if it does not exist
     */
    init {
        // Exceptions thrown by mkdir are logged rather than rethrown, so construction still
        // completes.
        val desktopFileFolder = File(directory)
        if (!desktopFileFolder.exists()) {
            runCatching {
                desktopFileFolder.mkdir()
            }.onFailure(Logger::c)
        }
    }

    override val stepName: String
        get() = strings[24]

    override suspend fun onItemAdded(item: DetectedItem) {
        writeFiles(item)
    }

    override suspend fun onItemChanged(
        item: DetectedItem,
        previous: DetectedItem
    ) {
        writeFiles(item)
    }

    override suspend fun onItemRemoved(item: DetectedItem) {}

    override suspend fun onItemFinished(item: DetectedItem) {
        if (item.baseItem.launchConfig.executablePath.isEmpty()) {
            return
        }
        // loadOrGenerate also deletes the stored path record, so this entry's path is used up
        // here.
        val desktopFilePath = loadOrGenerate(item)
        val desktopFile = File(desktopFilePath)
        if (desktopFile.exists()) {
            // Editor is refreshed only after a real deletion. A failed delete shows a fatal error
            // that includes the path.
            if (desktopFile.delete()) {
                Editor.refresh()
            } else {
                Dialogs.fatalError("${strings[6]}$desktopFilePath.")
            }
        }
    }

    override suspend fun onItemFailed(item: DetectedItem) {
        writeFiles(item)
    }

    override fun buildOutputPath(item: DetectedItem, baseName: String): String {
        // One channel name gives no suffix, and names starting with a given prefix lose their
        // first two characters. For example, a matching name "abeap" becomes "eap". Any other name
        // is used whole.
        val channelOrder  = when {
            item.channelName == strings[16] -> ""
            item.channelName.startsWith(strings[4]) -> item.channelName.drop(2)
            else -> item.channelName
        }

        // The tool id takes precedence over baseName. The file name is prefix, then suffix, then a
        // fixed ending, resolved to an absolute path under directory.
        val iconFilePrefix = item.baseItem.toolInfo?.toolId ?: baseName
        return File(directory, "$iconFilePrefix$channelOrder${strings[7]}").absolutePath

    }

    private fun createLauncher(desktopFilePath: String, startUpWMClass: String?) {
        desktopFileCleaner.walker.walk(
            ExistingFileLogger(desktopFilePath, startUpWMClass)
        )
    }

    private fun writeFiles(item: DetectedItem) {
        val baseItem = item.baseItem
        if (baseItem.launchConfig.executablePath.isEmpty()) {
            return
        }
        // The path is saved in the install folder first, so a later finish event can locate and
        // delete this same entry.
        val desktopFile      = saveDesktopFile(item)
        val rawIcon          = File(item.installPath, strings[12])
        if (rawIcon.exists()) {
            rawIcon.delete()
        }
        val iconFile         = File(item.channel.directory, strings[3])
        // A null result leaves the existing icon file untouched; only returned bytes are written.
        val currentIconBytes = DesktopEntryCache.Editor.decodeIconIfChanged(baseItem, iconFile)
        if (currentIconBytes != null) {
            iconFile.writeBytes(currentIconBytes)
        }
        val exePath          = baseItem.launchConfig.executablePath
        // The executable path is resolved against the install folder as the root.
        val exeFile          = FileUtils.resolveWithinRoot(File(item.installPath), exePath)

        // The startup name from settings wins. Otherwise the base name is used, with the version
        // display name appended unless the channel matches one fixed name. For example, "Foo" at
        // version "1.2" becomes "Foo 1.2".
        var name = getStartupName(item)
        if (name.isEmpty()) {
            name = item.baseItem.name
            if (item.channelName != strings[8]) {
                name += " ${baseItem.version.displayName}"
            }
        }
        val toolID  = baseItem.toolInfo?.toolId ?: strings[1]
        // The absolute executable path is wrapped in a leading quote, and a fixed suffix is
        // appended.
        val execCmd = """"${exeFile.absolutePath}${strings[11]}"""
        // The walker runs with the entry path and tool id before any entries are written.
        createLauncher(desktopFile, toolID)
        // The map holds the name, icon path, tool id, description and exec command, plus four
        // constant key/value pairs.
        val propertiesMap = mutableMapOf(
                  Pair(strings[22], name),
                      Pair(strings[27], iconFile.absolutePath),
                     Pair(strings[10], toolID),
                      Pair(strings[0], baseItem.description),
                     Pair(strings[9], execCmd),
                Pair(strings[15], strings[19]),
                  Pair(strings[23], strings[17]),
             Pair(strings[13], strings[21]),
                      Pair(strings[2], strings[14])
        )

        val map = baseItem.launchConfig.extraDesktopEntries
        if (map != null) {
            // Extra entries are put after the defaults, so any key they share replaces the default
            // value.
            propertiesMap += map.asSequence().map(EntryToPairMapper)
        }

        // Writing propertiesMap map to desktop file
        Editor.writeDesktopEntries(desktopFile, propertiesMap)
    }
}
