/*
 * Parses an XML state file into a DOM and gathers path entries from two kinds of component
 * elements into a map keyed by path. It then turns each path that exists on disk into a
 * ProjectInfo. scan drives the flow: first parseDocument, then the map is built, then for each
 * entry resolveTimestamp picks a time, a display name is read or taken from the file name, and
 * readDescription attaches Base64 content. Tag names, attribute names, path segments and message
 * text all come from STRINGS, which the companion fills once through decodeTable. The constructor
 * is private, so only code inside the class can create instances.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter
import java.time.Instant
import java.util.Base64
import org.tinylog.a.W7
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * Reads a product's XML state file and collects the project entries it lists,
 * together with their display names, timestamps and Base64-encoded companion files.
 */
class ItemScanner private constructor() {

    /**
     * Any Throwable from building or parsing is passed to W7.b and turned into null, so scan
     * returns an empty list instead of throwing; a null factory or builder also yields null
     * through the safe calls.
     */
    private fun parseDocument(recentProjectsXml: File): Document? {
        W7.b("${STRINGS[31]}$recentProjectsXml")
        return try {
            FileCache.newDocumentBuilderFactory()?.newDocumentBuilder()?.parse(recentProjectsXml)
        } catch (t: Throwable) {
            W7.b(t, "${STRINGS[36]}$recentProjectsXml")
            null
        }
    }

    /** Absolute path below [connectionUrl] for the product, or an empty string if it is null or empty. */
    private fun resolvePath(product: ProductEntry, connectionUrl: String?): String {
        if (connectionUrl.isNullOrEmpty()) return ""
        // Segments are joined in a fixed order: the connection URL, two table entries, then
        // product.url.
        return File(connectionUrl)
            .resolvePath(STRINGS[22])
            .resolvePath(STRINGS[38])
            .resolvePath(product.url)
            .absolutePath
    }

    /**
     * An empty title returns an empty list before any directory is read. When PlatformInfo.isMac
     * is true, paths are built from matching entries in settingsDir and are not checked for
     * existence; otherwise entries in homeDir get two extra segments, and only paths that exist
     * are kept.
     */
    private fun collectPaths(product: ProductEntry): List<String> {
        val keyword = product.title
        val out = mutableListOf<String>()
        if (keyword.isEmpty()) return out

        val productDirMatcher: FileFilter = PrefixDirFilter(keyword)
        val appEntryDirsFilter: FileFilter = PatternDirFilter(keyword)

        if (PlatformInfo.isMac) {
            val userData = AppPaths.settingsDir
            // File.listFiles returns null for a missing or unreadable directory, and the elvis
            // turns that into no entries.
            out += userData.listFiles(productDirMatcher)
                ?.map { it.name }
                ?.map {
                    userData
                        .resolvePath(it)
                        .resolvePath(STRINGS[38])
                        .resolvePath(product.url)
                        .absolutePath
                } ?: emptyList()
            return out
        }

        out += AppPaths.homeDir
            .listFiles(appEntryDirsFilter)
            ?.map {
                AppPaths.homeDir
                    .resolvePath(it.name)
                    .resolvePath(STRINGS[22])
                    .resolvePath(STRINGS[38])
                    .resolvePath(product.url)
                    .absolutePath
            }
            ?.filter { changeFile -> File(changeFile).exists() } ?: emptyList()

        return out
    }

    /**
     * Returns null when the file is missing so callers can fall back to another name; otherwise
     * the whole file is read into memory, Base64-encoded and prefixed with a table entry.
     */
    private fun readBase64File(
        folder: File,
        relative: String,
        label: String,
    ): String? {
        val target = folder.resolvePath(relative)
        if (!target.exists()) return null

        val encoded = Base64
            .getEncoder()
            .encode(
                target.readBytes(),
            ).toString(Charsets.UTF_8)

        val result = STRINGS[30] + encoded

        W7.b("$label${STRINGS[2]}${target.absolutePath}")

        return result
    }

    private fun readDescription(folder: File): String {
        // Tries the first name, then the second, and gives an empty string when neither exists, so
        // ProjectInfo never receives null.
        return readBase64File(folder, STRINGS[48], STRINGS[29])
            ?: readBase64File(folder, STRINGS[53], STRINGS[10])
            ?: ""
    }

    /**
     * Preference order: the first matching element in groupIt whose attribute parses as a Long,
     * read as epoch milliseconds; then the modification time of a file in folder; then that of
     * existingFile if it is a regular file. Null results only when a directory path has none of
     * these.
     */
    private fun resolveTimestamp(
        folder: File,
        groupIt: NodeList?,
        existingFile: File,
    ): Instant? {
        groupIt?.let {
            for (idx in 0..it.length) {
                val selAc = it.item(idx)
                if (selAc is Element) {
                    if (selAc.getAttribute(STRINGS[13]) == STRINGS[16]) {
                        val opened = selAc.getAttribute(STRINGS[27]).toLongOrNull()
                        // An unparsable value does not stop the loop, and the next matching
                        // element is tried; a value such as 12 becomes Instant.ofEpochMilli(12).
                        opened?.let { return Instant.ofEpochMilli(opened) }
                            ?: W7.d("${STRINGS[23]}${selAc.getAttribute(STRINGS[27])}")
                    }
                }
            }
        }
        return folder.resolvePath(STRINGS[39]).let { propFile ->
            if (!propFile.exists()) existingFile.takeIf { it.isFile }?.let { projectFile ->
                Instant.ofEpochMilli(projectFile.lastModified())
            } else {
                Instant.ofEpochMilli(propFile.lastModified())
            }
        }
    }

    /**
     * pathVals is prepended to every collected path, both before placeholder replacement and when
     * the relative path is computed.
     */
    fun scan(
        product: ProductEntry,
        recentXmlFile: File,
        pathVals: String = "",
    ): List<ProjectInfo> {
        val doc = parseDocument(recentXmlFile) ?: return emptyList()

        // Values are the nested node lists that resolveTimestamp uses, or null for paths found
        // only in the second component kind.
        val pathsToCheck = mutableMapOf<String, NodeList?>()

        val componentEntries = doc.getElementsByTagName(STRINGS[47])
        for (i in 0..componentEntries.length) {
            val componentIt = componentEntries.item(i)
            if (componentIt is Element) {
                val nameIt = componentIt.getAttribute(STRINGS[14])
                // Each nested entry supplies a path and its node list; a later entry with the same
                // path overwrites the earlier one.
                if (nameIt == STRINGS[18]) {
                    val option = componentIt.getElementsByTagName(STRINGS[26])
                    for (idx in 0..option.length) {
                        val optIt = option.item(idx)
                        if (optIt is Element) {
                            val entries = optIt.getElementsByTagName(STRINGS[17])
                            for (entryIdx in 0..entries.length) {
                                val entryIt = entries.item(entryIdx)
                                if (entryIt is Element) {
                                    // Each entry element must contain these nested elements; if
                                    // one is absent, the cast throws out of scan, because this
                                    // block has no try.
                                    val it = entryIt
                                        .getElementsByTagName(STRINGS[40])
                                        .item(0) as Element
                                    val entryElement = it
                                        .getElementsByTagName(STRINGS[0])
                                        .item(0) as Element
                                    val entryNodes = entryElement
                                        .getElementsByTagName(STRINGS[49])
                                    val aFile = entryIt.getAttribute(STRINGS[28])
                                    pathsToCheck[aFile] = entryNodes
                                }
                            }
                        }
                    }
                }
                // Paths here use putIfAbsent, so a path already found above keeps its node list;
                // any failure in this component goes to W7.b and the loop continues.
                if (nameIt == STRINGS[34]) {
                    try {
                        val optionIt = componentIt.getElementsByTagName(STRINGS[15])
                            .item(0) as Element
                        val optionIdx = optionIt.childNodes
                        for (idx in 0..optionIdx.length) {
                            val mapIt = optionIdx.item(idx)
                            if (mapIt is Element) {
                                val it = mapIt.getAttribute(STRINGS[27])
                                pathsToCheck.putIfAbsent(it, null)
                            }
                        }
                    } catch (t: Throwable) {
                        W7.b(t)
                    }
                }
            }
        }

        val result = mutableListOf<ProjectInfo>()
        for (pathToCheck in pathsToCheck) {
            val (filePath, projects) = pathToCheck
            try {
                // One placeholder is replaced by the home directory and the other by the directory
                // two levels above the XML file; paths that do not exist afterwards are skipped.
                val existingFilePath = "$pathVals$filePath"
                    .replace(STRINGS[1], AppPaths.homeDir.absolutePath)
                    .replace(STRINGS[35], recentXmlFile.parentFile.parentFile.absolutePath)
                val existingFile = File(existingFilePath)

                if (existingFile.exists()) {
                    val relPath = "$pathVals$filePath".toRelativeNormalizedPath()
                    val canonicalPath = existingFile.canonicalPath
                    // Companion files sit in a fixed subfolder of the project directory, or of the
                    // parent directory when the path is a file.
                    val pathToProject =
                        (if (existingFile.isDirectory) existingFile else existingFile.parentFile).resolvePath(STRINGS[21])
                    // A directory for which isNonEmptyDirectory is true and that lacks the
                    // subfolder is skipped; regular files continue regardless.
                    if (!existingFile.isFile && !pathToProject.exists() && existingFile.isNonEmptyDirectory()) {
                        W7.b("$filePath${STRINGS[50]}$canonicalPath ${pathToProject.absolutePath}")
                        continue
                    }

                    val lastUsed = resolveTimestamp(
                        pathToProject,
                        projects,
                        existingFile
                    )

                    if (lastUsed == null) {
                        W7.b("${STRINGS[11]}$filePath")
                        continue
                    }

                    val displayNameFile = pathToProject.resolvePath(STRINGS[55])
                    // Without a name file, a directory gives its own name and a file x.ext gives
                    // x.
                    val displayName = if (displayNameFile.exists()) {
                        val fileAsTxt: String = displayNameFile.readText()
                        fileAsTxt.trim()
                    } else {
                        if (existingFile.isDirectory) existingFile.name else existingFile.nameWithoutExtension
                    }

                    val base64 = readDescription(pathToProject)

                    result.add(
                        ProjectInfo(
                            displayName,
                            canonicalPath,
                            relPath,
                            base64,
                            lastUsed
                        )
                    )
                }
            } catch (t: Throwable) {
                // A failure on one path drops only that path.
                W7.c(t, "${STRINGS[54]}$pathVals $filePath")
            }
        }

        // A single result is kept only when product.isEnabled is true; for example, one entry with
        // isEnabled false gives an empty list, while two or more entries are always returned.
        return if (result.size > 1 || product.isEnabled) result else emptyList()
    }

    companion object {
        /**
         * Built once when the companion initializes; every lookup in the class indexes this array.
         */
        private val STRINGS: Array<String> = decodeTable()

        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            // count is the next free slot, shared by both unpack calls, so the second segment
            // continues where the first ended.
            val table = arrayOfNulls<String>(56)
            var count = 0

            // Each segment is a run of chunks; every chunk after the first is preceded by its length as a char.
            fun unpack(data: String, firstLength: Int, key: Int) {
                var pos = 0
                var length = firstLength
                while (true) {
                    // Each chunk is decoded with its segment's key and stored in the next slot.
                    table[count++] = decode(key, toChunkChars(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) return
                    // The length char is read by its code, so a char with code 5 means the next
                    // chunk is five chars long.
                    length = data[pos].code
                    pos++
                }
            }

            unpack("", 21, 78)
            unpack("", 26, 76)
            return table as Array<String>
        }

        /**
         * A one-char chunk has its char XORed with 0xb before decode; longer chunks pass through
         * unchanged.
         */
        private fun toChunkChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // Each char is XORed with key XOR a mask picked by its index modulo 7, so index 8 uses
            // the same mask as index 1; interning makes equal entries share one instance.
            for (idx in chars.indices) {
                val mask = when (idx % 7) {
                    0 -> 37
                    1 -> 9
                    2 -> 97
                    3 -> 53
                    4 -> 115
                    5 -> 15
                    else -> 11
                }
                chars[idx] = (chars[idx].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
