/*
 * Finds installed applications under a root directory by walking three levels below one fixed
 * child directory and loading a descriptor from each third-level directory. collectPlugins uses
 * each second-level directory's name as the channel id. resolve loads a single given directory
 * with a ChannelLocation's channelId. Both go through loadEntry, which returns null instead of an
 * app whenever one of its checks fails. During the walk, a failure for one entry is caught on its
 * own, so one bad directory does not stop the scan.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W8

class PluginScanner2(home: File) {
    private val root: File = home

    companion object {
        // String constants are stored masked and decoded when the class is loaded
        private val strings: Array<String> = unpackStrings()

        private fun unpackStrings(): Array<String> {
            val result = ArrayList<String>(28)
            readBlob("", 50, 13, result)
            readBlob("", 28, 94, result)
            return result.toTypedArray()
        }

        // Each entry is prefixed by a char holding its length; the first entry's length is given
        private fun readBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var index = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, unmask(blob.substring(index, index + length))))
                index += length
                if (index >= blob.length) return
                length = blob[index].code
                index++
            }
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 122
                    1 -> 64
                    2 -> 50
                    3 -> 48
                    4 -> 125
                    5 -> 34
                    else -> 102
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun collectPlugins(): List<InstalledApp> {
        val results = mutableListOf<InstalledApp>()
        val baseDir = root.resolveChild(strings[6])
        // listFiles returns null when baseDir is missing or is not a directory; orEmpty turns that
        // into an empty array, so the scan just returns an empty list.
        val otherDirs: Array<File> = baseDir.listFiles().orEmpty()

        W8.a(strings[8] + baseDir + ' ' + otherDirs.joinToString())

        // The layout walked is baseDir / name / dir / subDir: the name of dir becomes the channel
        // id and the path of subDir is what loadEntry loads.
        for (name in otherDirs) {
            if (name.isDirectory) {
                val dirContents = name.listFiles().orEmpty()
                W8.a(strings[5] + name)
                for (dir in dirContents) {
                    if (dir.isDirectory) {
                        val dirContents = dir.listFiles().orEmpty()
                        W8.a(strings[24] + dirContents.joinToString())
                        for (subDir in dirContents) {
                            // The try wraps each third-level entry separately, so a Throwable from
                            // one descriptor skips only that entry and the loops go on.
                            try {
                                // An entry whose name equals strings[4] is skipped before it is
                                // even tested for being a directory.
                                if (subDir.name.toString() == strings[4]) continue

                                if (subDir.isDirectory) {
                                    loadEntry(dir.name, subDir.path)?.let {
                                        results.add(it)
                                    }
                                }
                            } catch (t: Throwable) {
                                W8.d(t, strings[13] + subDir + strings[12] + dir + strings[16] + name)
                            }
                        }
                    }
                }
            }
        }

        return results
    }

    fun resolve(location: ChannelLocation, dir: String, product: ProductDescriptor): InstalledApp? {
        // Runs the same checks as the scan, taking the channel id from the location instead of
        // from a parent directory name.
        return loadEntry(location.channelId, dir)
    }

    private fun loadEntry(channelId: String, dir: String): InstalledApp? {
        // Descriptors larger than 5 * 1024 * 1024 = 5,242,880 bytes are rejected by size before
        // any reading, so an oversized file is never parsed.
        val maxDescriptorSize: Long = 5 * 1024 * 1024
        val file = InstalledApp.resolveFile(dir).toPath()

        // A missing path, or one that is a directory or another non-regular file, returns null.
        if (!Files.exists(file) || !Files.isRegularFile(file)) {
            W8.a(
                strings[18] +
                        dir
            )
            return null
        }
        if (Files.size(file) > maxDescriptorSize) {
            W8.a(
                strings[14] +
                        file.toAbsolutePath()
            )
            return null
        }

        val descriptorJson = JsonFileStore.readJson(file.toFile())

        // When d() on the parsed JSON returns false, no app is built and null is returned.
        if (!descriptorJson.d()) {
            W8.a(
                strings[19] +
                        file.toAbsolutePath()
            )
            return null
        }

        // For selected products the files are taken from the single entry inside the directory
        var extractedDirectory = dir
        // The directory is replaced by the absolute path that findSingleFileIn returns only when
        // the platform is enabled and the descriptor id equals strings[1] or strings[9]; in every
        // other case it stays dir.
        if (PlatformInfo.platform.isEnabled()) {
            val descriptor = ProductDescriptor(asObject(descriptorJson))
            if (descriptor.config.id == strings[1] || descriptor.config.id == strings[9]) {
                try {
                    extractedDirectory = File(extractedDirectory).findSingleFileIn().absolutePath
                } catch (e: Throwable) {
                    if (descriptor.config.id == strings[21]) {
                        W8.a(strings[25] + descriptor.toEncodedJson())
                        return null
                    }
                }
            }
        }

        // Both the original dir and extractedDirectory are passed; they differ only after a
        // successful single-entry lookup above.
        val installedApp = InstalledApp.fromDescriptor(asObject(descriptorJson), dir, extractedDirectory, channelId)

        // Completeness is checked after construction, so an app that fromDescriptor builds but
        // that is not complete never reaches callers.
        if (!installedApp.isComplete()) {
            W8.a(
                strings[15] +
                        file.toAbsolutePath()
            )
            return null
        }

        W8.a(strings[26] + dir + ' ' + installedApp)
        return installedApp
    }

}
