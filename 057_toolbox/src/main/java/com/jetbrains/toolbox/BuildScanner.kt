/*
 * Finds builds on disk and turns each into a FeedItem. listBuilds walks channel, version and build
 * directories under the scan directory, asks the PathResolver for a Channel per build and passes
 * each build directory path to readBuild. getBuild calls readBuild directly. readBuild checks the
 * install file and its size, parses it as a ToolboxItem, may move the installation directory on
 * macOS, and returns an item only if it reports itself valid. Log texts come from a string table
 * the companion fills once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PackageType
import com.jetbrains.toolbox.model.ToolboxItem
import java.io.File
import org.tinylog.kotlin.Logger

class BuildScanner(private val rootDir: File) {
    // Walks three directory levels below the scan directory and reads a build from each leaf directory.
    fun listBuilds(pathResolver: PathResolver): List<FeedItem> {
        // A missing or unreadable scan directory makes listFiles return null, which counts as no
        // channels, so the result is then empty.
        val scanDir = FileUtils.resolveFile(rootDir, strings[18])
        val channels = scanDir.listFiles() ?: emptyArray<File>()

        val result = ArrayList<FeedItem>()
        Logger.a("${strings[21]}$scanDir ${channels.joinToString()}")

        for (channel in channels) {
            // Non-directories are skipped at each level, so only channel/version/build directory
            // chains are read.
            if (!channel.isDirectory) continue
            val versions = channel.listFiles() ?: emptyArray<File>()
            Logger.a("${strings[5]}$channel")

            for (version in versions) {
                if (!version.isDirectory) continue
                val builds = version.listFiles() ?: emptyArray<File>()
                Logger.a("${strings[25]}${builds.joinToString()}")

                for (buildDir in builds) {
                    try {
                        // Entries whose name equals one stored string are skipped, as are entries
                        // that are not directories.
                        if (buildDir.name.toString() != strings[8] && buildDir.isDirectory) {
                            // create is called once per build, with arguments that are the same
                            // for every build under one version directory.
                            val build = pathResolver.create(version, channel.name, version.name, false)
                            // A null from readBuild leaves the build out, so the list holds only
                            // builds that passed every check.
                            readBuild(build, buildDir.path)?.let { result.add(it) }
                        }
                    } catch (e: Throwable) {
                        // Any Throwable from one build is logged and the loops go on, so one
                        // broken build does not stop the scan.
                        Logger.error(e, "${strings[22]}$buildDir${strings[7]}$version${strings[19]}$channel")
                    }
                }
            }
        }

        return result
    }

    /**
     * Reads one build from the given path without walking directories; null means the build failed
     * a readBuild check.
     */
    fun getBuild(channel: Channel, version: String, item: ToolboxItem): FeedItem? {
        return readBuild(channel, version)
    }

    private companion object {
        // Strings are stored encoded and decoded once when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        fun readBuild(channel: Channel, versionDir: String): FeedItem? {
            // The factory locates the install file from the directory; a missing file, or a
            // directory with that name, gives null.
            val buildFile = FeedItem.factory.getInstallFile(versionDir)
            if (!buildFile.exists() || !buildFile.isFile) {
                Logger.a("${strings[9]}$versionDir")
                return null
            }

            // Files over 5 * 1024 * 1024 = 5,242,880 bytes are not read, which bounds the memory
            // readText uses.
            if (buildFile.length() > 5 * 1024 * 1024) {
                Logger.a("${strings[2]}${buildFile.absolutePath}")
                return null
            }

            val baseItem: ToolboxItem
            // Any failure here, whether an I/O error from readText or a parse error, gives null
            // instead of an exception.
            try {
                baseItem = JsonFormat.json().decodeFromString(ToolboxItem.serializer(), buildFile.readText())
            } catch (e: Throwable) {
                Logger.a("${strings[24]}${buildFile.absolutePath}")
                return null
            }

            var installationDir = versionDir
            // On macOS, for Dmg and Zip packages, the installation dir becomes the path
            // FileUtils.getOnlyFile returns for the version directory. If that call fails, a Dmg
            // build is dropped, while a Zip build keeps versionDir.
            if (Settings.instance.isMac && (baseItem.packageInfo.type == PackageType.Dmg || baseItem.packageInfo.type == PackageType.Zip)) {
                try {
                    val installationDirectory = File(installationDir)
                    installationDir = FileUtils.getOnlyFile(installationDirectory).absolutePath
                } catch (e: Throwable) {
                    if (baseItem.packageInfo.type == PackageType.Dmg) {
                        Logger.a("${strings[14]}${baseItem.name}")
                        return null
                    }
                }
            }
            // versionDir and installationDir differ only in the macOS case above; an item that is
            // not valid is logged and dropped.
            val build = FeedItem.factory.create(baseItem, versionDir, installationDir, channel)
            if (!build.isValid) {
                Logger.a("${strings[1]}${buildFile.absolutePath}")
                return null
            }

            Logger.a("${strings[4]}$versionDir $build")

            return build
        }

        /**
         * Fills 26 slots from length-prefixed chunks. For example, with the first length 11, pos
         * goes from -1 to 0, chars 0..10 are taken, and pos lands on 11, whose char code gives the
         * next length. When the first block runs out, a second block is read with its own first
         * length and key, and the loop ends with that block.
         */
        private fun decodeStrings(): Array<String> {
            val result = Array(26) { "" }
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = '\u000b'.code
            var pos = -1
            var key = 70
            var lastBlock = false
            while (true) {
                pos++
                result[index++] = decrypt(key, xorChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = data[pos].code
                    continue
                }
                if (lastBlock) break
                // The second block is decoded with another key.
                lastBlock = true
                data = ""
                length = "".length
                chunkLength = '<'.code
                pos = -1
                key = 122
            }
            return result
        }

        /**
         * Only a one-char value has its char XORed with 0x5e; longer values pass to decrypt
         * unchanged.
         */
        private fun xorChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask picked by index mod 7, so the mask repeats every
         * seven chars; at index 0 with key 70 that is 70 xor 123 = 61. The result is interned.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 123
                    1 -> 107
                    2 -> 40
                    3 -> 115
                    4 -> 21
                    5 -> 62
                    else -> 94
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
