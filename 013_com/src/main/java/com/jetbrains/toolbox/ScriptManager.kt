/*
 * Runs a tool's scripts as an external process when the tool is installed, upgraded or
 * uninstalled, but only for tools whose info carries scripts. install and uninstall each wrap
 * updateFile in an indeterminate progress item that is finished in a finally block. updateFile
 * compares the version recorded in the tool's stored state with its current version to pick a
 * script list or skip, records the new value, then launches the process. A per-tool name is kept
 * in the state store and reused, or generated through uniqueName and collectValues.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File
import java.time.LocalDateTime
import org.tinylog.Za.ZVk

/**
 * All three lifecycle hooks return early for tools without scripts; select and deselect do
 * nothing.
 */
internal class ScriptManager(
    private val stateStore: FileStateStore,
    private val itemSource: PanelSource,
    private val scheduler: Environment
) : AbstractItemListener() {

    override val name: String get() = strings[22]

    override fun onInstall(tool: InstalledTool) {
        if (!isInstalled(tool)) return
        install(tool)
    }

    /**
     * The previous tool's scripts run first, and any failure there is passed to ZVk.Za so that
     * installing the new tool still proceeds.
     */
    override fun onUpgrade(tool: InstalledTool, previousTool: InstalledTool) {
        if (!isInstalled(tool)) return
        try {
            uninstall(previousTool)
        } catch (caught: Throwable) {
            ZVk.Za(caught, strings[24])
        }
        install(tool)
    }

    override fun onUninstall(tool: InstalledTool) {
        if (!isInstalled(tool)) return
        uninstall(tool)
    }

    override fun onSelect(tool: InstalledTool) {}

    override fun onDeselect(tool: InstalledTool) {}

    /**
     * updateFile relies on this check and throws IllegalStateException when scripts are null.
     */
    private fun isInstalled(tool: InstalledTool): Boolean = tool.getInfo().getScripts() != null

    private fun install(tool: InstalledTool) {
        val message = strings[27] + tool.getInfo().getDisplayName() + strings[35]
        ZVk.Zd(message)
        // The progress gets one unit and a change notice in finally, so it completes even when
        // updateFile throws.
        val progress = scheduler.startProgress(message, DownloadStatus.INDETERMINATE)
        try {
            updateFile(tool, true)
        } finally {
            progress.addDownloaded(1)
            progress.notifyChanged()
        }
    }

    private fun uninstall(tool: InstalledTool) {
        val message = strings[6] + tool.getInfo().getDisplayName() + strings[0]
        ZVk.Zd(message)
        val progress = scheduler.startProgress(message, DownloadStatus.INDETERMINATE)
        try {
            updateFile(tool, false)
        } finally {
            progress.addDownloaded(1)
            progress.notifyChanged()
        }
    }

    /**
     * For example, install with no recorded version runs listChildren, and install with "1.0"
     * recorded and "1.1" current runs listDependencies, while equal versions skip. Uninstall runs
     * listTags only when recorded equals current, then records "".
     */
    private fun updateFile(tool: InstalledTool, install: Boolean) {
        val scripts = tool.getInfo().getScripts() ?: throw IllegalStateException(strings[10])
        val uniqueName = resolveName(tool)
        val file = valueReader.requireSingleFile(File(tool.getPath()))
        // readValueOrNull maps an empty stored value to null and orEmpty maps it back, so absent
        // and empty are handled alike.
        val previousVersion = readValueOrNull(tool.getLocation()).orEmpty()

        val (placeholders, qualifiedName) = if (install) {
            if (previousVersion.isEmpty()) {
                ZVk.Zd(strings[5])
                scripts.listChildren() to tool.getInfo().getVersion()
            } else {
                ZVk.Zd(strings[17] + previousVersion)
                ZVk.Zd(strings[33] + tool.getInfo().getVersion())

                if (previousVersion == tool.getInfo().getVersion()) {
                    ZVk.Zd(strings[25])
                    return
                }
                scripts.listDependencies() to tool.getInfo().getVersion()
            }
        } else {
            if (previousVersion.isEmpty()) {
                ZVk.Zd(strings[21])
                return
            }
            ZVk.Zd(strings[1] + previousVersion)
            ZVk.Zd(strings[32] + tool.getInfo().getVersion())
            if (previousVersion != tool.getInfo().getVersion()) {
                ZVk.Zd(strings[34])
                return
            }
            scripts.listTags() to ""
        }

        // The value is written before the process starts, so a failed run still leaves the new
        // version recorded and a repeat install with that version returns early.
        setValue(tool.getLocation(), qualifiedName)
        val expandedParams = valueReader.replaceExtension(placeholders, uniqueName)
        // The output name includes LocalDateTime.now(), so each run gets its own path, passed as
        // the last process argument.
        val outputPath = FilePaths.resolve(DataDirectories.getDataDirectory(), strings[12] + LocalDateTime.now() + strings[14])
        try {
            ProcessFileManager.runWithTimeout(file, expandedParams + listOf(strings[31] + outputPath))
        } catch (e: Throwable) {
            ZVk.Za(e, strings[19])
        }
    }

    /**
     * Returns the name already stored for the tool; only on first use does it generate one and
     * persist it, so later calls return the same name.
     */
    fun resolveName(tool: InstalledTool): String {
        val value = stateStore.loadState(tool)?.let { valueReader.getStringValue(it) }
        if (value != null) return value
        val name = uniqueName(tool.getName())
        ZVk.Zd(strings[7] + name + '\'')
        stateStore.updateState(tool.getLocation()) { state ->
            valueReader.setStringValue(state, name)
        }
        return name
    }

    /**
     * Reads at most one stored name per update channel, tracked in set, keeping insertion order.
     * When InstalledTool.debug() is false the loop stops after the first inactive item.
     */
    fun collectValues(toolName: String): Set<String> {
        val set = LinkedHashSet<String>()
        val outerDebug = InstalledTool.debug()
        val result = LinkedHashSet<String>()
        for (tool in itemSource.getInactive()) {
            if (tool.getName() == toolName && tool.getUpdateChannel() !in set) {
                set.add(tool.getUpdateChannel())
                val value = stateStore.loadState(tool)?.let { valueReader.getStringValue(it) }
                if (value != null) result.add(value)
            }
            if (!outerDebug) break
        }
        return result
    }

    fun readValueOrNull(channel: ChannelDescriptor): String? {
        val jsonValue = stateStore.loadState(channel)
        return getStringOrDefault(jsonValue.getValue(strings[16], strings[23])).ifEmpty { null }
    }

    fun setValue(channel: ChannelDescriptor, value: String) {
        stateStore.updateState(channel) { state ->
            putString(getOrCreateProperties(state), strings[23], value)
        }
    }

    /**
     * Returns the empty candidate when it is absent from names; otherwise tries a fixed prefix
     * plus counter 0 up to 99999 and returns the first free one. If all are taken the exception
     * message lists the taken names. When InstalledTool.debug() is false it stops after candidate
     * 0 and throws with that candidate as message.
     */
    fun uniqueName(name: String): String {
        val outerDebug = InstalledTool.debug()
        val names = collectValues(name)
        var res = ""
        if (res !in names) return res

        var i = 0
        while (true) {
            if (i < 100000) {
                res = strings[15] + i
                val taken = res in names
                if (!outerDebug) break
                if (!taken) return res
                i++
                continue
            }
            res = strings[2] + names.joinToString()
            break
        }
        throw IllegalStateException(res)
    }

    /**
     * A missing nested object is created with newObject and attached to the document before being
     * returned, so callers write into the stored document.
     */
    private fun getOrCreateProperties(document: Zga): Zga {
        val properties = document.Zc(strings[13]) as? Zga
        if (properties != null) return properties

        return newObject().also {
            document.Za(strings[16], it)
        }
    }

    companion object {
        /**
         * Built once when the class loads; members read it by position.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Shared FileLocator used for file lookup, name storage and placeholder expansion.
         */
        val valueReader = FileLocator(null)

        // Builds the string table from its two encoded parts.
        private fun decodeStrings(): Array<String> {
            // Each pass cuts one chunk, whose length is read from the character that follows the
            // previous chunk; the first length of each part is fixed.
            val result = arrayOfNulls<String>(36)
            var count = 0
            var data = ""
            var chunkLength = 16
            var index = -1
            var key = 67
            var lastPart = false
            while (true) {
                index++
                val chunk = data.substring(index, index + chunkLength)
                result[count++] = decode(key, mask(chunk))
                index += chunkLength
                if (index < data.length) {
                    chunkLength = data[index].code
                    continue
                }
                // The first part switches to the second with its own length and key; lastPart ends
                // the loop after that.
                if (lastPart) break
                data = ""
                chunkLength = 79
                index = -1
                key = 110
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only single-character chunks get the extra XOR; longer chunks pass through unchanged.
         */
        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with one of seven values chosen by
         * position mod 7, and the result is interned so equal entries share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val shift = when (index % 7) {
                    0 -> 41
                    1 -> 63
                    2 -> 120
                    3 -> 121
                    4 -> 48
                    5 -> 53
                    else -> 105
                }
                chars[index] = (chars[index].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }
    }
}
