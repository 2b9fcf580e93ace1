/*
 * On add, change or retry, builds a launcher script for an item, writes it under the configured
 * config location, and records the written path in a per-item location file from
 * ScriptLocationStore. On finish, it reads and clears that record. Every entry point takes one
 * ReentrantLock and does nothing for items whose product has no launcher script. Each write first
 * calls takeStoredContent, which deletes the previous script and its record, so a rewrite replaces
 * the old script instead of leaving it behind.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class ItemInstaller(private val settings: SettingsManager, private val fileSource: ItemNameResolver) : ApplicationScope() {
    override val name: String
        get() = strings33[12]

    /**
     * The lock belongs to each instance, while pathResolver in the companion is shared by all
     * instances.
     */
    private var lock: ReentrantLock = ReentrantLock()

    override suspend fun onItemAdded(item: ToolboxItem) = writeItem(item)

    override suspend fun onItemChanged(
        item: ToolboxItem,
        previous: ToolboxItem
    ) = writeItem(item)

    /**
     * Removal leaves any written script and its location file in place.
     */
    override suspend fun onItemRemoved(item: ToolboxItem) = Unit

    override suspend fun onItemFinished(item: ToolboxItem) = deleteStaleFile(item)

    override suspend fun onItemRetried(item: ToolboxItem) = writeItem(item)

    /**
     * withLock is inline, so the early return leaves writeItem directly and the lock is still
     * released.
     */
    internal fun writeItem(item: ToolboxItem) {
        lock.withLock {
            if (null == item.product().launcherScript())
                return
            writeItemFile(item)
        }
    }

    internal fun deleteStaleFile(item: ToolboxItem) {
        lock.withLock {
            if (null == item.product().launcherScript())
                return
            val oldPath = takeStoredContent(item)
            val newPath = resolveItemPath(item)
            if (newPath != null && oldPath != newPath)
                File(newPath).delete().also {
                    Logger.a("${strings33[2]}$newPath")
                }
        }
    }

    /**
     * Returns null when the config location is unset, the item name can't be resolved, or the name
     * fails FileCopier.isValidFileName. Otherwise it joins them, so base "/cfg" and prefix "app"
     * give "/cfg/app" where the separator is "/".
     */
    private fun resolveItemPath(item: ToolboxItem): String? {
        val baseDir = settings.getConfigLocation() ?: return null
        val filePrefix = fileSource.getItemName(item)
        if (filePrefix == null) {
            Logger.a("${strings33[6]}${item.id()}${strings33[3]}")
            return null
        }
        if (!FileCopier.isValidFileName(filePrefix)) {
            Logger.a("${strings33[8]}$filePrefix${strings33[9]}")
            return null
        }
        return "$baseDir${File.separator}$filePrefix"
    }

    /**
     * The old script and record are removed before anything else. If the path can't be resolved or
     * the build throws, the item ends up with neither a script nor a record. The content is built
     * before any file is touched, and the record is written before the script.
     */
    private fun writeItemFile(item: ToolboxItem) {
        takeStoredContent(item)
        val outputPath = resolveItemPath(item) ?: return
        val tempFile = pathResolver.locationFile(item)
        val fileContent = try {
            LauncherScriptBuilder.build(item)
        } catch (e: Throwable) {
            Logger.error(e, strings33[11])
            return
        }
        tempFile.parentFile.mkdirs()
        tempFile.writeText(outputPath)
        val outputFile = File(outputPath)
        outputFile.parentFile.mkdirs()
        outputFile.writeText(fileContent, AppEnvironment.instance.getCharset())
        // On non-Windows systems the script is readable and executable by everyone but writable
        // only by its owner.
        if (!AppEnvironment.instance.isWindows()) {
            outputFile.setReadable(/* readable = */ true, /* ownerOnly = */ false)
            outputFile.setWritable(/* writable = */ true, /* ownerOnly = */ true)
            outputFile.setExecutable(/* executable = */ true, /* ownerOnly = */ false)
        }
        Logger.a("${strings33[7]}$outputFile")
    }

    // Reads the previously written path from the location file, deletes that file and the location file
    private fun takeStoredContent(item: ToolboxItem): String {
        // Stays empty when no readable record exists.
        var oldPath: String = ""
        val tempFile = pathResolver.locationFile(item)
        // A record of 1024 bytes or more is never read, but the delete below still removes it.
        if (tempFile.exists() && tempFile.length() < 1024) {
            oldPath = tempFile.readText()
            File(oldPath).delete()
            Logger.a("${strings33[4]}$oldPath")
        }
        tempFile.delete()
        return oldPath
    }

    companion object {
        private val pathResolver = ScriptLocationStore()

        private val strings33 = (object {}).decode('线' xor 0x00db, "" + '\ue0e7' + '\u9178' + '\ue605' + '\uc129' + '\u7888' + '\u442d' + '\u71a6' + '\ue27a' + '\u7a42' + '\ue626' + '\u0916' + '\u8b17')
    }
}
