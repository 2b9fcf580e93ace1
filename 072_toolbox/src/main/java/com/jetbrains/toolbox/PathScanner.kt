/*
 * Finds locally installed tools by matching on-disk descriptor files against a catalogue built
 * from downloaded release metadata. scanPlugins must run first: it fills entriesByName and
 * keywords from the releases, clears the result list, then calls onScanFinished, where a subclass
 * can call scanPath, isExcluded and addPlugin. scanPath reads a small descriptor file and an
 * optional version file, looks up the matching catalogue entry, adjusts a copy of it, and resolves
 * it into a ChannelInfo2 that is appended to plugins. The catalogue, keyword list and result list
 * are instance state shared by all these methods.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import org.tinylog.a.W9
import java.io.File
import java.io.IOException
import java.util.Locale

abstract class PathScanner {
    /**
     * Only plugins is cleared here; entriesByName and keywords keep their contents from earlier
     * calls. Each release's failure is caught and logged, so one bad release doesn't stop the
     * others.
     */
    fun scanPlugins(downloadedReleases: List<ReleaseInfo2>): List<ChannelInfo2> {
        plugins.clear()
        downloadedReleases.forEach { releaseInfo ->
            try {
                val copy = releaseInfo.copyNode()
                val extensionsNode = copy.a(strings[3])
                val channelName = extensionsNode?.let { asObject(it) }?.a(strings[27])?.b("")

                if (!channelName.isNullOrEmpty()) {
                    val existingObject = entriesByName[channelName]
                    // When the name is already stored, the new copy replaces it only if its
                    // statsCount is lower than the stored value: stored 5 with statsCount 3
                    // replaces it, but statsCount 5 is skipped. A missing stored value counts as
                    // 0, so any non-negative statsCount is then skipped.
                    if (existingObject != null) {

                        val lMinRe = getInt(asObject(existingObject.a(strings[42])).a(strings[52]), 0)
                        if (releaseInfo.statsCount >= lMinRe) return@forEach;
                    }
                    entriesByName[channelName] = copy;

                    // Words from the full name are lowercased, and only those longer than three
                    // characters are kept. For example, "Foo Barbaz" adds only "barbaz". The list
                    // does not remove duplicates.
                    releaseInfo.fullName.split(" ").filter { it.isNotBlank() }.forEach { it ->
                        val keyword = it.trim().lowercase(Locale.getDefault())
                        if (keyword.length > 3) {
                            keywords.add(keyword)
                        }
                    }
                    val keyword = releaseInfo.label.lowercase(Locale.getDefault())
                    if (keyword.length > 3) {
                        keywords.add(keyword)
                    }
                }

            } catch (error: Throwable) {
                W9.i.d(
                    error, strings[44] + "${releaseInfo.name} ${releaseInfo.label}" + strings[46] + error.message
                )
            }
        }

        W9.i.b(strings[54] + entriesByName.keys.joinToString(strings[19]))
        W9.i.b(strings[25] + keywords.joinToString(strings[7]))

        // The result list is returned after this hook runs, so anything the subclass adds during
        // onScanFinished is included.
        onScanFinished()
        return plugins
    }

    abstract fun onScanFinished()

    /**
     * Three fixed string-table entries are checked case-insensitively first. After that, a path is
     * excluded if it contains any collected keyword.
     */
    protected fun isExcluded(pathFolder: String): Boolean {
        if (pathFolder.contains(strings[5], ignoreCase = true)) return true
        if (pathFolder.contains(strings[22], ignoreCase = true)) return true
        if (pathFolder.contains(strings[55], ignoreCase = true)) return true

        val pathFolderLower = pathFolder.lowercase(Locale.getDefault())
        return keywords.any { keyword ->
            if (keyword.length > 3) pathFolderLower.contains(keyword) else false
        }

    }

    /**
     * Missing or empty paths are ignored without logging. On macOS the path must start with a
     * fixed prefix, and pathToScan is dropped. Elsewhere it is forwarded as an install-directory
     * override.
     */
    protected fun scanPath(pathBase: String, pathToScan: String? = null) {
        if (pathBase.isEmpty()) return

        val file = File(pathBase)
        if (!file.exists()) return

        if (CurrentPlatform.isMac()) {
            if (!pathBase.startsWith(strings[43])) return
            val pathBundleBase = file.canonicalPath

            val pathBundle = File(file, strings[53])
            loadDescriptor(pathBundleBase, pathBundle.absolutePath, null)
        } else {
            val filePathBase = file.canonicalPath
            val descriptorFile = File(file, strings[2])
            loadDescriptor(filePathBase, descriptorFile.absolutePath, pathToScan)
        }

    }

    /**
     * Descriptors larger than 1024 bytes, or ones that can't be read, are logged and skipped.
     * Nothing is added unless the content splits into exactly two parts.
     */
    private fun loadDescriptor(pathBase: String, path0: String, pathToScan: String?) {

        var descriptorFile = File(path0);
        val descriptorExists = descriptorFile.exists()
        W9.i.b(strings[20] + path0 + strings[6] + descriptorExists)
        if (!descriptorExists) {
            return
        }
        if (descriptorFile.length() > 1024) {
            W9.i.c(path0 + strings[0]);
            return
        }
        var fileContent = ""
        try {
            fileContent = descriptorFile.readText()
        } catch (error: IOException) {
            W9.i.c(error)
            return
        }
        W9.i.b(strings[45] + pathBase + strings[13] + fileContent)
        val installDir = descriptorFile.parentFile
        val versionFile = resolveFile(installDir, strings[23])
        val versionParts = fileContent.split(zZero)
        if (versionParts.size == 2) {
            // The version file beside the descriptor is preferred. If it is absent or fails to
            // parse, a ChannelInfo is built from the two descriptor parts, with the second part
            // used for two of its fields.
            var channelInfo: ChannelInfo? =
                if (versionFile.exists()) try {
                    serializer.a(ChannelInfo.serializer(), versionFile.readText())
                } catch (error2: Throwable) {
                    W9.i.c(error2, strings[4])
                    null
                } else null
            channelInfo = channelInfo ?: ChannelInfo(versionParts[1], versionParts[1], versionParts[0]);

            // The lookup uses channelUrl against the map that scanPlugins keyed by channel name.
            // An unmatched descriptor is logged and produces no plugin.
            var entryObject = entriesByName[channelInfo.channelUrl];
            if (entryObject == null) {
                W9.i.c(strings[48] + channelInfo.channelUrl)
                return
            }

            entryObject = entryObject.C();
            val configObject = asObject(entryObject.a(strings[37]))
            if (CurrentPlatform.isMac()) {
                configObject.a(strings[36], false)
            }

            entryObject.a(strings[9], channelInfo.channelName)
            entryObject.a(strings[40], channelInfo.channelVersion)
            entryObject.c(strings[49], configObject)

            // If the entry names an artifact path, that file must exist under pathBase, otherwise
            // the install is skipped.
            val sArtifactsUrl = getString(asObject(entryObject.a(strings[49])).a(strings[50]), "")
            if (sArtifactsUrl.isNotEmpty()) {
                val artifactFile = File(pathBase, sArtifactsUrl)
                if (!artifactFile.isFile) {
                    W9.i.b(strings[35] + fileContent + strings[51] + sArtifactsUrl)
                    return
                }
            }


            // The install directory is pathToScan when it exists. Otherwise it is a fixed
            // two-level subdirectory of pathBase. On Windows a missing directory is only logged,
            // and null is passed in that case.
            val pathToScanFile = pathToScan?.let { File(it) }
            val defaultInstallDir =
                if (pathToScanFile != null && pathToScanFile.exists()) pathToScanFile else resolveFile(
                    resolveFile(File(pathBase), strings[16]),
                    strings[8]
                )
            if (CurrentPlatform.isWindows() && !defaultInstallDir.exists()) {
                W9.i.c(strings[28] + pathBase)
            }

            val plugin = ChannelInfo2.pathResolver.open(
                entryObject, pathBase,
                strings[1] + channelInfo.channelVersion,
                if (defaultInstallDir.exists()) defaultInstallDir.canonicalPath else null
            )

            W9.i.b(strings[47] + plugin + strings[21] + pathBase)
            // Plugins found here are added directly, without the isComplete check that addPlugin
            // applies.
            plugins.add(plugin)
        }

    }

    /**
     * Incomplete plugins are logged with their description and dropped.
     */
    protected fun addPlugin(plugin: ChannelInfo2) {
        if (!plugin.isComplete) {
            W9.i.d(strings[38] + plugin.describe());
            return;
        }

        plugins.add(plugin);
    }


    /**
     * The release catalogue, keyed by channel name. Values are copies of release nodes, so later
     * edits in loadDescriptor work on a further derived object.
     */
    private val entriesByName = mutableMapOf<String, fR>()
    private val keywords = mutableListOf<String>()
    private val plugins = mutableListOf<ChannelInfo2>()

    companion object {
        private val strings: Array<String>

        // Decodes the string table from length-prefixed chunks in two passes with different keys
        init {
            // Entries are decoded in order into a fixed 56-slot array. After each chunk, the next
            // character gives the next chunk's length. When the first input runs out, position,
            // key and chunk length are reset for a second input.
            val decoded = arrayOfNulls<String>(56)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '\u000b'
            var position = -1
            var key = 47
            var secondPass = false
            while (true) {
                position += 1
                decoded[index++] = decodeString(key, splitChars(encoded.substring(position, position + chunkLength.code)))
                position += chunkLength.code
                if (position < length) {
                    chunkLength = encoded[position]
                    continue
                }
                if (secondPass) break
                encoded = ""
                length = encoded.length
                chunkLength = '\u001f'
                position = -1
                key = 64
                secondPass = true
            }
            strings = decoded as Array<String>
        }

        private const val zZero = ""
        // Only arrays shorter than two characters get this extra XOR with 96 before decoding.
        private fun splitChars(v: String): CharArray {
            val chars = v.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 96).toChar()
            }
            return chars
        }

        // Each character is XORed with key XOR one of seven constants, chosen by its index modulo
        // 7. The result is interned.
        private fun decodeString(key: Int, chars: CharArray): String {
            val r = 0
            val lC = chars.size
            val lK = key
            for (i in r until lC) {
                val b = when (i % 7) {
                    0 -> 40
                    1 -> 116
                    2 -> 67
                    3 -> 66
                    4 -> 109
                    5 -> 112
                    else -> 96
                }

                val key = lK xor b
                chars[i] = (chars[i].code xor key).toChar()
            }

            return String(chars).intern()
        }
    }

}
