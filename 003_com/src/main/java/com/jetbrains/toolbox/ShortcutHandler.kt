/*
 * Manages desktop shortcut files for installed apps, using FileActionHandler's stored content and
 * label lookups. Start, update and repair create the app's shortcut and refresh existing shortcuts
 * in two scan folders that point into the app's channel directory. Uninstall deletes the shortcut
 * at the stored path, and reset removes shortcuts in the cache folder whose targets are gone.
 * Shortcuts are created only on Windows, and start, update and uninstall skip apps whose
 * credentials value is empty.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

/**
 * directory names an optional subfolder; when it is empty, buildPath and reset use the base
 * location directly.
 */
class ShortcutHandler(private val directory: String, source: AbstractLocalStore) :
    FileActionHandler(source) {
    override fun getId(): String {
        return strings[10]
    }

    override fun onStart(result: InstalledApp) {
        removeMatchingFiles(result)
    }

    override fun onUpdate(result: InstalledApp, other: InstalledApp) {
        removeMatchingFiles(result)
    }

    override fun onStop(result: InstalledApp) {}

    override fun onUninstall(result: InstalledApp) {
        if (result.getSettings().getCredentials().getValue().isEmpty()) return

        // Deletes the shortcut at the path returned by loadContent, not the one buildPath would
        // compute now.
        val path = loadContent(result)
        writeEntry(result, path)
    }

    override fun onRepair(result: InstalledApp) {
        val stored = loadContent(result)
        // When the stored path differs from the one built from the current label, the shortcut at
        // the stored path is deleted before the shortcuts are recreated.
        val expected = buildPath(result, getLabel(result))
        if (expected != stored) writeEntry(result, stored)

        removeMatchingFiles(result)
    }

    /**
     * Uses the cleaned metadata as the name when present. Otherwise it uses the label, followed by
     * the build version unless the channel id matches strings[0]. E.g. label Editor, version 3 and
     * directory Apps give Apps\Editor 3, or Editor 3 with an empty directory; the separator is
     * always a backslash.
     */
    override fun buildPath(result: InstalledApp, label: String): String {
        val metadata = FileUtils2.cleanString(findMetadata(result))

        val fileName = if (metadata.isEmpty()) {
            val settings = result.getSettings()
            var builder = label
            if (result.getChannelId() != strings[0]) builder += " ${settings.getBuildInfo().getVersion()}"
            builder
        } else {
            metadata
        }
        return if (directory.isEmpty()) fileName else directory + '\\' + fileName
    }

    /**
     * Does nothing off Windows or when the resolver finds no target. Otherwise it appends the
     * strings[16] suffix if missing and names the link by the metadata, falling back to the short
     * name.
     */
    private fun registerLink(result: InstalledApp, path: String) {
        if (!PlatformInfo.isWindows()) return

        val target = resolver.resolvePath(result)
        val metadata = findMetadata(result)
        if (target != null) {
            val linkFile = if (path.endsWith(strings[16])) path else path + strings[16]
            val linkName = if (metadata.isEmpty()) result.getSettings().getShortName() else metadata
            WindowsSystemHelper.createShortcut(linkFile, linkName, target)
        }
    }

    private fun writeEntry(result: InstalledApp, path: String) {
        // Paths ending in strings[11] are used as they are; any other path gets the strings[16]
        // suffix before deletion.
        val targetPath = if (path.endsWith(strings[11])) path else path + strings[16]
        WindowsSystemHelper.deleteShortcut(targetPath)
    }

    private fun removeMatchingFiles(entry: InstalledApp) {
        if (entry.getSettings().getCredentials().getValue().isEmpty()) return

        // The app's own shortcut is created first. Then existing shortcuts whose target lies under
        // the channel's canonical path are rewritten in place with the current target and name.
        registerLink(entry, getShortcutPath(entry))
        val prefix = entry.getChannelInfo().getCanonicalPath()
        W7.i.a(strings[17] + prefix)
        val candidates = listOf(
            ToolboxPaths.getInstance()
                .getDataDir(),
            FileUtils2.resolve(ToolboxPaths.getInstance().getLogsDir(), strings[13])
        )
        for (candidate in candidates) {
            if (candidate.exists()) {
                // listFiles returns null when the folder cannot be listed, which is treated as
                // empty; only files accepted by ChecksumFileFilter are examined.
                val fileList = candidate.listFiles(ChecksumFileFilter) ?: arrayOf<File>()
                for (item in fileList) {
                    val metadata = WindowsSystemHelper.readShortcut(item)
                    // A prefix test, so a target C:\Apps\ide\bin\x.exe matches the prefix
                    // C:\Apps\ide; a null result from readShortcut is skipped.
                    if (metadata != null && metadata.getTarget().startsWith(prefix)
                    ) {
                        W7.i.a(strings[12] + item.absolutePath)
                        registerLink(entry, item.absolutePath)
                    }
                }
            }
        }
    }

    /**
     * Deletes each shortcut in the cache folder, or its directory subfolder, whose target file no
     * longer exists; files for which readShortcut returns null are left alone.
     */
    override fun reset() {
        var vault: File?
        vault = if (directory.isNotEmpty())
            FileUtils2.resolve(
                ToolboxPaths.getInstance().getCacheDir(), directory
            )
        else
            ToolboxPaths.getInstance().getCacheDir()

        W7.i.b(strings[7] + vault)
        val shortcutFiles = vault.listFiles() ?: arrayOf<File>()
        for (file in shortcutFiles) {
            val metadata = WindowsSystemHelper.readShortcut(file)
            if (metadata != null) {
                if (!File(metadata.getTarget()).exists()
                ) {
                    W7.i.a(strings[14] + file)
                    file.delete()
                }
            }
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Shared by all instances; supplies the shortcut target used by registerLink.
         */
        val resolver = FilePathResolver(null)

        // Decodes the obfuscated string table; every entry after the first is prefixed by its length
        private fun decodeStrings(): Array<String> {
            val table = Array(18) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunkLength = 4
            var offset = -1
            var key = 86
            var lastBlock = false
            while (true) {
                offset++
                table[index++] = decode(key, mask(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastBlock) return table
                data = ""
                length = data.length
                chunkLength = 4
                offset = -1
                key = 42
                lastBlock = true
            }
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x5a).toChar()
            return chars
        }

        /**
         * Each character is XORed with the key combined with this decoder's own salt, which
         * repeats every seven positions, and the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 29
                    1 -> 37
                    2 -> 57
                    3 -> 80
                    4 -> 87
                    5 -> 39
                    else -> 90
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
