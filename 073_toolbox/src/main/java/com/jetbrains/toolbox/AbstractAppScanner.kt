/*
 * Matches application folders found on disk against a remote feed of app manifests and turns each
 * match into an InstalledItem. parseFeed indexes the feed by app id, gathers lowercase name
 * tokens, then calls the subclass's finishScan. finishScan is expected to feed folders to
 * processDirectory or ready items to addItem, and both append to the list parseFeed returns. Only
 * results is cleared per call, so the id map and tokens build up across calls.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.ProductInfo2
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Locale
import org.tinylog.b.VX

abstract class AbstractAppScanner(private val pathLocator: ChannelFactory2) {

    /**
     * Lowercase words longer than three characters, taken from the names and builds of accepted
     * feed entries; duplicates are kept and the list is never cleared.
     */
    private val nameTokens = mutableListOf<String>()
    private val itemsById = mutableMapOf<String, JsonObject>()
    /**
     * The same list instance is returned by every parseFeed call, so a caller's earlier result is
     * emptied by the next call.
     */
    private val results = mutableListOf<InstalledItem>()

    // region Core API

    fun parseFeed(remoteFeed: List<AppManifest>): List<InstalledItem> {
        results.clear()
        for (feedEntry in remoteFeed) {
            try {
                val item = feedEntry.toJson()
                // The id sits two objects deep; a missing object or field gives null or empty, and
                // the entry is skipped.
                val appId = item[strings[20]]?.jsonObjectOrEmpty()?.get(strings[11])?.asStringOrDefault("")
                if (!appId.isNullOrEmpty()) {
                    val existing = itemsById[appId]
                    // a known entry is only replaced by one with a lower channel level
                    val canAdd = (existing == null) || (feedEntry.channelLevel < existing[strings[25]].jsonObjectOrEmpty()[strings[38]].asIntOrDefault(0))
                    // Example: a stored entry at level 2 is replaced by a new one at level 1 but
                    // not by another at level 2. A stored entry without the level field counts as
                    // 0, so only a negative level replaces it.
                    if (canAdd) {
                        itemsById[appId] = item
                        for (namePart in feedEntry.name.split(" ")) {
                            if (namePart.isNotBlank()) {
                                // For the name "Foo Bar Studio" only "studio" is added, because
                                // three-letter words fail the length check.
                                namePart.trim().lowercase(Locale.getDefault()).takeIf { it.length > 3 }?.let { nameTokens.add(it) }
                            }
                        }
                        val build = feedEntry.build.lowercase(Locale.getDefault())
                        if (build.length > 3) {
                            nameTokens.add(build)
                        }
                    }
                }
            } catch (e: Throwable) {
                // A failing entry is logged and skipped, and the loop carries on with the rest of
                // the feed.
                VX.j.d(e, strings[53] + feedEntry.appId + " " + feedEntry.build + strings[51] + e.message)
            }
        }

        VX.j.b(strings[28] + itemsById.keys.joinToString(strings[33]))
        VX.j.b(strings[1] + nameTokens.joinToString(strings[31]))
        // Runs only after the whole feed is indexed, so lookups made during the subclass scan see
        // every entry.
        finishScan()
        return results
    }

    abstract fun finishScan()

    /**
     * Example: with the token "studio" stored, "My Studio App" is lowercased, contains it, and
     * returns true; three fixed substrings are checked first, ignoring case.
     */
    protected fun isIgnoredApp(appName: String): Boolean {
        if (appName.contains(strings[7], true)) return true
        if (appName.contains(strings[60], true)) return true
        if (appName.contains(strings[55], true)) return true
        val n = appName.lowercase(Locale.getDefault())
        for (token in nameTokens) {
            if (token.length > 3 && n.contains(token)) return true
        }
        return false
    }

    // endregion

    // region Internal helper
    protected fun processDirectory(dirPath: String, windowsUninstall: String? = null) {
        // An empty path or a missing folder is skipped silently.
        if (dirPath.isEmpty()) return
        val directory = File(dirPath)
        if (!directory.exists()) return

        if (isMac()) {
            // On macOS only paths with one fixed ending are scanned, and the Windows uninstall
            // path is dropped.
            if (!dirPath.endsWith(strings[50])) return
            processAppFile(
                directory.canonicalPath, File(directory, strings[8]).absolutePath, null
            )
            return
        }
        processAppFile(directory.canonicalPath, File(directory, strings[54]).absolutePath, windowsUninstall)
    }

    private fun processAppFile(dirPath: String, filePath: String, windowsUninstall: String?) {
        val validationFile = File(filePath)
        val exists = validationFile.exists()

        VX.j.b(strings[23] + filePath + strings[0] + exists)
        if (!exists) return
        // Validation files over 1024 bytes are logged and skipped unread.
        if (validationFile.length() > 1024) {
            VX.j.c(filePath + strings[46])
            return
        }
        val validationContent = try {
            validationFile.readText()
        } catch (e: IOException) {
            VX.j.c(e)
            return
        }
        VX.j.b(strings[39] + dirPath + strings[29] + validationContent)

        //check if we already have information about this app
        val idFile = FileUtils.resolveChild(validationFile.parentFile, strings[37])
        val splitVersionCode = validationContent.split("")

        // Anything other than exactly two parts ends processing silently.
        if (splitVersionCode.size != 2) return

        // without a readable id file the values from the validation file are used
        val productInfo: ProductInfo2 = (if (idFile.exists()) {
            try {
                json.decodeFromString(
                    ProductInfo2.serializer(),
                    idFile.readText()
                )
            } catch (ex: Throwable) {
                // A parse failure is logged and handled like a missing id file.
                VX.j.c(ex, strings[59])
                null
            }
        } else {
            null
        }) ?: ProductInfo2(
            splitVersionCode[1], splitVersionCode[1], splitVersionCode[0], null
        )

        // The feed map is keyed by app id, so this channel must equal an id indexed by parseFeed,
        // or the folder is logged and dropped.
        val item: JsonObject? = itemsById[productInfo.channel]

        if (item == null) {
            VX.j.c(strings[6] + productInfo.channel)
            return
        }

        val mutableItemMap = item.toMutableMap()

        val mutableInstallObject = mutableItemMap[strings[15]].jsonObjectOrEmpty().toMutableMap()

        if (isMac()) {
            mutableInstallObject.putBoolean(strings[57], false)
        }
        mutableItemMap.putString(strings[2], productInfo.productCode)
        mutableItemMap.putString(strings[10], productInfo.productVersion)
        // The install object is read from one key and stored under another, and the location check
        // below reads it back from that second key.
        mutableItemMap.putObject(strings[40], mutableInstallObject)

        try {
            // The image file is named relative to the validation file's folder and is stored
            // Base64-encoded after a fixed prefix; a failure is only logged and the item is still
            // built.
            val thumb = productInfo.downloadUrl
            if (!thumb.isNullOrEmpty()) {
                val thumbFile = FileUtils.resolveChild(validationFile.parentFile, thumb)
                if (thumbFile.exists()) {
                    mutableItemMap.putString(strings[9], strings[43] + Base64.getEncoder().encodeToString(thumbFile.readBytes()))
                }
            }
        } catch (ex: Throwable) {
            VX.j.b(ex, strings[24])
        }

        val installLocation = mutableItemMap[strings[40]].jsonObjectOrEmpty()[strings[56]].stringOrDefault("")
        // An empty location passes; a given one must name a regular file under dirPath.
        if (installLocation.isNullOrEmpty().not() && !File(dirPath, installLocation).isFile) {//verifying that the installation in fact exists
            VX.j.b(
                strings[35] + validationContent + strings[41] + installLocation
            )
            return
        }

        val windowsUninstallFile = windowsUninstall?.let { File(it) }
        // The supplied Windows path is used only if it exists; otherwise a path two levels below
        // dirPath is tried.
        val uninstallFile =
            if (windowsUninstallFile?.exists() == true) windowsUninstallFile else
                FileUtils.resolveChild(FileUtils.resolveChild(File(dirPath), strings[30]), strings[49])

        // The item is still created, with a null uninstall path.
        if (isWindows() && !uninstallFile.exists()) {
            VX.j.c(strings[45] + dirPath)
        }
        val icon = item[strings[5]].stringOrDefault()
        val versionedIcon =
            StringBuilder().append(strings[27]).append(productInfo.productVersion).toString()
        // The icon comes from the unmodified feed item, and the versioned value is a fixed prefix
        // followed by the product version.
        val channel = pathLocator.createChannel(File(dirPath), icon, versionedIcon, true)
        val uninstallPath =
            if (uninstallFile.exists()) uninstallFile.canonicalPath else null
        val newItem =
            InstalledItem.factory.createItem(
                json = JsonCodec2.fromMap(mutableItemMap),
                installLocation = dirPath,
                channel = channel,
                uninstallFilePath = uninstallPath
            )
        VX.j.b(strings[26] + newItem + strings[34] + dirPath)
        results.add(newItem)
    }

    /**
     * Lets subclasses add items not found through a folder; invalid ones are logged and dropped.
     */
    protected fun addItem(item: InstalledItem) {
        if (!item.isValid()) {
            VX.j.d(strings[48] + item.describe())
        } else {
            results.add(item)
        }
    }
    // endregion

    @Suppress("UNCHECKED_CAST")
    companion object {
        // string table, decoded once when the class is loaded
        private val strings: Array<String>

        /**
         * Fills the 61 slots in order from two packed segments, each decoded with its own key.
         */
        init {
            val decoded = arrayOfNulls<String>(61)
            var count = 0
            var packed = ""
            var packedLength = "".length
            var chunkLength = '\u0002'.code
            var index = -1
            var key = 76
            var secondSegment = false
            while (true) {
                index++
                decoded[count++] = decrypt(key, unmask(packed.substring(index, index + chunkLength)))
                // The character after each chunk gives, as its code, the length of the next chunk.
                index += chunkLength
                if (index < packedLength) {
                    chunkLength = packed[index].code
                    continue
                }
                if (secondSegment) break
                packed = ""
                packedLength = "".length
                chunkLength = ' '.code
                index = -1
                key = 65
                secondSegment = true
            }
            // The cast assumes all 61 slots were filled.
            strings = decoded as Array<String>
        }

        /**
         * Only one-character chunks are changed, by XOR with a fixed value; longer chunks pass
         * through unchanged.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters. Example: with key 76, index 8 gives 8 %
                // 7 = 1 and mask 45, so the character is XORed with 76 xor 45 = 97.
                val mask = when (i % 7) {
                    0 -> 27
                    1 -> 45
                    2 -> 83
                    3 -> 124
                    4 -> 8
                    5 -> 52
                    else -> 68
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
