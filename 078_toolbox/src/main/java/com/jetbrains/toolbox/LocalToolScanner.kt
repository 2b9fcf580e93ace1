/*
 * Finds candidate configuration files for an application and reads recent-project entries from an
 * XML file into ProjectInfo records. findCandidates and resolvePath build absolute paths by
 * joining directories with fixed segments from the strings table and the settings name. scan
 * parses the XML, collects entry keys into a map from key to optional child nodes, then turns each
 * key that exists on disk into a ProjectInfo with a name, timestamp and icon. All fixed text comes
 * from the strings array, which is filled when the object initializes, before any other member
 * runs.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import java.time.Instant
import java.util.Base64

import kotlin.h.g

import org.tinylog.a.W7
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

object LocalToolScanner {
    // Encoded string table, decoded once when the object is initialized
    private val strings: Array<String> = decodeStrings()

    /**
     * An empty settings.directory yields an empty list. On Mac the result paths are not checked
     * for existence; on other platforms they pass through an exists() filter.
     */
    fun findCandidates(settings: AppSettings): List<String> {
        val prefix = settings.directory
        val result = mutableListOf<String>()

        if (prefix.isNotEmpty()) {
            val nameFilter: FileFilter = DirectoryNameFilter(prefix)
            val patternFilter: FileFilter = DirectoryPatternFilter(prefix)

            if (PlatformInfo.isMac) {
                val binDir = SystemDirs.binDir
                // listFiles returns null when the directory is missing or unreadable, and the
                // elvis turns that into an empty list.
                val binFiles = binDir.listFiles(nameFilter)?.map { file ->
                    FileCopier.resolveFile(
                        FileCopier.resolveFile(FileCopier.resolveFile(binDir, file.name), strings[49]),
                        settings.name
                    ).absolutePath
                } ?: emptyList()
                result.addAll(binFiles)
            } else {
                val homeFiles = SystemDirs.homeDir.listFiles(patternFilter)?.map { file ->
                    FileCopier.resolveFile(
                        FileCopier.resolveFile(
                            FileCopier.resolveFile(FileCopier.resolveFile(SystemDirs.homeDir, file.name), strings[39]),
                            strings[49]
                        ),
                        settings.name
                    ).absolutePath
                }?.filter { File(it).exists() }.orEmpty()

                result.addAll(homeFiles)
            }
        }

        return result
    }

    fun scan(tool: AppSettings, baseFile: File, prefix: String = ""): List<ProjectInfo> {
        val doc = parseXml(baseFile) ?: return emptyList()
        // Maps each entry key to the node list that readLastUpdated searches for a stored
        // timestamp, or to null when no such list was found.
        val recentMap = mutableMapOf<String, NodeList?>()

        val nodes = doc.getElementsByTagName(strings[17])
        for (i in 0..nodes.length) {
            val node = nodes.item(i)
            if (node is Element) {
                val kind = node.getAttribute(strings[48])
                if (kind == strings[18]) {
                    val children = node.getElementsByTagName(strings[34])
                    for (j in 0..children.length) {
                        val child = children.item(j)
                        if (child is Element) {
                            val records = child.getElementsByTagName(strings[51])
                            for (k in 0..records.length) {
                                val record = records.item(k)
                                if (record is Element) {
                                    // item(0) is null when the tag is absent, and the cast then
                                    // throws; this branch has no try, so that exception propagates
                                    // out of scan.
                                    val outerHolder = record.getElementsByTagName(strings[50]).item(0) as Element
                                    val innerHolder = outerHolder.getElementsByTagName(strings[6]).item(0) as Element
                                    // A later record with the same key replaces the node list
                                    // stored for an earlier one.
                                    recentMap[record.getAttribute(strings[52])] = innerHolder.getElementsByTagName(strings[46])
                                }
                            }
                        }
                    }
                }

                if (kind == strings[7]) {
                    try {
                        val holder = node.getElementsByTagName(strings[37]).item(0) as Element
                        val holderChildren = holder.childNodes
                        for (k in 0..holderChildren.length) {
                            val child = holderChildren.item(k)
                            if (child is Element) {
                                // putIfAbsent keeps a node list already stored by the branch
                                // above; keys seen only here map to null, so their timestamp comes
                                // from files.
                                recentMap.putIfAbsent(child.getAttribute(strings[21]), null)
                            }
                        }
                    } catch (e: Throwable) {
                        // A failure here is logged and the loop moves on to the next node.
                        W7.b(e)
                    }
                }
            }
        }

        val results = mutableListOf<ProjectInfo>()

        recentMap.forEach { (key, value) ->
            try {
                // Replaces two placeholders: one with the home directory, the other with the
                // grandparent of baseFile, so for /a/b/c.xml it becomes /a.
                val expandedPath = (prefix + key)
                    .replace(strings[16], SystemDirs.homeDir.absolutePath)
                    .replace(strings[10], baseFile.parentFile.parentFile.absolutePath)

                val fullPath = File(expandedPath).apply {
                    // return@forEach skips only this key, acting as continue.
                    if (!exists()) return@forEach
                }

                // path keeps the unexpanded key, while gitRootPath is canonical with symlinks
                // resolved.
                val path = FileCopier.toRelativePath(prefix + key)
                val gitRootPath = fullPath.canonicalPath
                // For a file entry, the metadata directory is looked up beside the file.
                val baseDir = if (fullPath.isDirectory) fullPath else fullPath.parentFile
                val metadataDir = FileCopier.resolveFile(baseDir, strings[24])

                // Skips non-empty directories that lack the metadata directory; files, empty
                // directories and directories with metadata continue.
                if (!fullPath.isFile && !metadataDir.exists() && fullPath.isNonEmptyDirectory()) {
                    W7.b("$key${strings[5]}$gitRootPath ${metadataDir.absolutePath}")
                    return@forEach
                }

                // An entry without any timestamp source is dropped.
                val timestamp = readLastUpdated(metadataDir, value, fullPath) ?: run {
                    W7.b("${strings[26]}$key")
                    return@forEach
                }

                // A trimmed name from the metadata file wins; otherwise a directory uses its own
                // name.
                val name = FileCopier.resolveFile(metadataDir, strings[14]).let {
                    if (it.exists()) it.readText().trim() else {
                        if (fullPath.isDirectory) fullPath.name else fullPath.g()
                    }
                }

                val icon = readIconData(metadataDir)

                results.add(ProjectInfo(name, gitRootPath, path, icon, timestamp))
            } catch (e: Throwable) {
                // Any exception for one key is logged and the remaining keys are still processed.
                W7.c(e, "${strings[2]}$prefix $key")
            }
        }

        // A single result is discarded unless tool.isEnabled is true; zero results give an empty
        // list either way.
        return if (results.size > 1 || tool.isEnabled) results else emptyList()
    }

    /**
     * The first matching child with a numeric value wins, so "1000" gives one second after the
     * epoch. Non-numeric values are logged and the search goes on. After that come the marker
     * file's modification time, then the root's own time if it is a file; a directory without a
     * marker gives null.
     */
    private fun readLastUpdated(metadataDir: File, info: NodeList?, root: File): Instant? {
        info?.let { node ->
            for (j in 0..node.length) {
                val item = node.item(j)
                if (item is Element && item.getAttribute(strings[28]) == strings[23]) {
                    val value = item.getAttribute(strings[21]).toLongOrNull()
                    if (value != null) {
                        return Instant.ofEpochMilli(value)
                    } else {
                        W7.d("${strings[4]}${item.getAttribute(strings[21])}")
                    }
                }
            }
        }

        val markerFile = FileCopier.resolveFile(metadataDir, strings[31])
        return if (markerFile.exists()) {
            Instant.ofEpochMilli(markerFile.lastModified())
        } else if (root.isFile) {
            Instant.ofEpochMilli(root.lastModified())
        } else {
            null
        }
    }

    private fun readIcon(dir: File, fileName: String, label: String): String? {
        val file = FileCopier.resolveFile(dir, fileName)
        if (!file.exists()) return null
        // Reads the whole file into memory before encoding.
        val encoded = Base64.getEncoder().encode(file.readBytes())
        // The result is a fixed prefix followed by the Base64 text of the file bytes.
        val data = strings[8] + String(encoded, Charsets.UTF_8)
        W7.b("$label${strings[41]}${file.absolutePath}")
        return data
    }

    // Takes the first of the two candidate files that exists
    private fun readIconData(metadataDir: File): String {
        // Returns an empty string when neither file exists, so ProjectInfo always receives a
        // non-null icon.
        return readIcon(metadataDir, strings[20], strings[12])
            ?: readIcon(metadataDir, strings[19], strings[32])
            ?: ""
    }

    /**
     * Returns null when the builder aggregate is null or parsing throws; scan then returns an
     * empty list.
     */
    private fun parseXml(file: File): Document? {
        W7.b("${strings[30]}$file")

        return try {
            XmlSupport.databuilderAggregate?.newDocumentBuilder()?.parse(file)
        } catch (throwable: Throwable) {
            W7.b(throwable, "${strings[1]}$file")
            null
        }
    }

    /**
     * A null or empty from gives "". Otherwise the path is built without checking that it exists.
     */
    fun resolvePath(settings: AppSettings, from: String?): String =
        if (from.isNullOrEmpty()) "" else FileCopier.resolveFile(
            FileCopier.resolveFile(FileCopier.resolveFile(File(from), strings[25]), strings[9]),
            settings.name
        ).absolutePath

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        // Fills 56 slots in order. After the first blob is used up, decoding switches to the
        // second blob with key 26 and first chunk length 5, and it returns once that blob is also
        // used up.
        val result = arrayOfNulls<String>(56)
        var count = 0
        var blob = ""
        var key = 30
        var chunkLength = 39
        var offset = 0
        while (true) {
            result[count++] = decode(key, unmask(blob.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < blob.length) {
                // each further chunk is prefixed by its length
                chunkLength = blob[offset].toInt()
                offset++
            } else if (key == 30) {
                blob = ""
                key = 26
                chunkLength = 5
                offset = 0
            } else {
                return result as Array<String>
            }
        }
    }

    /**
     * Only a one-character chunk gets an extra xor with 0x60; longer chunks are returned
     * unchanged.
     */
    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x60).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles through seven values by position; for example, at i = 8 the mask is
            // 46, and with key 30 the char is xored with 30 xor 46 = 48.
            val mask = when (i % 7) {
                0 -> 97
                1 -> 46
                2 -> 53
                3 -> 119
                4 -> 70
                5 -> 12
                else -> 96
            }
            chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
        }
        // intern makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
