/*
 * Reads an XML list of recent projects and turns each entry that still exists on disk into an
 * ExpiringItem with a display name, canonical path, normalized path, last-modified time and the
 * Base64 content of two files from the project's settings folder. loadProjects is the public entry
 * point: it parses the file through parseDocument and gathers project keys from two kinds of root
 * elements into one map. It then resolves path placeholders, checks each path exists, gets a
 * timestamp from resolveLastModified and reads the files through readProjectFile. findConfigPaths
 * and resolveConfigPath build candidate locations of the options file, with a separate directory
 * layout on macOS. Every literal tag, attribute, file name and log text comes from the
 * decodedStrings table, which the companion object builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ProjectConfig2
import java.io.File
import java.time.Instant
import java.util.Base64
import kotlin.h.vF
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * The constructor is private, so instances can only be created by code inside this class or its
 * companion.
 */
class ProjectScanner private constructor() {
    /**
     * Returns null instead of throwing when parsing fails. A null factory falls through the safe
     * calls to null, and any Throwable is logged with the file name, so callers handle both cases
     * as "no document".
     */
    private fun parseDocument(file: File): Document? {
        Logger.info(decodedStrings[32] + file)

        try {
            val builderFactory = XmlFactoryProvider.newDocumentBuilderFactory()
            return builderFactory?.newDocumentBuilder()?.parse(file)
        } catch (error: Throwable) {
            Logger.b(error, decodedStrings[13] + file)
        }

        return null
    }

    /**
     * Builds userLocation/<fixed dir>/<fixed dir>/<options file> as an absolute path. A null or
     * empty location yields an empty string rather than null, so callers must test for emptiness.
     */
    private fun resolveConfigPath(config: ProjectConfig2, userLocationPath: String?): String {
        if (userLocationPath?.isNotEmpty() == true) {
            val userLocation = File(userLocationPath)
            val nestedDir = FileUtils.resolveChild(userLocation, decodedStrings[47])
            val configDir = FileUtils.resolveChild(nestedDir, decodedStrings[17])
            return FileUtils.resolveChild(configDir, config.optionsFileName).absolutePath
        }

        return ""
    }

    /**
     * An empty dirPrefix gives an empty list. On macOS the result is one path per matching entry
     * of the shared directory, and those paths are not checked for existence. On other systems it
     * uses the toolbox home with one extra nested level and keeps only paths that exist. When
     * listFiles returns null, the result is an empty list.
     */
    private fun findConfigPaths(config: ProjectConfig2): List<String> {
        val dirPrefix = config.dirPrefix
        val configPaths = mutableListOf<String>()

        if (dirPrefix.isNotEmpty()) {
            // Both filters use the same prefix, but only one is applied, depending on the platform
            // branch taken below.
            val jetBrainsPattern = DirectoryPatternFilter(dirPrefix)
            val toolboxPattern = PrefixDirectoryFilter2(dirPrefix)

            if (SystemInfo.isMac()) {
                // On macOS only the shared directory is scanned
                val sharedDirectory = AppPaths.getSharedDir()
                val configDirs = sharedDirectory.listFiles(jetBrainsPattern)

                val configPathsLocal = if (configDirs != null) {
                    configDirs.map {
                        val configName = it.name
                        val configDir = FileUtils.resolveChild(sharedDirectory, configName)
                        val subDir = FileUtils.resolveChild(configDir, decodedStrings[17])
                        val options = FileUtils.resolveChild(subDir, config.optionsFileName)
                        options.absolutePath
                    }
                } else {
                    emptyList()
                }

                configPaths.addAll(configPathsLocal)
                return configPaths
            }

            val toolboxConfigDirs = AppPaths.getToolboxHome().listFiles(toolboxPattern)

            val toolboxConfigPathsLocal = if (toolboxConfigDirs != null) {
                val configPathsLocal = toolboxConfigDirs.map {
                    val toolboxHome = AppPaths.getToolboxHome()
                    val configName = it.name
                    val configDir = FileUtils.resolveChild(toolboxHome, configName)
                    val nestedDir = FileUtils.resolveChild(configDir, decodedStrings[47])
                    val subDir = FileUtils.resolveChild(nestedDir, decodedStrings[17])
                    val options = FileUtils.resolveChild(subDir, config.optionsFileName)
                    options.absolutePath
                }

                // Only keep paths that are actually present
                configPathsLocal.filter { File(it).exists() }
            } else {
                emptyList()
            }

            configPaths.addAll(toolboxConfigPathsLocal)
        }

        return configPaths
    }

    /**
     * Reads the whole file into memory, Base64-encodes it and prepends a fixed prefix from the
     * table. A missing file gives null. As an example, a 3-byte file becomes 4 Base64 characters
     * after the prefix.
     */
    private fun readEncodedFile(dotIdea: File, name: String): String? {
        val file = FileUtils.resolveChild(dotIdea, name)
        if (file.exists()) {
            val encodedProjectData = Base64.getEncoder().encode(file.readBytes())
            return decodedStrings[34] + String(encodedProjectData, Charsets.UTF_8)
        }
        return null
    }

    /**
     * The light flag picks one of two fixed file names in the settings folder. A missing file
     * becomes an empty string, so ExpiringItem always receives a non-null value.
     */
    private fun readProjectFile(dotIdea: File, light: Boolean = true): String {
        return if (light) {
            readEncodedFile(dotIdea, decodedStrings[12]) ?: ""
        } else {
            readEncodedFile(dotIdea, decodedStrings[38]) ?: ""
        }
    }

    /**
     * Takes the first metaInfo element whose marker attribute matches and reads another attribute
     * as epoch milliseconds. A non-numeric value is logged and the search moves on to later
     * elements. If nothing matches, it uses the modification time of a fixed file in dotIdea, then
     * that of the entry itself if it is a regular file, and otherwise returns null, which makes
     * the caller skip the project.
     */
    private fun resolveLastModified(dotIdea: File, metaInfo: NodeList?, file: File): Instant? {
        if (metaInfo != null) {
            for (i in 0..metaInfo.length) {
                val node = metaInfo.item(i)
                // NodeList.item returns null for an index outside the list, so this type check
                // also skips any such null.
                if (node !is Element) {
                    continue
                }

                if (node.getAttribute(decodedStrings[33]) == decodedStrings[44]) {
                    val rawTimestamp = node.getAttribute(decodedStrings[23])
                    val timestamp = rawTimestamp.toLongOrNull()

                    return if (timestamp != null) {
                        Instant.ofEpochMilli(timestamp)
                    } else {
                        Logger.c(decodedStrings[36] + node.getAttribute(decodedStrings[10]))
                        continue
                    }
                }
            }
        }

        val fallbackFile = FileUtils.resolveChild(dotIdea, decodedStrings[25])
        return if (fallbackFile.exists()) {
            Instant.ofEpochMilli(fallbackFile.lastModified())
        } else if (file.isFile) {
            Instant.ofEpochMilli(file.lastModified())
        } else {
            null
        }
    }

    /**
     * Returns an empty list if the XML cannot be parsed. Project keys are gathered into a map so
     * that each path produces at most one item.
     */
    fun loadProjects(config: ProjectConfig2, path: File, baseDir: String = ""): List<ExpiringItem> {
        val document = parseDocument(path) ?: return emptyList()

        val projects = mutableMapOf<String, NodeList?>()

        val rootNodes = document.getElementsByTagName(decodedStrings[41])
        for (i in 0..rootNodes.length) {
            val rootNode = rootNodes.item(i)
            if (rootNode is Element) {
                when (rootNode.getAttribute(decodedStrings[42])) {
                    decodedStrings[50] -> {
                        // Walks three levels of nested elements. The casts below need the expected
                        // child elements to be present, and this branch has no try, so a missing
                        // child throws out of loadProjects.
                        val childList = rootNode.getElementsByTagName(decodedStrings[4])
                        for (j in 0..childList.length) {
                            val childNode = childList.item(j)
                            if (childNode is Element) {
                                val nestedList = childNode.getElementsByTagName(decodedStrings[19])
                                for (k in 0..nestedList.length) {
                                    val nestedNode = nestedList.item(k)
                                    if (nestedNode is Element) {
                                        val firstElement = nestedNode.getElementsByTagName(decodedStrings[10]).item(0) as Element
                                        val metaInfoList = (firstElement.getElementsByTagName(decodedStrings[0]).item(0) as Element).getElementsByTagName(decodedStrings[21])
                                        val projectName = nestedNode.getAttribute(decodedStrings[8])
                                        // This plain assignment and the putIfAbsent in the other
                                        // branch let metadata win in either order. If this branch
                                        // runs second, it overwrites the null. If it runs first,
                                        // putIfAbsent leaves its value alone.
                                        projects[projectName] = metaInfoList
                                    }
                                }
                            }
                        }
                    }

                    decodedStrings[14] -> {
                        // A missing list element is logged here, and only the rest of this root
                        // element is skipped.
                        try {
                            val list = rootNode.getElementsByTagName(decodedStrings[11]).item(0) as Element
                            val childNodes = list.childNodes
                            for (j in 0..childNodes.length) {
                                val childNode = childNodes.item(j)
                                if (childNode is Element) {
                                    val projectName = childNode.getAttribute(decodedStrings[10])
                                    projects.putIfAbsent(projectName, null)
                                }
                            }
                        } catch (e: Throwable) {
                            Logger.b(e)
                        }
                    }
                }
            }
        }

        val projectItems = mutableListOf<ExpiringItem>()
        for ((relativePath, metaInfo) in projects) {
            try {
                // Two placeholders are replaced: one with the toolbox home, the other with the
                // grandparent of the XML file. For /a/b/c/list.xml, that grandparent is /a/b.
                val absolutePath = baseDir + relativePath

                val absolutePathResolved = absolutePath
                    .replace(decodedStrings[2], AppPaths.getToolboxHome().absolutePath)
                    .replace(decodedStrings[39], path.parentFile.parentFile.absolutePath)

                val projectDirectory = File(absolutePathResolved)
                if (!projectDirectory.exists()) {
                    continue
                }

                // Built from the raw, unreplaced string, so this path keeps its placeholder form
                // while fileCanonicalPath holds the resolved location.
                val absolutePathNormalized = FileUtils.normalizeAppPath(baseDir + relativePath)
                val fileCanonicalPath = projectDirectory.canonicalPath

                // An entry can name a file. In that case the settings folder is looked for beside
                // it, in its parent directory.
                val projectRoot = if (projectDirectory.isDirectory) {
                    projectDirectory
                } else {
                    projectDirectory.parentFile
                }

                val dotIdea = FileUtils.resolveChild(projectRoot, decodedStrings[46])

                // Skips a non-empty directory that has no settings folder. Files and empty
                // directories go on to the timestamp check.
                if (!projectDirectory.isFile && !dotIdea.exists() && FileUtils.isNonEmptyDirectory(projectDirectory)) {
                    Logger.info(relativePath + decodedStrings[1] + fileCanonicalPath + ' ' + dotIdea.absolutePath)
                    continue
                }

                val lastModified = resolveLastModified(dotIdea, metaInfo, projectDirectory)
                if (lastModified == null) {
                    Logger.info(decodedStrings[29] + relativePath)
                    continue
                }

                val displayNameFile = FileUtils.resolveChild(dotIdea, decodedStrings[28])
                // The name comes from a text file in the settings folder when one exists, trimmed
                // of surrounding whitespace. Otherwise a directory uses its own name.
                val name = if (displayNameFile.exists()) {
                    displayNameFile.readText()
                        .trim()
                } else if (projectDirectory.isDirectory) {
                    projectDirectory.name
                } else {
                    vF.g(projectDirectory)
                }

                val encodedLightEditFile = readProjectFile(dotIdea)
                val encodedFile = readProjectFile(dotIdea, false)

                val item = ExpiringItem(
                    name,
                    fileCanonicalPath,
                    absolutePathNormalized,
                    lastModified,
                    encodedLightEditFile,
                    encodedFile
                )
                projectItems.add(item)
            } catch (e: Throwable) {
                Logger.c(e, decodedStrings[3] + baseDir + ' ' + relativePath)
            }
        }

        // With includeSingleProject false, one found item gives an empty list, while two or more
        // are all returned.
        return if (projectItems.size <= 1 && !config.includeSingleProject) {
            emptyList()
        } else {
            projectItems
        }
    }

    companion object {
        /**
         * Filled once, when the companion is initialized, and then shared by every instance.
         */
        private val decodedStrings: Array<String> = decode()

        // The string table is stored as two blocks of length-prefixed chunks, each block with its own key
        private fun decode(): Array<String> {
            // For each block, the first chunk's length comes from firstLengths. After each chunk,
            // the code of the next character gives the following chunk's length. Each chunk is
            // decoded with its block's key and stored in the next slot, in order.
            val result = arrayOfNulls<String>(53)
            var count = 0
            val blocks = arrayOf("", "")
            val firstLengths = intArrayOf(21, 25)
            val keys = intArrayOf(83, 29)
            for (block in blocks.indices) {
                val data = blocks[block]
                var chunkLength = firstLengths[block]
                var offset = 0
                while (true) {
                    result[count++] = decodeChunk(keys[block], toChars(data.substring(offset, offset + chunkLength)))
                    offset += chunkLength
                    if (offset >= data.length) {
                        break
                    }
                    chunkLength = data[offset].code
                    offset++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        /**
         * Only a single-character chunk gets an extra XOR with 0x28 before decodeChunk runs.
         * Longer chunks are returned unchanged.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask chosen by position modulo 7,
         * so positions 1 and 8 share a mask. The result is interned, so equal decoded strings
         * share one instance.
         */
        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 90
                    1 -> 46
                    2 -> 28
                    3 -> 5
                    4 -> 115
                    5 -> 1
                    else -> 40
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
