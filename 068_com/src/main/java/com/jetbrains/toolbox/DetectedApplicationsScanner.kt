/*
 * Builds local feed items for applications installed on disk by matching them against templates
 * taken from the remote feed. start clears earlier results and indexes each remote item's JSON by
 * product code, keeping one item per key. It also collects lowercase name fragments and build
 * names longer than three characters, then calls the subclass's scan. Subclasses filter candidates
 * with canBeIntelliJApplicationName and report them through scanApplicationByInstallDir or
 * addFeedItem, which fill the shared list that start returns. Templates and name fragments are
 * never cleared, so they accumulate across start calls.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProductInfo
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.json
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.datamodel.toInt
import com.jetbrains.toolbox.datamodel.toObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.IOException
import java.nio.file.Paths
import java.util.Base64
import java.util.Locale
import kotlin.io.path.name

/**
 * Abstract class responsible for scanning the system and generate Feed Items that will be added to the UI as Detected Applications.
 */
abstract class DetectedApplicationsScanner(private val locals: LocalChannelProvider) {
    /**
     * Maps a product code, possibly with a suffix appended, to the remote item JSON used as a
     * template. Insertion order is kept, so the logged key list follows the feed order.
     */
    private val intelliJCodeToTemplate: MutableMap<String, JsonObject> = LinkedHashMap()
    /**
     * Holds lowercase fragments longer than three characters. It can hold duplicates because
     * nothing deduplicates or clears it.
     */
    private val possibleNames = mutableListOf<String>()
    /**
     * start clears this list and returns it without copying, so a list returned by one start call
     * is emptied by the next.
     */
    private val feedItemsScanResult = mutableListOf<LocalFeedItem>()

    fun start(remoteFeed: List<RemoteFeedItem>): List<LocalFeedItem> {
        feedItemsScanResult.clear()

        //initialize templates with product code from the remote feed
        for (feedItem in remoteFeed) {
            try {
                val json = feedItem.toJson()
                // A missing outer field gives null here, and the item is then skipped.
                val productCode = json[strings[53]]?.toObject()?.let { it[strings[46]]?.asText("") }
                if (productCode.isNullOrEmpty()) {
                    //feed data is incomplete, not much to do
                    continue
                }

                // When the value under strings[60] ends with strings[9], strings[21] is appended
                // to the code. Such items then get their own key, apart from the plain product
                // code.
                val productCodeKey = if (json[strings[60]].asText("").endsWith(strings[9])) {
                    productCode + strings[21]
                } else productCode

                val oldProduct = intelliJCodeToTemplate[productCodeKey]
                if (oldProduct != null) {
                    // The existing template's order defaults to 0 when it is missing. A new item
                    // replaces the template only when its qualityOrder() is strictly lower, so on
                    // a tie the first item seen is kept.
                    val oldQualityOrder = oldProduct[strings[52]].toObject()[strings[19]].toInt(0)
                    if (feedItem.qualityOrder() >= oldQualityOrder) {
                        continue
                    }
                }
                intelliJCodeToTemplate[productCodeKey] = json

                val fullName = feedItem.presentableFullName
                // Each word of the full name longer than three characters is kept, lowercased. For
                // example, a word of four letters is added, while one of three letters is dropped.
                val nameParts = fullName.splitToSequence(" ")
                for (p in nameParts) {
                    if (p.isBlank()) {
                        continue
                    }
                    val namePart = p.trim().lowercase(Locale.getDefault())
                    if (namePart.length <= 3) {
                        continue
                    }
                    possibleNames.add(namePart)
                }

                val remoteCodeName = feedItem.build.lowercase(Locale.getDefault())
                if (remoteCodeName.length > 3) {
                    //not interested in codenames that are smaller than 4 characters
                    possibleNames.add(remoteCodeName)
                }
            } catch (e: Throwable) {
                // A failure on one item is logged and the loop continues, so later items still
                // become templates.
                Logger.error(e, strings[42] + feedItem.applicationType + " " + feedItem.build + strings[11] + e.message)
            }
        }

        Logger.info(strings[7] + intelliJCodeToTemplate.keys.joinToString(strings[25]))
        Logger.info(strings[57] + possibleNames.joinToString(strings[3]))

        // scan runs only after templates and names are filled, because the protected helpers read
        // both.
        scan()
        return feedItemsScanResult
    }

    /**
     * Tries to find Jetbrains product by its codename, name or alias.
     */
    protected fun canBeIntelliJApplicationName(appName: String): Boolean {
        // Three fixed substrings are checked case-insensitively first. Otherwise the lowercased
        // name is searched for any collected fragment, so the answer depends on what start has
        // gathered.
        if (appName.contains(strings[48], true)) {
            //no need to check other things
            return true
        } else if (appName.contains(strings[50], true)) {
            return true
        } else if (appName.contains(strings[36], true)) {
            return true
        } else {
            val input = appName.lowercase(Locale.getDefault())
            for (p in possibleNames) {
                if (p.length > 3 && input.contains(p)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Tries to build an application from the directory content and see if all metadata is present.
     */
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    protected fun scanApplicationByInstallDir(dirPath: String, windowsUninstall: String? = null) {
        // Empty paths and missing directories are ignored silently.
        if (dirPath.isEmpty()) {
            return
        }

        val dir = File(dirPath)
        if (!dir.exists()) {
            return
        }

        // On macOS only paths ending in strings[56] are accepted, and a different file under the
        // directory is read. The uninstall argument is not passed on in this case.
        if (OS.isMac) {
            if (!dirPath.endsWith(strings[56])) {
                return
            }

            val appDir = dir.canonicalPath
            val betaFile = File(dir, strings[69]).absolutePath
            scanApplicationBuildTxt(appDir, betaFile)
            return
        }

        // canonicalPath resolves the directory, so results carry the canonical path and not the
        // given one.
        val appDir = dir.canonicalPath
        val production = File(dir, strings[15]).absolutePath
        scanApplicationBuildTxt(appDir, production, windowsUninstall)
    }

    /**
     * Every early return leaves feedItemsScanResult unchanged, so a product that fails any check
     * is simply not detected.
     */
    private fun scanApplicationBuildTxt(dirPath: String, filePath: String, windowsUninstall: String? = null) {
        val appBuildTxtFile = File(filePath)
        val fileExists = appBuildTxtFile.exists()
        Logger.debug(strings[43] + filePath + strings[47] + fileExists)
        if (!fileExists) {
            return
        }

        // Files larger than 1024 bytes are rejected before they are read.
        if (appBuildTxtFile.length() > 1024) {
            Logger.warn(filePath + strings[61])
            return
        }

        val appBuildTxtContent: String = try {
            appBuildTxtFile.readText()
        } catch (e: IOException) {
            Logger.error(e)
            return
        }

        Logger.info(strings[34] + dirPath + strings[40] + appBuildTxtContent)

        val appInfoFile = appBuildTxtFile.parentFile.div(strings[13])
        val buildTxtContent = appBuildTxtContent.split("")
        if (buildTxtContent.size != 2) {
            //we can't do anything with this file, the product won't be detected
            return
        }

        // A product info file next to the build file takes precedence. If it fails to parse, the
        // failure is logged and the two parts of the build file are used instead.
        val parsedProductInfo = if (appInfoFile.exists()) {
            try {
                jsonx.decodeFromString(ProductInfo.serializer(), appInfoFile.readText())
            } catch (e: Throwable) {
                Logger.warn(e, strings[4])
                null
            }
        } else {
            null
        }
        val productInfo = parsedProductInfo ?: ProductInfo(buildTxtContent[1], buildTxtContent[1], buildTxtContent[0])

        // The subclass-augmented code is tried first, then the plain code. A subclass can thus
        // pick a suffixed template, and a code without one still matches.
        val productInfoCode = augmentProductCode(productInfo.productCode, dirPath)
        val productTemplate = intelliJCodeToTemplate[productInfoCode] ?: intelliJCodeToTemplate[productInfo.productCode]
        if (productTemplate == null) {
            Logger.warn(strings[28] + productInfo.productCode)
            //we don't know this product, the product won't be detected
            return
        }

        // toMutableMap copies the template, so the edits below leave the cached template unchanged
        // for later detections.
        val detectedAppBuilder = productTemplate.toMutableMap() // detectedAppBuilder is the structure in JSON format that will end-up being a LocalFeedItem
        val fusJsonBuilder = detectedAppBuilder[strings[20]].toObject().toMutableMap()
        if (OS.isMac) {
            fusJsonBuilder.put(strings[23], false)
        }

        detectedAppBuilder.put(strings[35], productInfo.version)
        // The baseline joins the first two parts of the split version. The existing number under
        // strings[66] and strings[6] is kept, with 0 used when it is absent.
        val baseline = productInfo.version.split("").take(2).joinToString("")
        val version = detectedAppBuilder[strings[66]].toObject()[strings[6]] ?: JsonPrimitive(0)
        detectedAppBuilder[strings[63]] = JsonObject(mapOf(strings[68] to JsonPrimitive(baseline), strings[6] to version))
        detectedAppBuilder.put(strings[29], productInfo.buildNumber)
        detectedAppBuilder.put(strings[14], fusJsonBuilder)

        //add the icon data into the JSON
        try {
            // The icon is embedded as Base64 after the strings[17] prefix, only if its file
            // exists. Any failure here loses only the icon, not the item.
            val iconName = productInfo.svgIconPath
            if (!iconName.isNullOrEmpty()) {
                val icon = appBuildTxtFile.parentFile.div(iconName)
                if (icon.exists()) {
                    detectedAppBuilder.put(strings[70], strings[17] + Base64.getEncoder().encodeToString(icon.readBytes()))
                }
            }
        } catch (e: Throwable) {
            Logger.info(e, strings[22])
        }

        //see if we can find the executable reported in build.txt inside the directory
        val executable = detectedAppBuilder[strings[14]].toObject()[strings[37]].asString("")
        if (executable.isNotEmpty()) {
            var relativeExecutable = executable
            // On macOS, when both the directory and the path's first segment end with strings[39],
            // that segment is removed. For example, a path a/b/c with such a first segment becomes
            // b/c, which is then resolved against dirPath.
            if (OS.isMac && dirPath.endsWith(strings[39])) {
                val execPath = Paths.get(executable)
                if (execPath.nameCount > 1 && execPath.first().name.endsWith(strings[39])) {
                    relativeExecutable = execPath.subpath(1, execPath.nameCount).toString()
                }
            }

            val relativeExecPath = File(dirPath, relativeExecutable)
            if (!relativeExecPath.isFile) {
                Logger.info(strings[45] + appBuildTxtContent + strings[38] + dirPath + strings[10] + executable)
                return
            }
        }

        // The given uninstall path is used only if it exists; otherwise a default path under the
        // directory is tried.
        val windowsUninstallPath = if (windowsUninstall != null) File(windowsUninstall) else null
        val windowsInstallRegistryKey = if (windowsUninstallPath != null && windowsUninstallPath.exists()) {
            windowsUninstallPath
        } else {
            File(dirPath).div(strings[27]).div(strings[1])
        }

        // On Windows a missing key is only logged, and detection still goes ahead.
        if (OS.isWindows && !windowsInstallRegistryKey.exists()) {
            Logger.warn(strings[32] + dirPath)
        }

        val jsonItem = detectedAppBuilder.json()
        val realLocalFile = File(dirPath)
        // The channel is looked up with the template's strings[26] value and a name built from the
        // build number, always with isEap set. The uninstall path is passed only if that file
        // exists.
        val feedItem = LocalFeedItem.detectedApplication(jsonItem, dirPath, locals.getChannel(realLocalFile, productTemplate[strings[26]].asString(), strings[12] + productInfo.buildNumber, isEap = true), if (windowsInstallRegistryKey.exists()) windowsInstallRegistryKey.canonicalPath else null)
        Logger.info(strings[8] + feedItem + strings[31] + dirPath)
        feedItemsScanResult.add(feedItem)
    }

    /**
     * The product code read from build.txt can be augmented by subclasses based on the installation path.
     */
    protected open fun augmentProductCode(code: String, path: String): String {
        // Returns the code unchanged, so lookups use the plain code unless a subclass overrides
        // this.
        return code
    }

    protected fun addFeedItem(item: LocalFeedItem) {
        // Invalid items are logged and discarded. Valid ones join the list that start returns.
        if (!item.isValid) {
            Logger.error(strings[24] + item)
            return
        }
        feedItemsScanResult.add(item)
    }

    /**
     * Called once per start, after templates are built. Implementations report what they find
     * through scanApplicationByInstallDir or addFeedItem.
     */
    abstract fun scan()

    private companion object {
        // string table of this class, decoded once on class initialization
        private val strings: Array<String> = unpackStrings()

        // Fills 71 entries by walking packed text, where the character before each chunk gives
        // that chunk's length. When the first segment is used up, a second segment is processed
        // with its own starting length and key.
        private fun unpackStrings(): Array<String> {
            val unpacked = arrayOfNulls<String>(71)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = '\u0010'.code
            var index = -1
            var key = 60
            var lastPart = false
            while (true) {
                index++
                val chunk = packed.substring(index, index + chunkLength)
                unpacked[count++] = decode(key, prepareChars(chunk))
                index += chunkLength
                if (index < packedLength) {
                    chunkLength = packed[index].code
                    continue
                }
                if (lastPart) {
                    break
                }
                packed = ""
                packedLength = packed.length
                chunkLength = '\u001c'.code
                index = -1
                key = 29
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return unpacked as Array<String>
        }

        // Chunks of a single character get an extra XOR with 0xa before they are decoded.
        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            return chars
        }

        // Each character is XORed with the key combined with a mask that cycles through seven
        // values by position. intern lets equal entries share a single instance.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 112
                    1 -> 6
                    2 -> 62
                    3 -> 100
                    4 -> 66
                    5 -> 11
                    else -> 10
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
