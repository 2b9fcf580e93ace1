/*
 * Models one installed tool: an AppDescriptor of settings together with its channel, install path,
 * app path and flags, exposed through the PatchContext interface. The companion builds instances
 * either from a JsonObject, first decoded into an AppDescriptor, or from a ready AppDescriptor.
 * Both routes end in buildTool, which stores each path in its File form when it exists on disk.
 * Instances are immutable data, so withPinned returns a copy instead of changing the flag. The
 * strings used for keys, toString and install-file names come from tables decoded once when the
 * companion loads.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject

import com.jetbrains.toolbox.serialization.AppDescriptor

import java.io.File
import java.util.Comparator

data class InstalledTool(
    override val settings: AppDescriptor,
    val channel: ShellLaunchersEvent,
    val installPath: String,
    private val appPath: String,
    val isDetected: Boolean = false,
    val uninstallerFile: String? = null,
    val isPinned: Boolean = false,
    private val title: String = ""
) : PatchContext {
    val name get() = settings.id
    val version get() = settings.build
    val channelName get() = channel.channelId
    val isLaunchable get() = CleanupTask.a(this)
    val isNotDetected get() = !isDetected
    /**
     * True only when the channel id and install path are both non-empty and the settings report
     * themselves valid.
     */
    val isValid get() = channel.channelId != "" && installPath != "" && settings.isValid

    /**
     * The PatchContext file is the app path, which differs from installPath when the tool was
     * built through one of the app-path factories.
     */
    override val file: File get() = File(appPath)

    /**
     * Uses the given directory, or installPath when none is passed, and joins it with the file
     * name chosen by resolveInstallFileIn.
     */
    fun installFile(directory: String? = null): File {
        return resolveInstallFileIn(File(directory ?: installPath))
    }

    /**
     * Builds a key from two fixed table entries, the channel name and the settings JSON, closed
     * with a brace. Two tools with equal channel and settings therefore give equal keys, whatever
     * their paths.
     */
    fun toKey(): String {
        return buildString {
            append(toolStrings[7])
            append(channelName)
            append(toolStrings[6])
            append(settings.toJsonString())
            append('}')
        }
    }

    /**
     * Only the settings are serialized; channel, paths and flags are not part of the result.
     */
    fun toJson(cutIcons: Boolean = false): JsonObject = settings.toJsonObject(cutIcons)

    fun withPinned(pinned: Boolean) = InstalledTool(settings, channel, installPath, appPath, isDetected, uninstallerFile, pinned)

    fun hasSameInstallPath(other: InstalledTool) = installPath == other.installPath

    override fun toString(): String {
        return toolStrings[1] + settings.id + ' ' + settings.build + ' ' + installPath
    }

    companion object InstalledToolFactory {
        private val toolStrings = decodeStrings(
            9, arrayOf("", ""), intArrayOf(7, 14), intArrayOf(24, 103), 6,
            intArrayOf(1, 81, 44, 77, 24, 56, 6)
        )

        /**
         * Orders tools by their settings alone, so tools that differ only in channel or path
         * compare equal.
         */
        val comparator: Comparator<InstalledTool> =
            Comparator { t1, t2 ->
                AppDescriptor.a().compare(t1.settings, t2.settings)
            }

        private val factoryStrings = decodeStrings(
            15, arrayOf("", ""), intArrayOf(8, 5), intArrayOf(39, 30), 0x45,
            intArrayOf(77, 51, 121, 18, 8, 104, 69)
        )

        /**
         * The JsonObject factories decode first. createTool and createToolFromItem use installPath
         * as the app path and mark the tool detected, while the WithAppPath variants take a
         * separate app path, mark the tool not detected and pass no uninstaller file.
         */
        fun createTool(
            baseItem: JsonObject,
            installPath: String,
            channel: ShellLaunchersEvent,
            windowsUninstallerFile: String?
        ) = decodeAndCreate(baseItem, installPath, installPath, channel, windowsUninstallerFile, true)

        fun createToolFromItem(
            baseItem: AppDescriptor,
            installPath: String,
            channel: ShellLaunchersEvent,
            windowsUninstallerFile: String?,
            title: String
        ) = buildTool(baseItem, installPath, installPath, channel, windowsUninstallerFile, true, title)

        fun createToolWithAppPath(
            baseItem: JsonObject,
            installPath: String,
            appPath: String,
            channel: ShellLaunchersEvent
        ) = decodeAndCreate(baseItem, installPath, appPath, channel, null, false)

        fun createToolFromItemWithAppPath(
            baseItem: AppDescriptor,
            installPath: String,
            appPath: String,
            channel: ShellLaunchersEvent
        ) = buildTool(baseItem, installPath, appPath, channel, null, false)

        /**
         * resolveInstallFile and resolveInstallFileIn join the directory with different table
         * entries, 10 and 13, so they need not name the same file.
         */
        fun resolveInstallFile(installDir: String): File {
            return File(installDir, factoryStrings[10])
        }

        fun resolveInstallFileIn(installDir: File): File {
            return File(installDir, factoryStrings[13])
        }

        private fun decodeAndCreate(
            baseItem: JsonObject,
            installPath: String,
            appPath: String,
            channel: ShellLaunchersEvent,
            windowsUninstallerFile: String?,
            isDetected: Boolean
        ): InstalledTool {
            // Decoding happens before any path is checked, so the JsonObject must match the shape
            // AppDescriptor expects.
            val item = JsonFactory.getDefault().decodeFromJsonElement(AppDescriptor.d(), baseItem)
            return buildTool(item, installPath, appPath, channel, windowsUninstallerFile, isDetected)
        }

        private fun buildTool(
            baseItem: AppDescriptor,
            installPath: String,
            appPath: String,
            channel: ShellLaunchersEvent,
            windowsUninstallerFile: String?,
            isDetected: Boolean,
            title: String = ""
        ): InstalledTool {
            val file = File(installPath)
            val file2 = File(appPath)
            // An existing path is stored as the File's path, which java.io.File normalizes, while
            // a missing path is kept exactly as given. isPinned always starts false here.
            return InstalledTool(
                baseItem,
                channel,
                if (file.exists()) file.path else installPath,
                if (file2.exists()) file2.path else appPath,
                isDetected,
                windowsUninstallerFile,
                false,
                title
            )
        }

        // Decodes a string table stored as xor-encoded blocks; every entry after the first of a block
        // is preceded by its length.
        private fun decodeStrings(
            count: Int,
            blocks: Array<String>,
            firstLengths: IntArray,
            keys: IntArray,
            shortMask: Int,
            mask: IntArray
        ): Array<String> {
            val result = arrayOfNulls<String>(count)
            var index = 0
            for (block in blocks.indices) {
                val data = blocks[block]
                var length = firstLengths[block]
                var position = 0
                while (true) {
                    val chars = data.substring(position, position + length).toCharArray()
                    // A single-character entry gets an extra xor with shortMask before the shared
                    // per-character xor.
                    if (chars.size < 2) {
                        chars[0] = (chars[0].code xor shortMask).toChar()
                    }
                    for (i in chars.indices) {
                        // Each character is xored with the block key combined with one of seven
                        // mask values, chosen by its position modulo 7.
                        chars[i] = (chars[i].code xor (keys[block] xor mask[i % 7])).toChar()
                    }
                    result[index++] = String(chars).intern()
                    position += length
                    if (position >= data.length) break
                    // The character right after an entry holds the next entry's length, so
                    // position moves past it.
                    length = data[position].code
                    position++
                }
            }
            // The cast relies on the blocks yielding exactly count entries; fewer would leave
            // nulls behind a non-null array type.
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
