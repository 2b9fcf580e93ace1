/*
 * Reads an XML options file that lists project paths and turns each path still present on disk
 * into a ProjectRequest with an id, canonical and app-relative paths, a timestamp and two Base64
 * icon strings. scan parses the file with parseXml and gathers path keys, each with an optional
 * metadata node list, into one map. It then resolves each entry through readTimestamp and
 * readIconFor. listCandidatePaths and resolveConfigPath build options-file locations from a
 * ProjectConfig, and every literal is looked up by index in the strings table that the companion
 * decodes when the class is initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectConfig
import java.io.File
import java.io.FileFilter
import java.time.Instant
import java.util.Base64
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class RecentProjectsScanner private constructor() {

    /**
     * Returns null when the factory is null or parsing fails; any Throwable is logged and
     * swallowed, so scan treats an unreadable file as having no projects.
     */
    private fun parseXml(file: File): Document? {
        Logger.info("${strings[8]}$file")
        return try {
            val factory = documentBuilderFactory()
            factory?.newDocumentBuilder()?.parse(file)
        } catch (t: Throwable) {
            Logger.b(t, "${strings[35]}$file")
            null
        }
    }

    /**
     * A null or empty userLocationPath yields an empty string rather than a path; otherwise three
     * path segments are resolved under it, ending in config.optionsFile().
     */
    private fun resolveConfigPath(config: ProjectConfig, userLocationPath: String?): String {
        return if (userLocationPath.isNullOrEmpty()) {
            ""
        } else {
            File(userLocationPath).resolve(strings[20]).resolve(strings[29]).resolve(config.optionsFile()).absolutePath
        }
    }

    /**
     * An empty directory pattern yields an empty list, and so does a null listFiles result (not a
     * directory or unreadable). Only the non-macOS branch drops paths that do not exist.
     */
    private fun listCandidatePaths(config: ProjectConfig): List<String> {
        val pattern = config.directoryPattern()
        val candidates = mutableListOf<String>()

        if (pattern.isNotEmpty()) {
            // Both filters are built from the same pattern: macOS scans AppContext.binDir with the
            // pattern filter, other systems scan the user home with the name filter.
            val directoryPatternFilter: FileFilter = DirectoryPatternFilter(pattern)

            val directoryNameFilter: FileFilter = DirectoryNameFilter(pattern)
            if (OsType.isMac) {
                val usrDir = AppContext.binDir
                candidates += usrDir.listFiles(directoryPatternFilter)?.map {
                    usrDir.resolve(it.name).resolve(strings[1]).resolve(config.optionsFile()).absolutePath
                } ?: emptyList()
            } else {
                candidates += AppContext.userHome.listFiles(directoryNameFilter)?.map {
                    AppContext.userHome.resolve(it.name).resolve(strings[18])
                        .resolve(strings[1]).resolve(config.optionsFile()).absolutePath
                }?.filter {
                    File(it).exists()
                } ?: emptyList()
            }
        }

        return candidates
    }

    /**
     * Reads the whole file into memory and returns strings[10] followed by its Base64 text, or
     * null if the file is absent.
     */
    private fun readBase64File(dotIdea: File, name: String): String? {
        return if (dotIdea.resolve(name).exists()) {
            val base64 = Base64.getEncoder().encode(dotIdea.resolve(name).readBytes())
            "${strings[10]}${String(base64, Charsets.UTF_8)}"
        } else {
            null
        }
    }

    /**
     * light selects strings[16], dark selects strings[49]; a missing icon becomes an empty string
     * instead of null.
     */
    private fun readIconFor(dotIdea: File, light: Boolean = true): String = readBase64File(dotIdea, if (light) strings[16] else strings[49]) ?: ""

    /**
     * Precedence: the first metadata element whose attribute matches and whose value parses as a
     * Long; else the modification time of a marker file in dotIdea; else the project file's own
     * time if it is a regular file; else null. For example, a value of 5000 gives an Instant five
     * seconds after the epoch.
     */
    private fun readTimestamp(dotIdea: File, metaInfo: NodeList?, file: File): Instant? {
        metaInfo?.let {
            for (i in 0..metaInfo.length) {
                // NodeList.item returns null for an index past the end, so the Element check also
                // screens out the final iteration of the inclusive range.
                val node: Node? = metaInfo.item(i)
                if (node is Element) {
                    if (node.getAttribute(strings[26]) == strings[33]) {
                        val value = node.getAttribute(strings[24]).toLongOrNull()
                        value?.let {
                            // Because let is inline, this return leaves readTimestamp itself; a
                            // non-numeric value falls through to the log line and the search
                            // continues.
                            return Instant.ofEpochMilli(value)
                        }
                        Logger.c("${strings[40]}${node.getAttribute(strings[50])}")
                    }
                }
            }
        }

        val timestampFile = dotIdea.resolve(strings[48])
        return if (timestampFile.exists()) {
            Instant.ofEpochMilli(timestampFile.lastModified())
        } else {
            if (file.isFile) {
                Instant.ofEpochMilli(file.lastModified())
            } else {
                null
            }
        }
    }

    /**
     * baseDir is prefixed to every collected key before resolution. A result with zero or one
     * project is discarded unless config.allowSingleProject() is true.
     */
    fun scan(config: ProjectConfig, path: File, baseDir: String = ""): List<ProjectRequest> {
        // mutableMapOf keeps insertion order, so requests come out in the order the keys appear in
        // the file.
        val pathSouths = mutableMapOf<String, NodeList?>()
        return parseXml(path)?.let { fpro ->
            val options = fpro.getElementsByTagName(strings[9])
            for (i in 0..options.length) {
                val element = options.item(i)
                if (element is Element) {

                    val optionName = element.getAttribute(strings[51])
                    if (optionName == strings[31]) {
                        val valueList = element.getElementsByTagName(strings[3])
                        for (k in 0..valueList.length) {
                            val map = valueList.item(k)
                            if (map is Element) {
                                val entry = map.getElementsByTagName(strings[27])
                                for (l in 0..entry.length) {
                                    val entryNode = entry.item(l)
                                    if (entryNode is Element) {
                                        // Descends three levels, taking the first element at each,
                                        // and stores the final list under the entry's key
                                        // attribute; a later entry with the same key overwrites
                                        // the earlier one.
                                        val metaInfo = ((entryNode.getElementsByTagName(strings[50]).item(0) as Element)
                                                .getElementsByTagName(strings[7]).item(0) as Element)
                                                .getElementsByTagName(strings[47])
                                        pathSouths[entryNode.getAttribute(strings[15])] = metaInfo
                                    }
                                }
                            }
                        }
                    }
                    // Keys from this option get no metadata, and putIfAbsent keeps any list
                    // already stored by the other option. A failure is logged, and keys added
                    // before it stay in the map.
                    if (optionName == strings[46]) {
                        try {
                            (element.getElementsByTagName(strings[21])
                                    .item(0) as Element).childNodes.let { nodeList ->
                                        for (i in 0..nodeList.length) {
                                            val child = nodeList.item(i)
                                            if (child is Element) {
                                                pathSouths.putIfAbsent(child.getAttribute(strings[50]), null)
                                            }
                                        }
                                    }
                        } catch (t: Throwable) {
                            Logger.b(t)
                        }
                    }
                }
            }
            pathSouths.entries.mapNotNull { entry ->
                try {
                    val projectRoot = entry.key
                    // Two placeholders in the joined path are replaced, one by the user home and
                    // one by the options file's grandparent; for /a/b/c/opts.xml that grandparent
                    // is /a/b.
                    val projectRootFile = File((baseDir + projectRoot).replace(strings[44], AppContext.userHome.absolutePath)
                            .replace(strings[5],
                                    path.parentFile.parentFile.absolutePath))
                    if (projectRootFile.exists()) {
                        // Built from the unsubstituted text, so it keeps the placeholders that
                        // projectRootFile had replaced.
                        val combinedProjectRootPath = toAppRelativePath(baseDir + projectRoot)
                        val canonicalPath = projectRootFile.canonicalPath
                        val realProjectRootPath = canonicalPath
                        // projectRootFile can be a file or a directory
                        val positionAtForId = if (projectRootFile.isDirectory) projectRootFile else projectRootFile.parentFile

                        val dotIdea = positionAtForId.resolve(strings[36])
                        // Only non-empty directories without dotIdea are skipped; plain files and
                        // empty directories continue.
                        if (!projectRootFile.isFile && !dotIdea.exists() && projectRootFile.isNonEmptyDirectory()) {
                            val message = "${entry.key}${strings[39]}$realProjectRootPath ${dotIdea.absolutePath}"
                            Logger.info(message)
                            return@mapNotNull null
                        }

                        // Entries for which readTimestamp finds nothing are logged and dropped
                        // rather than given a default time.
                        val timestamp = readTimestamp(dotIdea, entry.value, projectRootFile) ?: run {
                            val noTimestampMessage = "${strings[28]}${entry.key}"
                            Logger.info(noTimestampMessage)
                            return@mapNotNull null
                        }

                        // A trimmed id file in dotIdea wins; otherwise the directory name is used,
                        // or the file name without extension, so foo.bar gives foo.
                        val projectId = if (dotIdea.resolve(strings[52]).exists()) {
                            dotIdea.resolve(strings[52]).readText().trim()
                        } else {
                            if (projectRootFile.isDirectory) {
                                projectRootFile.name
                            } else {
                                projectRootFile.nameWithoutExtension
                            }
                        }

                        val light = readIconFor(dotIdea)
                        val dark = readIconFor(dotIdea, false)

                        ProjectRequest(projectId, realProjectRootPath, combinedProjectRootPath, timestamp, light, dark)
                    } else {
                        null
                    }
                } catch (t: Throwable) {
                    Logger.c(t, "${strings[2]}$baseDir ${entry.key}")
                    null
                }
            }
        }
                ?.let { request -> if (request.size > 1 || config.allowSingleProject()) request else emptyList<ProjectRequest>() }
                ?: emptyList()
    }

    companion object {

        /**
         * Callers rely on fixed positions 0 to 52 in this table, so its order must not change.
         */
        private val strings: Array<String> = decodeStrings()

        // Strings are stored as length-prefixed chunks in two encoded blobs
        private fun decodeStrings(): Array<String> {
            // The final cast to Array<String> assumes every one of the 53 slots has been filled.
            val decoded = arrayOfNulls<String>(53)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // The first chunk is 11 characters long. Each later chunk is preceded by one character
            // whose code gives its length, and offset++ steps past that character.
            var chunkLength = '\u000b'.code
            var key = 100
            var offset = -1
            var lastBlob = false
            while (true) {
                offset++
                decoded[count++] = decodeString(key, decodeChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                // After the first blob runs out, decoding switches once to the second blob with
                // key 19 and an initial chunk length of 4; the lastBlob flag stops the loop when
                // the second blob is used up.
                blob = ""
                blobLength = blob.length
                chunkLength = 4
                key = 19
                offset = -1
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun decodeChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-character chunks get this extra XOR with 0x34 before the common
            // decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        /**
         * The mask repeats every seven positions and is XORed with key; with key 100, position 0
         * uses 100 xor 85 = 49. Interning makes equal decoded strings share one instance.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 85
                    1 -> 31
                    2 -> 103
                    3 -> 49
                    4 -> 80
                    5 -> 98
                    else -> 52
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
