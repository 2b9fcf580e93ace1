/*
 * Finds locally installed products by matching manifest files on disk against entries from a
 * remote feed, and turns each match into a ChannelItem. collectFromFeed first indexes the feed
 * into entriesByKey and fills keywords. It then calls afterScan, which a subclass supplies;
 * scanDirectory, isExcludedApp and addItem are the protected entry points open to it.
 * scanDirectory reaches processManifest, which appends to items. The three collections are
 * per-instance state, so scanDirectory finds no match until collectFromFeed has filled the map on
 * the same instance.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.serialization.AppRecord
import com.jetbrains.toolbox.serialization.Defaults2
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Locale
import org.tinylog.kotlin.Logger

abstract class AppScanner(private val environment: AppContext) {
    /**
     * Feed entries keyed by product id; some entries get a suffix appended to the id.
     */
    private val entriesByKey = mutableMapOf<String, JsonObject>()

    /**
     * Lower-case keywords collected from the feed, matched against app names.
     */
    private val keywords = mutableListOf<String>()

    /**
     * The collected list of discovered items.
     */
    private val items = mutableListOf<ChannelItem>()

    /**
     * Indexes the feed entries by product id and collects name keywords from them.
     * Then calls scanner-specific scanning logic via afterScan().
     *
     * @param remoteFeed List of feed entries from the remote data source
     * @return List of discovered ChannelItem instances
     */
    fun collectFromFeed(remoteFeed: List<Defaults2>): List<ChannelItem> {
        // Only items is reset here; entriesByKey and keywords keep whatever earlier calls added.
        items.clear()
        for (item in remoteFeed) {
            // Any Throwable from one feed entry is logged, and the loop moves on, so one bad entry
            // does not stop the others.
            try {
                val entry = item.toJson()
                val id = entry[strings[8]]?.let { JsonCodec.asObject(it) }?.let { product ->
                    product[strings[57]]?.let { JsonCodec.contentOrDefault(it, "") }
                }
                // Entries without a product id are dropped before they can add keywords.
                if (id.isNullOrEmpty()) continue
                // When this field ends with the fixed suffix, the key gets an extra suffix, so two
                // entries with the same id can be stored side by side.
                val base = if (JsonCodec.contentOrDefault(entry[strings[58]], "").endsWith(strings[19])) {
                    id + strings[54]
                } else {
                    id
                }
                val existing = entriesByKey[base]
                if (existing != null) {
                    val existingBuild = JsonCodec.intOrDefault(
                        JsonCodec.asObject(existing[strings[9]])[strings[2]],
                        0
                    )
                    // A duplicate key replaces the stored entry only when its build number is
                    // lower. For example, stored 200 and new 150 replaces it, while new 250 is
                    // skipped. A stored entry with no build reads as 0. A skipped duplicate also
                    // contributes no keywords.
                    if (item.buildNumber() >= existingBuild) continue
                }
                entriesByKey[base] = entry
                // Tags are split on single spaces, and blank pieces are discarded. Only pieces
                // longer than three characters are kept, so "ab code" yields just "code". Repeated
                // keywords are not removed.
                for (keyword in item.tags().split(" ")
                    .filter { it.isNotBlank() }
                    .map { it.trim().lowercase(Locale.getDefault()) }) {
                    if (keyword.length > 3) keywords.add(keyword)
                }
                val lowerName = item.displayName().lowercase(Locale.getDefault())
                if (lowerName.length > 3) keywords.add(lowerName)
            } catch (e: Throwable) {
                Logger.error(e, strings[1] + item.id() + " " + item.displayName() + strings[18] + e.message)
            }
        }
        Logger.info(strings[53] + entriesByKey.keys.joinToString(strings[27]))
        Logger.info(strings[14] + keywords.joinToString(strings[37]))
        // Runs after indexing, so the subclass scan sees the full map and keyword list.
        afterScan()
        return items
    }

    /** Scanner-specific scanning logic after [collectFromFeed] has populated the registry. */
    abstract fun afterScan()

    /**
     * Returns true when [appName] contains one of the built-in names or
     * a keyword collected from the remote feed.
     */
    protected fun isExcludedApp(appName: String): Boolean {
        // The three fixed names are checked case-insensitively before any feed keyword.
        if (appName.contains(strings[47], ignoreCase = true)) return true
        if (appName.contains(strings[7], ignoreCase = true)) return true
        if (appName.contains(strings[6], ignoreCase = true)) return true
        val lowerName = appName.lowercase(Locale.getDefault())
        // This is a substring match on the lower-cased name, so the keyword "code" excludes any
        // name containing it, such as "My Code Tool".
        return keywords.any { keyword -> keyword.length > 3 && lowerName.contains(keyword) }
    }

    /**
     * Scans [dirPath] for standalone IDE products.
     * On macOS only directories with a fixed suffix are scanned, using a different manifest file.
     * [windowsUninstall] is an optional uninstaller path passed through to [processManifest].
     */
    protected fun scanDirectory(dirPath: String, windowsUninstall: String? = null) {
        // An empty or missing path returns without logging.
        if (dirPath.isEmpty()) return
        val baseDir = File(dirPath)
        if (!baseDir.exists()) return
        if (PlatformInfo.isMac()) {
            // On macOS, directories without the fixed suffix are ignored. Otherwise the manifest
            // path differs by platform, and only the non-mac branch passes the uninstaller along.
            if (!dirPath.endsWith(strings[23])) return
            processManifest(baseDir.canonicalPath, File(baseDir, strings[48]).absolutePath)
        } else {
            processManifest(baseDir.canonicalPath, File(baseDir, strings[13]).absolutePath, windowsUninstall)
        }
    }

    /**
     * Parses a product manifest, matches it to a feed entry, and adds the resulting
     * channel item to [items].
     */
    private fun processManifest(dirPath: String, filePath: String, windowsUninstall: String? = null) {
        val file = File(filePath)
        val exists = file.exists()
        Logger.info(strings[59] + filePath + strings[36] + exists)
        if (!exists) return
        // Manifests over 1024 bytes are rejected before being read.
        if (file.length() > 1024) {
            Logger.b(filePath + strings[39])
            return
        }
        val value: String = try {
            file.readText()
        } catch (e: IOException) {
            Logger.c(e)
            return
        }
        Logger.info(strings[31] + dirPath + strings[60] + value)
        val parentFile = file.parentFile
        val productJsonFile = resolveFile(parentFile, strings[38])
        val parts = value.split("")
        // The manifest text must split into exactly two parts; any other count yields no item.
        if (parts.size != 2) return
        // A decodable sibling JSON file supplies the metadata. If that file is absent or fails to
        // decode, the two manifest parts are used instead.
        val meta: AppRecord = if (productJsonFile.exists()) {
            try {
                JsonCodec.json()
                    .decodeFromString(AppRecord.serializer(), productJsonFile.readText())
            } catch (e: Throwable) {
                Logger.c(e, strings[44])
                AppRecord(parts[1], parts[1], parts[0])
            }
        } else {
            AppRecord(parts[1], parts[1], parts[0])
        }
        // Without a feed entry under this product id, nothing is added. Suffixed keys from
        // collectFromFeed match only when productId carries the same suffix.
        val feedEntry = entriesByKey[meta.productId()]
        if (feedEntry == null) {
            Logger.b(strings[0] + meta.productId())
            return
        }
        // toMutableMap makes a shallow copy, so the edits below do not alter the entry stored in
        // entriesByKey.
        val entry = feedEntry.toMutableMap()
        val product = JsonCodec.asObject(
            entry[strings[32]]
        ).toMutableMap()
        if (PlatformInfo.isMac()) product.putBoolean(strings[5], false)
        entry.putString(strings[26], meta.version())
        entry.putString(strings[34], meta.build())
        // The product object is stored under a key that the launcher guard below reads back.
        entry.putObject(strings[24], product)
        // Icon problems are only logged, and the item is still built without the embedded Base64
        // icon.
        try {
            val iconPath = meta.iconPath()
            if (!iconPath.isNullOrEmpty()) {
                val iconFile = resolveFile(file.parentFile, iconPath)
                if (iconFile.exists()) {
                    val bytes = iconFile.readBytes()
                    entry.putString(
                        strings[4],
                        strings[11] + Base64.getEncoder().encodeToString(bytes)
                    )
                }
            }
        } catch (e: Throwable) {
            Logger.b(e, strings[22])
        }
        val guardLauncher = JsonCodec.stringOrDefault(
            JsonCodec.asObject(
                entry[strings[24]]
            )[strings[63]],
            ""
        )
        // If the product names a launcher that is not a regular file under dirPath, the item is
        // dropped.
        if (guardLauncher.isNotEmpty() && !File(dirPath, guardLauncher).isFile) {
            Logger.info(strings[51] + value + strings[28] + guardLauncher)
            return
        }
        val uninstallFile: File? = windowsUninstall?.let { File(it) }
        // A supplied uninstaller path wins only if it exists. Otherwise the path is resolved under
        // dirPath through two fixed segments.
        val uninstallPath = if (uninstallFile?.exists() == true) {
            uninstallFile
        } else {
            resolveFile(File(dirPath), strings[61]).let {
                resolveFile(it, strings[30])
            }
        }
        // On Windows a missing uninstaller is only logged. The item is still created, with a null
        // uninstall path.
        if (PlatformInfo.isWindows() && !uninstallPath.exists()) {
            Logger.b(strings[55] + dirPath)
        }
        val resultEntry = ChannelItem.createFromJson(
            JsonCodec.toJsonObject(entry),
            dirPath,
            environment.resolveLauncher(
                File(dirPath),
                JsonCodec.stringOrDefault(feedEntry[strings[21]]),
                strings[16] + meta.build(),
                true
            ),
            if (uninstallPath.exists()) uninstallPath.canonicalPath else null
        )
        Logger.info(strings[40] + resultEntry + strings[41] + dirPath)
        items += resultEntry
    }

    /**
     * Adds a channel item to the results list.
     * Items that fail validation are logged and left out.
     */
    protected fun addItem(item: ChannelItem) {
        // Items failing isValid are logged by name and left out of the results.
        if (!item.isValid()) {
            Logger.c(strings[20] + item.name())
            return
        }
        items += item
    }

    companion object {

        /** Decoded string table. */
        private val strings: Array<String> = run {
            // Holds 64 entries, filled in two passes over two data strings, each pass with its own
            // key and first chunk length.
            val decoded = arrayOfNulls<String>(64)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 31
            var position = -1
            var key = 71
            var secondPass = false
            while (true) {
                position++
                decoded[count++] = decrypt(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    // The character at the end of each chunk gives the length of the next chunk.
                    chunkLength = data[position].code
                    continue
                }
                // Once the first data string is used up, the loop switches to the second string
                // with new settings. It stops after the second string is used up.
                if (secondPass) break
                data = ""
                length = data.length
                chunkLength = 16
                position = -1
                key = 112
                secondPass = true
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A chunk of a single character gets an extra XOR with 2 before decrypt runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 2).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters and is XORed with the pass key.
                val mask = when (index % 7) {
                    0 -> 26
                    1 -> 125
                    2 -> 64
                    3 -> 101
                    4 -> 94
                    5 -> 86
                    else -> 2
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the canonical pooled instance of each decoded string.
            return String(chars).intern()
        }
    }
}
