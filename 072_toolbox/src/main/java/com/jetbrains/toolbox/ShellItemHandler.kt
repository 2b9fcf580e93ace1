/*
 * Provides a concrete handler. On prepare, transfer and finish it writes a stats file and a merged
 * properties file at a path built from the channel id and download info, and on update it deletes
 * the file it wrote before. installFromPackage records that path through cacheAndReturn before
 * writing, which lets onUpdate find the same file through readCachedOrLoad. Items whose platform
 * launcherPath is empty are skipped on both sides. The companion holds one shared ConfigWriter and
 * a thirty-entry string table that supplies file names, property keys and fixed values.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

class ShellItemHandler(
    private val installDir: String,
    context: DataStore,
) : BaseItemHandler(context) {
    /**
     * Creates the install directory if it is missing. mkdir creates only the last level and
     * returns false if the parent is absent. Any thrown failure is caught, so construction still
     * completes.
     */
    init {
        val dir = File(installDir)
        if (!dir.exists())
            try {
                dir.mkdir()
            } catch (e: Throwable) {
                W9.i.c(e)
            }
    }

    override val name: String
        get() = shellStrings[28]

    override fun onPrepare(prepared: ChannelInfo2) {
        installFromPackage(prepared)
    }

    override fun onTransfer(
        prepared: ChannelInfo2,
        target: ChannelInfo2,
    ) {
        // Uses prepared, not target, so the output is written for the source record.
        installFromPackage(prepared)
    }

    /**
     * The body is empty, so removal writes and deletes nothing here.
     */
    override fun onRemove(target: ChannelInfo2) {
    }

    override fun onUpdate(target: ChannelInfo2) {
        val d = target.data
        val platformPath = d.platform.launcherPath
        if (platformPath.isEmpty()) return

        // Reads the meta file written by installFromPackage, falling back to the rebuilt path.
        val cached = readCachedOrLoad(target)
        val installed = File(cached)
        if (installed.exists()) {
            val r = installed.delete()
            // A failed delete is reported through ErrorThrower, with the path appended to the
            // message.
            if (!r) ErrorThrower.throwWrapped(shellStrings[24] + cached + ".")
            tracker.removeLegacyFiles()
        }
    }

    override fun onFinish(target: ChannelInfo2) {
        installFromPackage(target)
    }

    override fun buildPath(
        target: ChannelInfo2,
        version: String,
    ): String {
        // The suffix is empty when the id equals entry 17. When the id starts with entry 9, the
        // suffix is the id minus its first two characters. Otherwise the suffix is the whole id.
        val platform =
            when {
                target.channelId == shellStrings[17] -> ""
                target.channelId.startsWith(shellStrings[9]) ->
                    target.channelId.drop(2)
                else -> target.channelId
            }
        val dInfo =
            target.data.downloadInfo
        // When download info is present, its company replaces the version as the name stem.
        val d = dInfo?.company ?: version
        // The result is an absolute path directly under installDir, formed as stem + suffix +
        // entry 16.
        return File(installDir, d + platform + shellStrings[16]).absolutePath
    }

    private fun logAsync(launcherPath: String, product: String) {
        FileScanner.scanFiles(ListedPathScanner.walker, PathLogChecker(launcherPath, product))
    }

    private fun installFromPackage(target: ChannelInfo2) {
        val d = target.data
        val platformPath = d.platform.launcherPath
        if (platformPath.isEmpty()) return

        // The path is saved first so that onUpdate can later find this exact file.
        var cached = cacheAndReturn(target)
        val tmpFile = File(target.path, shellStrings[21])
        // Removes a leftover file from the target path before anything is written.
        if (tmpFile.exists()) tmpFile.delete()

        var statsFile = File(target.location.directory, shellStrings[14])
        val stats = tracker.createStatsContent(d, statsFile)
        // The stats file is written only when createStatsContent returns content.
        if (stats != null) statsFile.writeBytes(stats)

        val launcher = FileUtils.resolveInside(File(target.path), platformPath)
        // Prefers the name recorded in the DataStore. If there is none, it uses fullName plus the
        // stats label, except for the channel whose id equals entry 5.
        var product = findInstalledVersion(target)
        if (product.isEmpty()) {
            product = d.fullName
            if (target.channelId != shellStrings[5])
                product += " " + d.stats.label
        }
        val dInfo = d.downloadInfo
        // The vendor falls back to a fixed table entry when there is no download info.
        val vendor = dInfo?.company ?: shellStrings[29]

        // Runs a scan with PathLogChecker, given the new path and vendor, before the properties
        // are written.
        logAsync(cached, vendor)

        val props =
            mutableMapOf(
                shellStrings[19] to product,
                shellStrings[1] to statsFile.absolutePath,
                shellStrings[10] to vendor,
                shellStrings[26] to d.description,
                shellStrings[13] to "\"${launcher.absolutePath}${shellStrings[7]}",
                shellStrings[23] to shellStrings[27],
                shellStrings[8] to shellStrings[18],
                shellStrings[4] to shellStrings[25],
                shellStrings[2] to shellStrings[6],
            )
        // putAll runs after the defaults are set, so any key in d.entries overrides the built-in
        // value.
        props.putAll(d.entries)
        // Writes the combined map to the cached path through the shared ConfigWriter.
        tracker.writeMergedProperties(cached, props)
    }

    companion object {
        private val shellStrings: Array<String> = decodeShellStrings()

        /**
         * One ConfigWriter is shared by every instance through the companion object.
         */
        private val tracker = ConfigWriter()

        /**
         * Uses the same chunk scheme as the other tables. The first block starts with length 16
         * and key 44, the second with length 7 and key 80, and together they fill thirty slots.
         */
        private fun decodeShellStrings(): Array<String> {
            val arrayOfString: Array<String?> = arrayOfNulls<String>(30)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 16
            var index = -1
            var key = 44
            var lastPart = false
            while (true) {
                index++
                val chunk = encoded.substring(index, index + chunkLength)
                arrayOfString[count++] = decodeShell(key, toShellXorChars(chunk))
                index += chunkLength
                if (index < length) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (lastPart) break
                // Second encoded block, decoded with its own key
                encoded = ""
                length = encoded.length
                chunkLength = 7
                index = -1
                key = 80
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return arrayOfString as Array<String>
        }

        // A single-character chunk is additionally masked before decoding.
        private fun toShellXorChars(str: String): CharArray {
            val arrayOfChar = str.toCharArray()
            if (arrayOfChar.size < 2) {
                // Only one-character chunks are XORed with 52 first.
                arrayOfChar[0] = (arrayOfChar[0].code xor 52).toChar()
            }
            return arrayOfChar
        }

        private fun decodeShell(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val char = chars[i]
                // With key 44, position 0 uses the mask 44 xor 21 = 57.
                val b0: Int = when (i % 7) {
                    0 -> 21
                    1 -> 39
                    2 -> 6
                    3 -> 38
                    4 -> 35
                    5 -> 20
                    else -> 52
                }
                chars[i] = (char.code xor (key xor b0)).toChar()
            }
            return String(chars).intern()
        }
    }
}
