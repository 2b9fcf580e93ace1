/*
 * Parses an IDE's recent-projects XML file and turns each listed project path into a ToolboxItem
 * carrying a display name, canonical path, last-opened time and Base64 icon data. loadProjects
 * drives the flow: parseXml yields the DOM, entries from two option sections are merged into one
 * map keyed by path, and each key is then resolved against baseDir and placeholder substitutions,
 * checked on disk, and enriched through readLastOpened and readIconData. resolveProjectPath and
 * listProjectPaths work out, per operating system, where such XML files live from a
 * ProjectSettings. Attribute names, file names and log text come from the STRINGS table, which the
 * companion decodes once when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectSettings

import java.io.File
import java.time.Instant
import java.util.Base64

import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * Loads and parses recent projects from IDE configuration files.
 */
class RecentProjectsLoader private constructor() {
    /**
     * Returns null instead of throwing on any parse failure, or when the shared factory is null,
     * so callers treat an unreadable file as having no projects.
     */
    private fun parseXml(file: File): Document? {
        Logger.info(STRINGS[31] + file)
        return try {
            LocalItemManager.documentBuilderFactory?.newDocumentBuilder()?.parse(file)
        } catch (e: Throwable) {
            Logger.error(e, STRINGS[39] + file)
            null
        }
    }

    private fun resolveProjectPath(config: ProjectSettings, userLocationPath: String?): String {
        // A null or empty location short-circuits to an empty string rather than a path, so
        // callers must check for that before using the result.
        val location = userLocationPath?.takeIf { it.isNotEmpty() } ?: return ""
        val recentProjectsFile =
            File(location).resolve(STRINGS[19]).resolve(STRINGS[10]).resolve(config.recentProjectsFilename)
        return recentProjectsFile.absolutePath
    }

    /**
     * On macOS only the updates directory is scanned, and its paths are returned without existence
     * checks. Elsewhere the home directory is scanned with a prefix filter and only existing files
     * are kept. An empty product name yields an empty list.
     */
    private fun listProjectPaths(config: ProjectSettings): List<String> {
        val productName = config.name
        val result = mutableListOf<String>()

        if (productName.isNotEmpty()) {
            val dirFilter = DirectoryPatternFilter(productName)
            val prefixFilter = PrefixedDirectoryFilter(productName)

            // The early return keeps macOS from also scanning the home directory.
            if (Settings.instance.isMacOs) {
                //Look in the updates folder for macOS
                val macUpdateIdesRoot = InstallPaths.getUpdatesDir()
                result.addAll(macUpdateIdesRoot.listFiles(dirFilter)?.map { appSupFolder ->
                    macUpdateIdesRoot
                        .resolve(appSupFolder.name)
                        .resolve(STRINGS[10])
                        .resolve(config.recentProjectsFilename).absolutePath
                    // no filtering for process directories
                } ?: emptyList())
                return result
            }

            //Look in the home folder for Windows and Linux
            result.addAll(
                InstallPaths.getHomeDir().listFiles(prefixFilter)?.map {
                    // Each matching home subfolder is extended by two fixed segments plus the
                    // configured file name. The exists filter after the map drops folders that
                    // lack that file.
                    InstallPaths.getHomeDir().resolve(it.name).resolve(STRINGS[19]).resolve(STRINGS[10])
                        .resolve(config.recentProjectsFilename).absolutePath
                }?.filter { File(it).exists() } ?: emptyList())
        }
        return result
    }

    /**
     * Builds a data-URL-style string from a table prefix followed by the file's bytes in Base64.
     * Returns null when the file is absent, so readIconData can fall back to an empty string.
     */
    private fun readEncodedFile(dotIdea: File, name: String): String? {
        val file = dotIdea.resolve(name)
        return if (file.exists()) {
            val byteArray = Base64.getEncoder().encode(file.readBytes())
            STRINGS[8] + String(byteArray, Charsets.UTF_8)
        } else {
            null
        }
    }

    /**
     * Light and dark variants read different file names from the same folder. A missing icon
     * becomes an empty string, never null.
     */
    private fun readIconData(dotIdea: File, light: Boolean = true): String {
        return if (light) {
            readEncodedFile(dotIdea, STRINGS[17]) ?: ""
        } else {
            readEncodedFile(dotIdea, STRINGS[5]) ?: ""
        }
    }

    /**
     * Read the last opened time.
     */
    private fun readLastOpened(dotIdea: File, metaInfo: NodeList?, file: File): Instant? {
        // First choice is a metadata element whose attribute matches a table value; its
        // millisecond timestamp is returned at once. A non-numeric timestamp is logged and the
        // scan moves on to the next element.
        metaInfo?.let {
            for (i in 0..it.length) {
                val item = it.item(i)
                val metaDat = item as? Element
                if (metaDat?.getAttribute(STRINGS[36]) == STRINGS[29]) {
                    val timeStamp = metaDat.getAttribute(STRINGS[9])
                    timeStamp.toLongOrNull()?.let {
                        return@readLastOpened Instant.ofEpochMilli(it)
                    } ?: Logger.warn(STRINGS[6] + metaDat.getAttribute(STRINGS[9]))
                }
            }
        }

        // Fallback order is the workspace file's modification time, then the project file's own
        // time if it is a regular file, else null. A null result makes loadProjects skip the
        // project.
        val workspaceFile = dotIdea.resolve(STRINGS[22])
        return if (!workspaceFile.exists()) {
            if (file.isFile) {
                Instant.ofEpochMilli(file.lastModified())
            } else {
                null
            }
        } else {
            Instant.ofEpochMilli(workspaceFile.lastModified())
        }
    }

    /**
     * baseDir is prepended to every key before placeholder substitution. The result list is
     * emptied when it holds only one item and config.showSingleProject is false.
     */
    fun loadProjects(config: ProjectSettings, path: File, baseDir: String = ""): List<ToolboxItem> {
        val xmlDoc = parseXml(path) ?: return emptyList()

        val urls = mutableMapOf<String, NodeList?>()

        val settingsNodes = xmlDoc.getElementsByTagName(STRINGS[27])
        for (n in 0..settingsNodes.length) {
            val opts = (settingsNodes.item(n) as? Element) ?: continue
            val optionName = opts.getAttribute(STRINGS[11])

            if (optionName == STRINGS[50]) {
                val additionalList = opts.getElementsByTagName(STRINGS[45])
                for (a in 0..additionalList.length) {
                    val additionalInfo = (additionalList.item(a) as? Element) ?: continue
                    val entryList = additionalInfo.getElementsByTagName(STRINGS[1])
                    for (e in 0..entryList.length) {
                        val entry = (entryList.item(e) as? Element) ?: continue
                        val valueElement = entry.getElementsByTagName(STRINGS[43]).item(0) as Element
                        val metaInfoElement = valueElement.getElementsByTagName(STRINGS[37]).item(0) as Element
                        val project = metaInfoElement.getElementsByTagName(STRINGS[16])
                        val key = entry.getAttribute(STRINGS[46])
                        // Duplicate keys overwrite each other, so the last entry for a path wins.
                        urls[key] = project
                    }
                }
            }

            if (optionName == STRINGS[40]) {
                try {
                    // Failures in this section are logged and swallowed, so the metadata already
                    // collected from the first section still produces items.
                    val list = opts.getElementsByTagName(STRINGS[7]).item(0) as Element
                    val options = list.childNodes

                    options.let {
                        for (i in 0..it.length) {
                            val option = options.item(i) as? Element
                            option?.let {
                                val path = option.getAttribute(STRINGS[9])
                                //If not already added we prefer files than projects
                                urls.putIfAbsent(path, null)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    Logger.error(e)
                }

            }
        }

        return urls.mapNotNull { (key, value) ->
            try {
                // Two placeholder tokens are replaced: one by the home directory, the other by the
                // grandparent of the XML file. For example, with the XML at /cfg/options/x.xml,
                // the second token becomes /cfg.
                val projectFilePath = (baseDir + key).replace(STRINGS[25], InstallPaths.getHomeDir().absolutePath)
                    .replace(STRINGS[28], path.parentFile.parentFile.absolutePath)

                val realProjectFile = File(projectFilePath)
                if (!realProjectFile.exists()) return@mapNotNull null

                // thumbnailPath keeps the unsubstituted baseDir+key form passed through
                // normalizePath, while path holds the canonical on-disk form.
                val normalizedPath = normalizePath(baseDir + key)
                val absolutePath = realProjectFile.canonicalPath
                // A directory project serves as its own root; a file project uses its parent
                // folder as the root for its metadata folder.
                val realDotIdea =
                    if (realProjectFile.isDirectory) realProjectFile else realProjectFile.parentFile
                val realDotIdeaFile = realDotIdea.resolve(STRINGS[3])

                // Skips non-empty directories that have no metadata folder. Empty directories and
                // plain files go on to the timestamp check.
                if (!realProjectFile.isFile && !realDotIdeaFile.exists() && realProjectFile.isNonEmptyDirectory()) {
                    Logger.info("$key${STRINGS[4]}$absolutePath ${realDotIdeaFile.absolutePath}")
                    return@mapNotNull null
                }
                val lastOpened = readLastOpened(realDotIdeaFile, value, realProjectFile)

                if (lastOpened == null) {
                    Logger.info(STRINGS[47] + key)
                    return@mapNotNull null
                }
                val projectNameFile = realDotIdeaFile.resolve(STRINGS[49])
                // The display name comes from the trimmed contents of a name file when one exists.
                // Otherwise it is the directory name, or the file name without its extension.
                val projectName = if (projectNameFile.exists()) {
                    projectNameFile.readText().trim()
                } else {
                    if (realProjectFile.isDirectory) realProjectFile.name else realProjectFile.nameWithoutExtension
                }

                ToolboxItem(
                    name = projectName,
                    path = absolutePath,
                    thumbnailPath = normalizedPath,
                    lastOpened = lastOpened,
                    dataUrl = readIconData(realDotIdeaFile),
                    dataUrlDark = readIconData(realDotIdeaFile, false)
                )
            } catch (e: Throwable) {
                // Any failure while building one entry drops only that entry and leaves the rest
                // of the list intact.
                Logger.warn(e, "${STRINGS[48]}$baseDir $key")
                null
            }
        }.let {
            // With two or more loaded projects the list is returned whatever showSingleProject
            // says. With exactly one project, the list survives only if showSingleProject is true.
            if (it.size > 1 || config.showSingleProject) it else emptyList()
        }
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val STRINGS: Array<String> = ArrayList<String>(53).apply {
            // Each triple gives an encoded blob, the length of its first chunk and an XOR key.
            // After the first chunk, each chunk's length is read from the char just before it.
            // Decoded chunks are appended in order, so table indices follow blob order.
            for ((data, firstLength, key) in listOf(Triple("", 13, 72), Triple("", 7, 57))) {
                var offset = 0
                var length = firstLength
                while (true) {
                    add(decode(key, unmask(data.substring(offset, offset + length))))
                    offset += length
                    if (offset >= data.length) break
                    length = data[offset].code
                    offset++
                }
            }
        }.toTypedArray()

        /**
         * Only one-char chunks get the extra XOR with 0x70; longer chunks pass through unchanged.
         */
        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key XOR a mask that cycles every seven positions; for key 72 at
         * index 0 that is 72 xor 103 = 47. Results are interned, so equal strings share one
         * instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 103
                    1 -> 56
                    2 -> 14
                    3 -> 74
                    4 -> 38
                    5 -> 60
                    else -> 112
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
