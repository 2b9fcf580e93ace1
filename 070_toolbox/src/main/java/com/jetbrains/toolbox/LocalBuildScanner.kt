/*
 * Finds locally stored builds by walking a fixed directory layout under baseDir and turning each
 * build folder's build-info JSON into an AppItem. scanBuilds descends three levels (release,
 * target, build), asks the ItemProvider for a channel key per build, and hands each build folder
 * to loadBuildFile. loadBuildFile checks the file, parses it into a ChannelState, adjusts the
 * asset path on macOS and validates the result. Messages and the folder names used in the walk
 * come from the strings array, which the companion fills once at class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelState
import com.jetbrains.toolbox.model.FileOperation
import java.io.File
import org.tinylog.kotlin.Logger

class LocalBuildScanner(private val baseDir: File) {
    companion object {
        // Messages and names are kept encoded and decoded when the class is loaded
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Both blocks write into this one array in order, so the second block continues at the
            // index where the first stopped; more than 26 chunks in total would overflow it.
            val result = arrayOfNulls<String>(26)
            var count = 0
            var encoded = ""
            var encodedLength = "".length
            var chunkLength = 4
            var index = -1
            var key = 105
            var secondBlock = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                // While text remains, the character after a chunk gives the next chunk's length;
                // once the text runs out, the loop switches to the second block or returns.
                if (index < encodedLength) {
                    chunkLength = encoded[index].code
                    continue
                }
                if (secondBlock) {
                    return result as Array<String>
                }
                // The second block starts with a fixed chunk length and uses another key
                encoded = ""
                encodedLength = "".length
                // '2'.code is 50, so the second block's first chunk is 50 characters long, and its
                // key is 66 instead of 105.
                chunkLength = '2'.code
                index = -1
                key = 66
                secondBlock = true
            }
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 9).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask =
                    when (i % 7) {
                        0 -> 102
                        1 -> 105
                        2 -> 85
                        3 -> 100
                        4 -> 96
                        5 -> 121
                        else -> 9
                    }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun scanBuilds(locals: ItemProvider): List<AppItem> {
        val localDirectory = FileUtils.resolveFile(baseDir, strings[7])
        // listFiles returns null when the path is not a directory or cannot be read, and that case
        // is treated as an empty folder; the listing order is not sorted.
        val subDirs = localDirectory.listFiles() ?: arrayOf()
        val list = ArrayList<AppItem>()
        Logger.a(
            strings[16] + localDirectory + " " + subDirs.joinToString(),
        )
        // Loop through the releases
        for (releaseDir in subDirs) {
            if (releaseDir.isDirectory) {
                val versionDirs = releaseDir.listFiles() ?: arrayOf()
                Logger.a(
                    strings[1] + releaseDir,
                )
                // Loop through all the these build-variations per release
                for (targetDir in versionDirs) {
                    if (targetDir.isDirectory) {
                        val appSubDirs = targetDir.listFiles() ?: arrayOf()
                        Logger.a(
                            strings[6] + appSubDirs.joinToString(),
                        )
                        // Loop through the different build-artifacts (build-infos and installation files)
                        for (buildDir in appSubDirs) {
                            // Any Throwable from one build folder, including errors from the
                            // provider or from loading, is caught and logged, so the remaining
                            // folders are still scanned.
                            try {
                                // One build-folder name is skipped and plain files are ignored;
                                // createChannelKey gets the same arguments for every build under
                                // one target.
                                if (buildDir.name.toString() != strings[8] && buildDir.isDirectory) {
                                    val item =
                                        locals.createChannelKey(
                                            targetDir,
                                            releaseDir.name,
                                            targetDir.name,
                                            false,
                                        )
                                    val build = loadBuildFile(item, buildDir.path)
                                    if (build != null) {
                                        list.add(build)
                                    }
                                }
                            } catch (e: Throwable) {
                                Logger.error(
                                    e,
                                    strings[19] +
                                        buildDir +
                                        strings[20] +
                                        targetDir +
                                        strings[13] +
                                        releaseDir,
                                )
                            }
                        }
                    }
                }
            }
        }
        return list
    }

    /**
     * Loads a single build from a known folder through the same checks that scanBuilds applies;
     * the result is null when any check fails.
     */
    fun loadBuild(
        key: ChannelKey,
        path: String,
        creationInfo: ChannelState,
    ): AppItem? {
        return loadBuildFile(key, path)
    }

    private fun loadBuildFile(
        key: ChannelKey,
        path: String,
    ): AppItem? {
        val appItemFile = AppItem.buildInfoFile(path)

        if (!appItemFile.exists() || !appItemFile.isFile) {
            Logger.a(strings[18] + path)
            return null
        }

        // Files above 5 * 1024 * 1024 = 5,242,880 bytes are rejected before reading, so an
        // oversized file is never loaded as text.
        if (appItemFile.length() > (5 * 1024 * 1024)) {
            Logger.a(strings[9] + appItemFile.absolutePath)
            return null
        }

        val creationInfo: ChannelState

        // Any parse failure, whether malformed JSON or a schema mismatch, ends this build with
        // null, and the exception itself is dropped.
        try {
            creationInfo =
                JsonConfig.json().decodeFromString(ChannelState.serializer(), appItemFile.readText())
        } catch (e: Throwable) {
            Logger.a(strings[23] + appItemFile.absolutePath)
            return null
        }

        var assetPath = path
        // On macOS, DMG and ZIP packages take their asset path from FileUtils.resolveBundleRoot on
        // the build folder. If that call throws, a DMG build is dropped while a ZIP build keeps
        // the original path.
        if (OperatingSystem.current.isMac() && (creationInfo.packageInfo().type() == FileOperation.Dmg || creationInfo.packageInfo().type() == FileOperation.Zip)) {
            try {
                assetPath = FileUtils.resolveBundleRoot(File(path)).absolutePath
            } catch (err: Throwable) {
                if (creationInfo.packageInfo().type() == FileOperation.Dmg) {
                    Logger.a(strings[24] + creationInfo.displayName())
                    return null
                }
            }
        }
        // path stays the build folder while assetPath may differ on macOS; an item that fails
        // isValid is discarded.
        val localApp = AppItem.create(creationInfo, path, assetPath, key)
        if (!localApp.isValid()) {
            Logger.a(strings[14] + appItemFile.absolutePath)
            return null
        }

        Logger.a(strings[21] + path + ' ' + localApp)
        return localApp
    }
}
