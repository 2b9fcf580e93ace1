/*
 * Keeps an installed item's VM options file in step with its item model. When an item is updated,
 * it reads the file and stores the current heap value, a default for the platform prefix and a
 * resolved path in model.versionInfo. When the item is applied, it saves the settings, then
 * compares versionInfo with the file again and rewrites each differing value under a file lock,
 * refreshing the item after every rewrite. onItemApply therefore needs versionInfo to be set
 * first. The companion builds two string tables and also offers helpers for opening the options
 * file and normalizing paths.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.http.ItemStateProvider
import com.jetbrains.toolbox.model.ItemModel
import com.jetbrains.toolbox.model.ItemVersion
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.VersionInfo
import java.io.File
import org.tinylog.kotlin.Logger

class VmOptionsHandler(private val installer: SettingsRepository, private val settings: ItemStateProvider) :
    ItemListener {

    /**
     * The path comes from combining two properties read from the options file through
     * resolveCanonicalPath.
     */
    private fun getVmOptionsPath(vmoptions: VmOptions) =
        resolveCanonicalPath(vmoptions.getProperty(strings[8]), vmoptions.getProperty(strings[4]))

    override fun onItemUpdated(item: AppItem, model: ItemModel) {
        // Only items with platform data and a non-empty selector get versionInfo. For all other
        // items the model is left as it was.
        item.installation.platformData?.takeIf { it.selector.isNotEmpty() }?.let { platformData ->
            val message = strings[13]
            val vmoptions = try {
                loadVmOptions(item)
            } catch (e: Throwable) {
                // A load failure goes to failCause with a fixed message plus the original message,
                // and the original exception is passed as the cause.
                failCause("${message}${strings[0]}${e.message}", e)
            }
            model.versionInfo = VersionInfo(vmoptions.xmx, resolveVmOptionsPath(platformData), getVmOptionsPath(vmoptions))
        }
    }

    override suspend fun onItemApply(item: AppItem, model: ItemModel) {
        // The settings are read and written back before the options file is touched. A save
        // failure is reported through failCause.
        val settings = installer.loadSettings(item)
        try {
            installer.saveSettings(item, settings)
        } catch (e: Throwable) {
            failCause("${strings[15]}${e.message}", e)
        }

        // getLockFile names the options file that is both read and rewritten here. It must exist
        // before any comparison is made.
        val file = getLockFile(item)
        if (!file.exists()) {
            failCause("${strings[7]}${file}")
        }

        val vmoptions = loadVmOptions(item)

        val oldXmx = vmoptions.xmx
        // If the model has no versionInfo or no heap value, failCause is reached and neither value
        // is rewritten.
        val newXmx = model.versionInfo?.xmx ?: failCause(strings[14])
        // Each value is rewritten only when it differs. If both differ, the file is locked twice
        // and ItemUpdates.updateItem runs twice.
        if (oldXmx != newXmx) {
            Logger.info("${strings[2]}${oldXmx}${strings[3]}${newXmx}")
            file.withFileLock(ReplaceVmOptionPath(newXmx))
            ItemUpdates.updateItem(item, this.settings)
        }

        val oldDataDir = getVmOptionsPath(vmoptions)
        val newDataDir = model.versionInfo?.vmOptionsPath
        // newDataDir may be null. A null compared with an existing path counts as a change and
        // leads to a rewrite.
        if (oldDataDir != newDataDir) {
            Logger.info("${strings[17]}${oldDataDir}${strings[9]}${newDataDir}")
            file.withFileLock(ReplaceVmOptionCurrent(newDataDir))
            ItemUpdates.updateItem(item, this.settings)
        }
    }

    private fun loadVmOptions(item: AppItem): VmOptions {
        val file = getLockFile(item)
        return VmOptions.save(file)
    }

    private fun resolveVmOptionsPath(platformData: ItemVersion): String {
        val prefix = platformData.prefix
        val vmOptions = VmOptions.findWithPrefix(prefix)
        // When the prefix lookup yields no heap value, the miss is logged and a fixed table entry
        // is returned instead.
        return vmOptions.xmx ?: run {
            Logger.c("${strings[1]}${prefix}")
            strings[16]
        }
    }

    companion object DesktopIntegration {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(18).let { table ->
            val keys = intArrayOf(49, 107, 80, 15, 119, 105, 31)
            val next = decodeSegment(table, 0, "", 2, 64, keys, 0x1f)
            decodeSegment(table, next, "", 4, 32, keys, 0x1f)
            table as Array<String>
        }

        @Suppress("UNCHECKED_CAST")
        private val integrationStrings: Array<String> = arrayOfNulls<String>(8).let { table ->
            val keys = intArrayOf(17, 37, 19, 33, 91, 36, 109)
            val next = decodeSegment(table, 0, "", 2, 53, keys, 0x6d)
            decodeSegment(table, next, "", 18, 72, keys, 0x6d)
            table as Array<String>
        }

        fun registerEntry(entry: LocalEntry, osIntegrationManager: ToolboxIntegration) {
            val userScriptFile = getLockFile(entry.item)
            // A missing options file is only logged. Otherwise its absolute path is handed to
            // openFile.
            if (!userScriptFile.exists()) {
                Logger.c(integrationStrings[5] + userScriptFile)
                return
            }
            var userScriptFilePath: String = userScriptFile.absolutePath
            osIntegrationManager.openFile(userScriptFilePath)
        }

        fun normalizePath(path: File): String {
            // Only on Windows does the canonical path go through the replace step. Other platforms
            // return it unchanged.
            return if (AppEnvironment.instance.isWindows())
                path.canonicalPath.replace("", integrationStrings[0])
            else
                path.canonicalPath
        }

        // Decodes one run of the encoded string table; each entry is preceded by its length as a char.
        private fun decodeSegment(
            target: Array<String?>,
            start: Int,
            encoded: String,
            firstLength: Int,
            key: Int,
            xorKeys: IntArray,
            singleCharMask: Int
        ): Int {
            // count is the next free slot. It is returned so a later segment can continue filling
            // the same array.
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                index++
                target[count++] = decode(key, toChars(encoded.substring(index, index + length), singleCharMask), xorKeys)
                index += length
                if (index >= encoded.length) {
                    return count
                }
                length = encoded[index].code
            }
        }

        private fun toChars(value: String, singleCharMask: Int): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor singleCharMask).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray, xorKeys: IntArray): String {
            for (index in chars.indices) {
                // Each character is XOR-ed with the segment key combined with the key for its
                // position modulo 7.
                chars[index] = (chars[index].code xor (key xor xorKeys[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
