/*
 * Keeps a feed item's options file and its settings model in step: populateModel reads the file
 * into model.details, while syncOptions re-saves the stored settings and writes back any primary
 * value or combined text that differs from the model, reinstalling the item after each write. Both
 * paths reach the file through FileOps.fileOf, so items must be BaseImageFeedItem.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.EntryDetailsSet
import com.jetbrains.toolbox.model.Icon
import com.jetbrains.toolbox.model.SettingsModel
import com.jetbrains.toolbox.model.UpdateItemState
import com.jetbrains.toolbox.server.ProxyProvider
import org.tinylog.kotlin.Logger
import java.io.File

class VmOptionsSynchronizer(private val repository: SettingsStorage, private val settings: ProxyProvider) :
        ChannelListener {
    companion object PathUtils {
        /**
         * Both tables are filled once at class load, and each unpack call appends after the
         * previous one, so indices run on across calls.
         */
        private val strings: Array<String> = mutableListOf<String>().also {
            unpack("", 18, 107, 0x7c, intArrayOf(67, 50, 40, 79, 4, 28, 124), it)
            unpack("", 5, 36, 0x7c, intArrayOf(67, 50, 40, 79, 4, 28, 124), it)
        }.toTypedArray()

        private val pathStrings: Array<String> = mutableListOf<String>().also {
            unpack("", 20, 117, 0x28, intArrayOf(71, 79, 4, 28, 55, 29, 40), it)
            unpack("", 2, 75, 0x28, intArrayOf(71, 79, 4, 28, 55, 29, 40), it)
        }.toTypedArray()

        fun registerEntry(
                entry: UpdateItemState,
                osIntegrationManager: ShellIntegration,
        ) {
            // A missing file is logged and skipped, so the shell integration only receives paths
            // of existing files.
            val fileOf = FileOps.fileOf(entry.currentItem as BaseImageFeedItem)
            if (!fileOf.exists()) {
                Logger.c("${pathStrings[5]}$fileOf")
                return
            }
            fileOf
                    .absolutePath
                    .apply(osIntegrationManager::handleFile)
        }

        fun normalizePath(path: File): String {
            // canonicalPath resolves relative segments and links; on Windows the result gets one
            // extra replacement from the path table.
            return if (OperatingSystem.isWindows) {
                path
                        .canonicalPath
                        .replace("", pathStrings[6])
            } else {
                path.canonicalPath
            }
        }

        /** Decodes length-prefixed, XOR-scrambled string constants from [blob] and appends them to [into]. */
        private fun unpack(blob: String, firstLength: Int, key: Int, mask: Int, table: IntArray, into: MutableList<String>) {
            var length = firstLength
            var index = 0
            while (true) {
                val chars = blob.substring(index, index + length).toCharArray()
                // A one-character chunk is XORed with mask first, then every char in the chunk
                // with key xor table[n % 7].
                if (chars.size < 2) chars[0] = (chars[0].code xor mask).toChar()
                for (n in chars.indices) chars[n] = (chars[n].code xor (key xor table[n % 7])).toChar()
                into.add(String(chars).intern())
                index += length
                if (index >= blob.length) return
                length = blob[index].code
                index++
            }
        }
    }

    override fun populateModel(item: FeedItem, model: SettingsModel) {
        val platform = item.itemDescriptor.icon
        // Items without an icon value leave model.details untouched.
        if(platform == null || platform.value.isEmpty()) return
        val label = strings[13]
        // A read failure is logged with the exception message, and the value of the log call
        // becomes vmOptions.
        val vmOptions = try {
            loadVmOptions(item)
        } catch (e: Throwable) {
            "$label${strings[8]}${e.message}".log(e)
        }
        model.details = EntryDetailsSet(
                vmOptions.primary,
                resolveOptionsPath(platform),
                combineOptions(vmOptions),
        )
    }

    private fun combineOptions(vmoptions: SettingsFile): String {
        val firstOption = vmoptions.getOption(strings[7])
        val secondOption = vmoptions.getOption(strings[2])
        return FileOps.combine(firstOption, secondOption)
    }

    override suspend fun syncOptions(item: FeedItem, model: SettingsModel) {
        val storedSettings = repository.loadSettings(item)
        try {
            // Saving what was just loaded happens first; a failure here is logged and the sync
            // still goes on.
            repository.saveSettings(item, storedSettings)
        } catch (e: Throwable) {
            "${strings[3]}${e.message}".log(e)
        }
        val file = FileOps.fileOf(item as BaseImageFeedItem)
        if (file.exists().not()) {
            "${strings[10]}$file".log()
        }

        val vmOptions = loadVmOptions(item)
        val now = vmOptions.primary
        val next = model.details?.primary ?: strings[0].log()
        // A mismatch rewrites the file's primary value, then reinstalls the item with the proxy
        // provider.
        if (now != next) {
            Logger.info("${strings[17]}$now${strings[6]}$next")
            FileOps.modify(file, WriteOptionsAction(next))
            ItemInstallHandler.helper.installItem(item, settings)
        }

        val combined = combineOptions(vmOptions)
        // Checked independently of the primary value, so when both differ the file is modified and
        // the item installed twice.
        model.details?.secondary.let {
            if (combined != it) {
                Logger.info("${strings[1]}$combined${strings[4]}$it")
                FileOps.modify(file, WriteDescriptionAction(it))
                ItemInstallHandler.helper.installItem(item, settings)
            }
        }
    }

    /**
     * The cast throws ClassCastException for any other FeedItem type.
     */
    private fun loadVmOptions(item: FeedItem): SettingsFile =
            FileOps.fileOf(item as BaseImageFeedItem).let(SettingsFile.Companion::parse)

    private fun resolveOptionsPath(platform: Icon): String {
        val path = platform.path
        val vmOptions = SettingsFile.parse(path)
        // A file without a primary value yields a fixed table entry after its path is logged.
        return vmOptions.primary ?: run {
            Logger.c("${strings[9]}$path")
            strings[14]
        }
    }
}
