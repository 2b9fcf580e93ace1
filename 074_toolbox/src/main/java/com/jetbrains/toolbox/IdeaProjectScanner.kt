/*
 * Finds an IDE's recent-projects XML files and turns each project they list that still exists on
 * disk into a FileListener with a name, canonical path, path key, modification time and two base64
 * logos. listProjectPaths builds candidate XML paths, and scanProjects takes one path and parses
 * it through parseXml. scanProjects collects project keys from two kinds of component elements
 * into one ordered map, then checks each key against the file system and reads the project's
 * metadata folder through the helper readers. All lookup strings come from the STRINGS table,
 * which is decoded once when the companion object initialises.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ScanConfig
import java.io.File
import java.time.Instant
import java.util.Base64
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * Discovers recently opened projects from an IDE's XML configuration files.
 */
class IdeaProjectScanner private constructor() {

    /**
     * Parses the file with the builder from EntrySyncIndex's factory. A null factory yields null
     * through the safe calls, and any exception from building or parsing is logged and also
     * becomes null, so callers only need a null check.
     */
    private fun parseXml(file: File): Document? {
        val mask = BuildFlags.getMask()
        Logger.info(STRINGS[15] + file)
        return try {
            var document: Document? = EntrySyncIndex.getXmlFactory()?.newDocumentBuilder()?.parse(file)
            if (mask == 0) {
                document = null
            }
            document
        } catch (e: Throwable) {
            Logger.b(e, STRINGS[22] + file)
            null
        }
    }

    /**
     * Appends two fixed segments and the config's recent-projects file name under userLocationPath
     * and returns the absolute result. A null or empty location gives an empty string rather than
     * a relative path.
     */
    private fun resolveUserPath(config: ScanConfig, userLocationPath: String?): String {
        if (userLocationPath != null && userLocationPath.isNotEmpty()) {
            var file = File(userLocationPath)
            file = FileCopier.resolveChild(file, STRINGS[25])
            file = FileCopier.resolveChild(file, STRINGS[42])
            file = FileCopier.resolveChild(file, config.recentProjectsFileName())
            return file.absolutePath
        }
        return ""
    }

    /**
     * Returns candidate recent-projects file paths for the config's directory pattern, and returns
     * nothing when the pattern is empty.
     */
    private fun listProjectPaths(config: ScanConfig): MutableList<String> {
        val pattern = config.directoryPattern()
        val flag = BuildFlags.getFlag()
        val result: MutableList<String> = ArrayList()
        if (pattern.isNotEmpty()) {
            val patternFilter = PatternDirFilter(pattern)
            val prefixFilter = PrefixDirFilter(pattern)
            // On macOS, subdirectories of the update directory that match the pattern are mapped
            // to paths without checking that they exist. When flag is zero the method returns
            // right after this, so the home-directory scan below runs only on other systems or
            // when flag is nonzero.
            if (AppEnvironment.Companion.isMac()) {
                val updateDir = AppHolder.Companion.getUpdateDir()
                val macDirs = updateDir.listFiles(patternFilter)
                val macPaths: Collection<String> = if (macDirs != null) {
                    val mapped = ArrayList<String>(macDirs.size)
                    for (dir in macDirs) {
                        var target = FileCopier.resolveChild(updateDir, dir.name)
                        target = FileCopier.resolveChild(target, STRINGS[36])
                        target = FileCopier.resolveChild(target, config.recentProjectsFileName())
                        mapped.add(target.absolutePath)
                        // A nonzero flag keeps only the first mapped directory.
                        if (flag != 0) {
                            break
                        }
                    }
                    mapped
                } else {
                    emptyList()
                }
                result.addAll(macPaths)
                if (flag == 0) {
                    return result
                }
            }

            // Home subdirectories are picked by prefix and get one more path segment than the
            // macOS branch. Only candidates whose file actually exists are returned.
            val homeDirs = AppHolder.Companion.getUserHome().listFiles(prefixFilter)
            val homePaths: Collection<String> = if (homeDirs != null) {
                val mapped = ArrayList<String>(homeDirs.size)
                for (dir in homeDirs) {
                    var target = FileCopier.resolveChild(AppHolder.Companion.getUserHome(), dir.name)
                    target = FileCopier.resolveChild(target, STRINGS[26])
                    target = FileCopier.resolveChild(target, STRINGS[36])
                    target = FileCopier.resolveChild(target, config.recentProjectsFileName())
                    mapped.add(target.absolutePath)
                    if (flag != 0) {
                        break
                    }
                }
                val existing = ArrayList<String>()
                for (candidate in mapped) {
                    if (!File(candidate).exists()) {
                        continue
                    }
                    existing.add(candidate)
                    if (flag != 0) {
                        break
                    }
                }
                existing
            } else {
                emptyList()
            }
            result.addAll(homePaths)
        }

        return result
    }

    /**
     * Reads the whole file, base64-encodes it and adds the STRINGS[31] prefix, and returns null
     * when the file is absent. For example, a 3-byte file yields exactly 4 base64 characters after
     * the prefix.
     */
    private fun readBase64Resource(dotIdea: File, name: String): String? {
        val file = FileCopier.resolveChild(dotIdea, name)
        if (file.exists()) {
            val bytes = Base64.getEncoder().encode(file.readBytes())
            return STRINGS[31] + String(bytes, Charsets.UTF_8)
        }
        return null
    }

    /**
     * Chooses between two resource names by the light flag. A missing file becomes an empty
     * string, so FileListener always receives a non-null logo.
     */
    private fun readThemedLogo(dotIdea: File, light: Boolean = true): String {
        return if (light) {
            readBase64Resource(dotIdea, STRINGS[38]) ?: ""
        } else {
            readBase64Resource(dotIdea, STRINGS[51]) ?: ""
        }
    }

    /**
     * Looks for the time in order: first an element in metaInfo whose matching attribute parses as
     * epoch milliseconds, then the marker file's mtime, then the project file's own mtime if it is
     * a regular file. A directory without a marker yields null. For example, a value of 1500 gives
     * an Instant 1.5 seconds after the epoch.
     */
    private fun readModifiedTime(dotIdea: File, metaInfo: NodeList?, file: File): Instant? {
        val mask = BuildFlags.getMask()
        if (metaInfo != null) {
            val length = metaInfo.length
            // The range includes length, but NodeList.item returns null past the end, so the last
            // pass fails the Element check and does nothing.
            for (index in 0..length) {
                val node = metaInfo.item(index)
                if (node is Element && node.getAttribute(STRINGS[6]) == STRINGS[24]) {
                    val value = node.getAttribute(STRINGS[11])
                    val millis = value.toLongOrNull()
                    if (millis != null) {
                        return Instant.ofEpochMilli(millis)
                    }
                    // An unparsable value is logged and the search moves on to the next element.
                    Logger.c(STRINGS[30] + node.getAttribute(STRINGS[11]))
                }
                if (mask == 0) {
                    break
                }
            }
        }

        val marker = FileCopier.resolveChild(dotIdea, STRINGS[35])
        if (!marker.exists()) {
            return if (file.isFile) Instant.ofEpochMilli(file.lastModified()) else null
        }
        return Instant.ofEpochMilli(marker.lastModified())
    }

    /**
     * Reads one recent-projects XML file into FileListener entries in two passes: first it
     * collects the keys, then it resolves each key against the disk.
     */
    fun scanProjects(config: ScanConfig, path: File, baseDir: String = ""): List<FileListener> {
        val mask = BuildFlags.getMask()
        val document = parseXml(path) ?: return emptyList()
        // LinkedHashMap keeps the XML order and drops duplicate keys. A value holds that project's
        // meta nodes, or null when none were found.
        val recentLookup: MutableMap<String, NodeList?> = LinkedHashMap()
        val components = document.getElementsByTagName(STRINGS[1])
        val componentCount = components.length

        for (componentIndex in 0..componentCount) {
            val node = components.item(componentIndex)
            if (node is Element || mask == 0) {
                val component = node as Element
                val nameAttr = component.getAttribute(STRINGS[12])
                // For this component kind, each option gives a key and its meta nodes through a
                // fixed chain of nested elements. A missing element makes an as-Element cast throw
                // out of scanProjects, because this part has no try.
                if (nameAttr == STRINGS[34]) {
                    val entries = component.getElementsByTagName(STRINGS[43])
                    val entryCount = entries.length
                    for (entryIndex in 0..entryCount) {
                        val entry = entries.item(entryIndex)
                        if (entry is Element) {
                            val options = entry.getElementsByTagName(STRINGS[29])
                            val optionCount = options.length
                            for (optionIndex in 0..optionCount) {
                                val option = options.item(optionIndex)
                                if (option is Element) {
                                    val valueElement = option.getElementsByTagName(STRINGS[32]).item(0) as Element
                                    val innerElement = valueElement.getElementsByTagName(STRINGS[0]).item(0) as Element
                                    val projectMeta = innerElement.getElementsByTagName(STRINGS[4])
                                    val key = option.getAttribute(STRINGS[33])
                                    // A repeated key replaces the stored meta but keeps the key's
                                    // first position.
                                    recentLookup[key] = projectMeta
                                }
                                if (mask == 0) {
                                    break
                                }
                            }
                        }
                        if (mask == 0) {
                            break
                        }
                    }
                }

                // This component kind adds keys only. putIfAbsent never replaces meta that the
                // first kind already stored, and any error here is logged so the rest of the scan
                // still runs.
                if (nameAttr == STRINGS[5]) {
                    try {
                        val holder = component.getElementsByTagName(STRINGS[49]).item(0) as Element
                        val children = holder.childNodes
                        val childCount = children.length
                        for (childIndex in 0..childCount) {
                            val child = children.item(childIndex)
                            if (child is Element) {
                                recentLookup.putIfAbsent(child.getAttribute(STRINGS[11]), null)
                            }
                        }
                    } catch (e: Throwable) {
                        Logger.b(e)
                    }
                }
            }
            if (mask == 0) {
                break
            }
        }

        val result: MutableList<FileListener> = ArrayList()
        for ((key, metaInfo) in recentLookup) {
            try {
                // Two placeholders are expanded: STRINGS[18] becomes the user home and STRINGS[16]
                // becomes the XML file's grandparent. For an XML file at /a/b/c/x.xml that
                // grandparent is /a/b.
                val withHome = (baseDir + key).replace(STRINGS[18], AppHolder.Companion.getUserHome().absolutePath)
                val resolvedPath = withHome.replace(STRINGS[16], path.parentFile.parentFile.absolutePath)
                val file = File(resolvedPath)
                if (file.exists()) {
                    // The key is built from the unexpanded string, so it keeps its placeholders.
                    val pathKey = FileCopier.toPath(baseDir + key)
                    val canonicalPath = file.canonicalPath
                    val folder = if (file.isDirectory) file else file.parentFile
                    val dotIdea = FileCopier.resolveChild(folder, STRINGS[14])
                    // A non-empty directory without a dotIdea folder is logged and skipped.
                    if (!file.isFile && !dotIdea.exists() && FileCopier.isNonEmptyDirectory(file)) {
                        Logger.info(key + STRINGS[2] + canonicalPath + ' ' + dotIdea.absolutePath)
                        if (mask != 0) {
                            continue
                        }
                    }

                    // Entries with no time found are skipped.
                    val modified = readModifiedTime(dotIdea, metaInfo, file)
                    if (modified == null) {
                        Logger.info(STRINGS[46] + key)
                        if (mask != 0) {
                            continue
                        }
                    }

                    val nameFile = FileCopier.resolveChild(dotIdea, STRINGS[37])
                    // The name file's trimmed text wins. Otherwise a directory keeps its name and
                    // a file drops its extension, so demo.ipr becomes demo.
                    val projectName = if (nameFile.exists()) {
                        nameFile.readText().trim()
                    } else {
                        if (file.isDirectory) file.name else file.nameWithoutExtension
                    }

                    val lightLogo = readThemedLogo(dotIdea)
                    val darkLogo = readThemedLogo(dotIdea, false)
                    result.add(FileListener(projectName, canonicalPath, pathKey, modified, lightLogo, darkLogo))
                }
            } catch (e: Throwable) {
                Logger.c(e, STRINGS[52] + baseDir + ' ' + key)
            }

            if (mask == 0) {
                break
            }
        }

        // Zero or one project gives an empty list unless the config asks to keep a single project.
        if (result.size <= 1 && !config.keepSingleProject()) {
            return emptyList()
        }
        return result
    }

    companion object {
        // String table decoded at class initialisation
        private val STRINGS: Array<String> = decodeTable()

        /**
         * Fills the 53 slots from two sources in turn. Each entry is a run of chunk characters,
         * and the character right after the run gives the next run's length. When the first source
         * runs out, decoding switches to the second source with key 47 and a starting length of
         * 13. The table is cast unchecked to non-null strings.
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(53)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 21
            var index = -1
            var key = 120
            var secondPart = false

            while (true) {
                index++
                table[count++] = decodeString(key, toCharBuffer(source.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = source[index].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                source = ""
                length = source.length
                chunk = 13
                index = -1
                key = 47
            }

            return table as Array<String>
        }

        /**
         * A single-character chunk gets an extra XOR with 0x69 before the main decoding step.
         */
        private fun toCharBuffer(string: String): CharArray {
            val chars = string.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        /**
         * XORs each character with key xor a value that cycles every 7 positions, and interns the
         * result. For example, position 8 uses 8 % 7 = 1, which selects 76, so with key 120 the
         * mask is 120 xor 76 = 52.
         */
        private fun decodeString(key: Int, strBuffer: CharArray): String {
            for (position in strBuffer.indices) {
                val xorKey = when (position % 7) {
                    0 -> 29
                    1 -> 76
                    2 -> 118
                    3 -> 95
                    4 -> 94
                    5 -> 64
                    else -> 105
                }
                strBuffer[position] = (strBuffer[position].code xor (key xor xorKey)).toChar()
            }
            return String(strBuffer).intern()
        }
    }
}
