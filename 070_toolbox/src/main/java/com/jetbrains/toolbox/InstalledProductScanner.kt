/*
 * Reads an IDE's recent-projects XML files and turns their entries into ProjectRecord values.
 * Helpers find candidate settings file paths for each product and platform and parse the XML. For
 * each listed project path, they check that the path exists and looks like a project, then pick a
 * timestamp, a display name and two Base64 icon strings. scanInstallations drives this in two
 * passes: it first builds a map from project path to optional timestamp nodes, then turns that map
 * into records. Tag names, attribute names and path parts all come from a string table that the
 * companion object builds once, when the class loads, and that every method shares.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProjectSettings
import java.io.File
import java.time.Instant
import java.util.Base64
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Discovers installed IDE products and their recent projects.
 */
class InstalledProductScanner private constructor() {

    /**
     * Safely parses an XML document, returning null on failure.
     */
    private fun parseDocument(file: File): Document? {
        Logger.info(strings[0] + file)
        // Any failure in factory creation, builder creation or parsing is logged and gives null,
        // so callers treat an unreadable file the same as an empty one.
        return runCatching { MapKind.createDocumentBuilderFactory()?.newDocumentBuilder()?.parse(file) }
            .getOrElse {
                Logger.b(it, strings[23] + file)
                null
            }
    }

    /**
     * Resolves the full path to the recent projects file for a product version.
     */
    private fun resolveSettingsPath(config: ProjectSettings, userLocationPath: String?): String {
        // A null or empty location yields an empty string rather than a path relative to the
        // working directory.
        if (userLocationPath.isNullOrEmpty()) return ""
        val dir = File(userLocationPath)
        return FileUtil.resolveFile(
            FileUtil.resolveFile(FileUtil.resolveFile(dir, strings[14]), strings[22]),
            config.recentProjectsFilename
        ).absolutePath
    }

    /**
     * Lists the recent projects files of the product's installations and config directories.
     */
    private fun listConfigDirs(config: ProjectSettings): List<String> = mutableListOf<String>().apply {
        val productName = config.name
        // A product without a name yields an empty list, because both directory filters match on
        // the name.
        if (productName.isEmpty()) return@apply

        val prefixFilter = DirectoryNameFilter(productName)
        val dirFilter = PrefixDirectoryFilter(productName)

        // Only one filter is used per branch: the macOS branch lists the install directory, and
        // the other branch lists the home directory.
        if (PlatformInfo.isMacOs()) {
            val macInstallDir = ToolboxPaths2.installDir
            val installIds = macInstallDir.listFiles(prefixFilter)?.map { it.name } ?: emptyList()
            for (id in installIds) {
                // Paths on macOS are added without an existence check, while the other branch
                // keeps only paths that exist on disk.
                add(FileUtil.resolveFile(
                    FileUtil.resolveFile(FileUtil.resolveFile(macInstallDir, id), strings[4]),
                    config.recentProjectsFilename
                ).absolutePath)
            }
            return@apply
        }

        val homeDir = ToolboxPaths2.homeDir
        val configDirs = homeDir.listFiles(dirFilter)
            ?.map {
                FileUtil.resolveFile(
                    FileUtil.resolveFile(
                        FileUtil.resolveFile(
                            FileUtil.resolveFile(ToolboxPaths2.homeDir, it.name),
                            strings[2]
                        ),
                        strings[4]
                    ),
                    config.recentProjectsFilename
                ).absolutePath
            }
            ?.filter { File(it).exists() }
            ?: emptyList()

        addAll(configDirs)
    }

    /**
     * Reads a file and returns its content as a prefixed Base64 string, or null if the file doesn't exist.
     */
    private fun encodeFileBase64(dotIdea: File, name: String): String? {
        val file = FileUtil.resolveFile(dotIdea, name)
        return if (file.exists()) {
            val base64 = Base64.getEncoder().encode(file.readBytes())
            // The result is the fixed prefix from the table followed by the Base64 text of the raw
            // bytes, which makes the result usable as a data-style value.
            strings[35] + String(base64)
        } else {
            null
        }
    }

    /**
     * Reads the light or dark variant and encodes it as Base64, or returns an empty string when it is missing.
     */
    private fun readThemeIcon(dotIdea: File, light: Boolean = true): String {
        val filename = if (light) strings[21] else strings[43]
        // A missing icon becomes an empty string, so ProjectRecord always receives non-null icon
        // values.
        return encodeFileBase64(dotIdea, filename).orEmpty()
    }

    /**
     * Resolves timestamp from metaInfo XML nodes,
     * or falls back to the modification time of a settings file or of the project file itself.
     */
    private fun resolveTimestamp(dotIdea: File, metaInfo: NodeList?, file: File): Instant? {
        val strings = strings

        if (metaInfo != null) {
            // The range runs one past the last index; item(length) returns null, which the `is
            // Element` check skips.
            for (i in 0..metaInfo.length) {
                val element = metaInfo.item(i)
                if (element is Element && element.getAttribute(strings[41]) == strings[18]) {
                    // The first matching element with a numeric attribute wins. A non-numeric
                    // value is logged and the scan continues with the next element.
                    val timestamp = (element as Element).getAttribute(strings[5]).toLongOrNull()
                    if (timestamp != null) {
                        return Instant.ofEpochMilli(timestamp)
                    }
                    Logger.c(strings[12] + element.getAttribute(strings[33]))
                }
            }
        }

        val modulesXml = FileUtil.resolveFile(dotIdea, strings[20])
        // As a fallback, the settings file's modification time is used if that file exists.
        // Otherwise the project file's own time is used when the project is a plain file. A
        // directory project with neither gives null, and the caller then drops it.
        return if (!modulesXml.exists()) {
            if (file.isFile) Instant.ofEpochMilli(file.lastModified()) else null
        } else {
            Instant.ofEpochMilli(modulesXml.lastModified())
        }
    }

    /**
     * Scans a recent projects XML file and returns the projects listed in it.
     */
    fun scanInstallations(config: ProjectSettings, path: File, baseDir: String = ""): List<ProjectRecord> {
        val strings = strings

        val doc = parseDocument(path) ?: return emptyList()

        // Collect metadata nodes per project path
        val projectMetadata = mutableMapOf<String, NodeList?>()

        // The first pass only collects paths into projectMetadata; no files are touched until the
        // second pass.
        val actionNodes = doc.getElementsByTagName(strings[31])
        for (i in 0..actionNodes.length) {
            val actionElement = actionNodes.item(i) as? Element ?: continue
            when (actionElement.getAttribute(strings[9])) {
                strings[52] -> {
                    val components = (actionNodes.item(i) as Element).getElementsByTagName(strings[11])
                    for (j in 0..components.length) {
                        val component = components.item(j) as? Element ?: continue
                        val history = component.getElementsByTagName(strings[50])
                        for (k in 0..history.length) {
                            val record = history.item(k) as? Element ?: continue
                            val pathNode = record.getElementsByTagName(strings[33]).item(0) as Element
                            val usageStats = pathNode.getElementsByTagName(strings[34]).item(0) as Element
                            val timestamps = usageStats.getElementsByTagName(strings[17])
                            val projectPath = record.getAttribute(strings[36])
                            // put replaces any null entry added earlier by the other branch, so
                            // paths that have history nodes keep their timestamp nodes whatever
                            // the element order.
                            projectMetadata.put(projectPath, timestamps)
                        }
                    }
                }
                strings[1] -> {
                    try {
                        val usageTime = (actionNodes.item(i) as Element).getElementsByTagName(strings[40]).item(0) as Element
                        val children = usageTime.childNodes
                        for (k in 0..children.length) {
                            val node = children.item(k)
                            if (node is Element) {
                                // putIfAbsent keeps timestamp nodes already recorded for the same
                                // path. Paths found only here carry null and rely on file
                                // modification times later.
                                projectMetadata.putIfAbsent(node.getAttribute(strings[33]), null)
                            }
                        }
                    } catch (ex: Throwable) {
                        // A failure in this branch is logged and skipped, so the rest of the
                        // document is still scanned.
                        Logger.b(ex)
                    }
                }
            }
        }

        // Build project records from discovered paths
        val results = mutableListOf<ProjectRecord>()

        for ((encodedPath, timestamps) in projectMetadata) {
            // Each path is handled on its own, so a failure is logged and skips only that entry.
            runCatching {
                // Two placeholders in the stored path are expanded: one becomes the home
                // directory, and the other becomes the grandparent of the XML file's directory.
                val resolvedPath = (baseDir + encodedPath).replace(strings[39], ToolboxPaths2.homeDir.absolutePath)
                    .replace(strings[8], path.parentFile.parentFile.absolutePath)

                val projectFile = File(resolvedPath)
                if (!projectFile.exists()) return@runCatching

                // The name keeps the unexpanded stored form, while canonPath holds the real
                // resolved location.
                val name = FileUtil.normalizePath(baseDir + encodedPath)
                val canonPath = projectFile.canonicalPath
                val projectDir = if (projectFile.isDirectory) projectFile else projectFile.parentFile
                val dotIdea = FileUtil.resolveFile(projectDir, strings[51])

                // Skip plain directories without project settings
                val isProject = projectFile.isFile ||
                        dotIdea.exists() ||
                        !FileUtil.isPlainDirectory(projectFile)

                // A directory without the settings folder, which FileUtil.isPlainDirectory reports
                // as plain, is logged and left out.
                if (!isProject) {
                    Logger.info(encodedPath + strings[26] + canonPath + ' ' + dotIdea.absolutePath)
                    return@runCatching
                }

                // Resolve timestamp
                val timestamp = resolveTimestamp(dotIdea, timestamps, projectFile)
                // Entries without any timestamp are dropped rather than given a default time.
                if (timestamp == null) {
                    Logger.info(strings[32] + encodedPath)
                    return@runCatching
                }

                // Resolve display name
                val displayName = FileUtil.resolveFile(dotIdea, strings[46]).let { nameFile ->
                    if (nameFile.exists()) {
                        // The name file's trimmed content takes precedence. Without it, a
                        // directory gives its own name and a file drops its extension, so
                        // /work/app.ipr becomes app.
                        nameFile.readText().trim()
                    } else {
                        if (projectFile.isDirectory) projectFile.name
                        else projectFile.nameWithoutExtension
                    }
                }

                val lightTheme = readThemeIcon(dotIdea)
                val darkTheme = readThemeIcon(dotIdea, light = false)

                results.add(ProjectRecord(displayName, canonPath, name, timestamp, lightTheme, darkTheme))
            }.onFailure {
                Logger.c(it, strings[6] + baseDir + ' ' + encodedPath)
            }
        }

        return when {
            // With showSingleProject off, a scan that finds zero or one project returns an empty
            // list. For example, one result gives an empty list and two results give both.
            results.size <= 1 && !config.showSingleProject -> emptyList()
            else -> results
        }
    }

    companion object {

        /**
         * This table is built once for the class, and every method reads lookup keys and path
         * segments from it by index.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table from its packed chunks
        private fun decodeStrings(): Array<String> {
            val array = arrayOfNulls<String>(53)
            var index = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 29
            var offset = -1
            var key = 25
            var lastPart = false

            while (true) {
                offset++
                array[index++] = decodeChars(key, prepareChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                // When the first data block runs out, the loop switches once to a second block
                // with its own key and starting length, and stops after that block ends.
                if (lastPart) break
                data = ""
                dataLength = data.length
                chunkLength = 5
                offset = -1
                key = 116
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return array as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only strings shorter than two characters get this extra XOR on their first
                // character before the main decoding.
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by position, so characters at positions 0,
                // 7, 14 and so on share a mask.
                val mask = when (i % 7) {
                    0 -> 99
                    1 -> 40
                    2 -> 83
                    3 -> 18
                    4 -> 31
                    5 -> 28
                    else -> 47
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Each character is XORed with the key combined with its position mask. The results
            // are interned, so equal table entries share one String instance.
            return String(chars).intern()
        }
    }
}
