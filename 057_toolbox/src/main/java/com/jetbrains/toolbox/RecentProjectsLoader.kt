/*
 * Reads an IDE's recent-projects XML file and turns each remembered path into a Project with a
 * display name, canonical and relative locations, a last-opened time and light and dark icon data
 * URIs. loadProjects parses the file, collects stored paths from two kinds of component into one
 * map keyed by path, then resolves each path on disk. The other private methods either feed that
 * pass or build candidate config paths from an ItemAttachment's version and channel. All UI-facing
 * text and XML names come from a shared string table that is decoded once when the file is first
 * used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ItemAttachment
import java.io.File
import java.time.Instant
import java.util.Base64
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

// String table kept encoded in the binary and decoded once on first use.
private val strings: Array<String> = decodeStrings()

/**
 * Fills a fixed 53-slot table through a single counter, so segments must be decoded in the order
 * that the indexes used elsewhere in the file expect.
 */
private fun decodeStrings(): Array<String> {
    val table = arrayOfNulls<String>(53)
    var count = 0

    // Each segment holds length-prefixed chunks; the first chunk's length is given.
    fun decodeSegment(source: String, key: Int, firstLength: Int) {
        // Reads a chunk of the current length, decodes it into the next slot, then takes the next
        // character's code as the following chunk's length, until the source runs out.
        var length = firstLength
        var index = 0
        while (true) {
            table[count++] = decodeString(key, decodeChars(source.substring(index, index + length)))
            index += length
            if (index >= source.length) break
            length = source[index].code
            index++
        }
    }

    decodeSegment("", 90, '8'.code)
    decodeSegment("", 75, 0x1f)
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

/**
 * Only a one-character input gets an extra XOR before the main pass; longer inputs are returned
 * unchanged.
 */
private fun decodeChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2f).toChar()
    }
    return chars
}

/**
 * XORs each character with the key combined with a mask that cycles through seven values by
 * position, so the same input character decodes differently at different offsets; the result is
 * interned.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 66
            1 -> 90
            2 -> 30
            3 -> 26
            4 -> 123
            5 -> 92
            else -> 47
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

class RecentProjectsLoader private constructor() {

    /**
     * Returns null instead of throwing when the factory is absent or parsing fails, and logs the
     * failure; loadProjects then returns an empty list.
     */
    private fun parseDocument(file: File): Document? {
        Logger.info("${strings[38]}$file")
        return runCatching {
            documentBuilderFactory
                ?.newDocumentBuilder()
                ?.parse(file)
        }.onFailure {
            Logger.b(it, "${strings[50]}$file")
        }.getOrNull()
    }

    /**
     * A null or empty user path yields an empty string rather than a path; otherwise two fixed
     * segments and the channel name are appended.
     */
    private fun resolveLocationPath(config: ItemAttachment, userLocationPath: String?): String {
        return when {
            userLocationPath.isNullOrEmpty() -> ""
            else -> File(userLocationPath).resolve(strings[15]).resolve(strings[39]).resolve(config.channel)
                .absolutePath
        }
    }

    /**
     * An empty version gives an empty list. Otherwise the Settings flag picks one of two layouts;
     * a null listFiles result becomes an empty list, and only the base-directory branch drops
     * paths that do not exist.
     */
    private fun listRecentPaths(config: ItemAttachment): List<String> {
        val version = config.version
        return mutableListOf<String>().apply {
            if (version.isNotEmpty()) {
                val patternRegex = PatternDirFilter(version)
                val productRegex = SuffixDirFilter(version)
                if (Settings.instance.isEnabled()) {
                    val updateDir = AppPaths.updateDir
                    addAll(
                        updateDir.listFiles(patternRegex)
                            ?.map {
                                updateDir.resolve(it.name)
                                    .resolve(strings[23])
                                    .resolve(config.channel)
                                    .absolutePath
                            }
                            ?: emptyList()
                    )
                } else {
                    addAll(
                        AppPaths.baseDir.listFiles(productRegex)
                            ?.map {
                                AppPaths.baseDir
                                    .resolve(it.name)
                                    .resolve(strings[5])
                                    .resolve(strings[23])
                                    .resolve(config.channel)
                                    .absolutePath
                            }
                            ?.filter { File(it).exists() }
                            ?: emptyList()
                    )
                }
            }
        }
    }

    /**
     * Reads the whole file into memory and prefixes its Base64 text with a fixed string; a missing
     * file gives null so readIcon can fall back.
     */
    private fun encodeFileAsDataUri(dotIdea: File, name: String): String? {
        val file = dotIdea.resolve(name)
        return if (file.exists()) {
            val base64Bytes = Base64.getEncoder().encode(file.readBytes())
            "${strings[31]}${String(base64Bytes)}"
        } else {
            null
        }
    }

    /**
     * Picks the light or the dark icon name; a missing icon becomes an empty string, never null.
     */
    private fun readIcon(dotIdea: File, light: Boolean = true): String =
        (if (light) encodeFileAsDataUri(dotIdea, strings[44])
        else encodeFileAsDataUri(dotIdea, strings[46]))
            ?: ""

    /**
     * Uses the timestamp attribute of the first matching meta-info element; an unparsable value is
     * logged and the search goes on. Failing that, it falls back to a marker file's modification
     * time, then to the project file's own time if it is a regular file, else null.
     */
    private fun resolveLastOpened(dotIdea: File, metaInfo: NodeList?, file: File): Instant? {
        if (metaInfo != null) {
            for (i in 0..metaInfo.length) {
                val metaInfoNode = metaInfo.item(i)
                if (metaInfoNode is Element && metaInfoNode.getAttribute(strings[4]) == strings[48]) {
                    metaInfoNode.getAttribute(strings[33]).toLongOrNull()?.let {
                        return Instant.ofEpochMilli(it)
                    } ?: Logger.c("${strings[24]}${metaInfoNode.getAttribute(strings[33])}")
                }
            }
        }

        val openDate = dotIdea.resolve(strings[14])
        return if (!openDate.exists()) if (file.isFile) Instant.ofEpochMilli(file.lastModified()) else null else Instant.ofEpochMilli(
            openDate.lastModified()
        )
    }

    fun loadProjects(config: ItemAttachment, path: File, baseDir: String = ""): List<Project> {
        val document = parseDocument(path) ?: return emptyList()
        // Keyed by the stored path string; the value is that entry's meta-info list, or null when
        // the path came from the second component kind.
        val entries = mutableMapOf<String, NodeList?>()

        val components = document.getElementsByTagName(strings[34])
        for (i in 0..components.length) {
            val node = components.item(i)
            if (node !is Element) continue
            val name = node.getAttribute(strings[18])

            if (name == strings[13]) {
                val options = node.getElementsByTagName(strings[20])
                for (j in 0..options.length) {
                    val recentPathNode = options.item(j)
                    if (recentPathNode !is Element) continue

                    val entryNodes = recentPathNode.getElementsByTagName(strings[10])
                    for (k in 0..entryNodes.length) {
                        val entry = entryNodes.item(k)
                        if (entry !is Element) continue

                        val path = entry.getElementsByTagName(strings[16]).item(0)
                            .let { node -> node as Element }

                        val metaInfo = path.getElementsByTagName(strings[32]).item(0)
                            .let { node -> node as Element }
                            .getElementsByTagName(strings[40])

                        entries[entry.getAttribute(strings[8])] = metaInfo
                    }
                }
            }

            // Because this kind uses putIfAbsent while the first assigns directly, a path found in
            // both keeps its meta info whichever component comes first. Failures are logged so one
            // bad component does not end the load.
            if (name == strings[43]) {
                runCatching {
                    val recentProjectNodes = (node.getElementsByTagName(strings[22]).item(0) as Element).childNodes
                    for (j in 0..recentProjectNodes.length) {
                        val recentProjectNode = recentProjectNodes.item(j)
                        if (recentProjectNode is Element) {
                            entries.putIfAbsent(recentProjectNode.getAttribute(strings[33]), null)
                        }
                    }
                }.onFailure { Logger.b(it) }
            }
        }

        // Each entry runs in its own runCatching, so one bad path is logged and dropped. A final
        // result of zero or one project becomes empty unless the config allows that, for example
        // one project found with isEmptyAllowed false gives an empty list.
        return entries.mapNotNull { (entry, metaInfo) ->
            runCatching Catch@{
                // Expand the home and project placeholders in the stored path
                val location = File(
                    "$baseDir$entry"
                        .replace(strings[41], AppPaths.baseDir.absolutePath)
                        .replace(strings[1], path.parentFile.parentFile.absolutePath)
                )
                // Paths that no longer exist on disk are skipped silently.
                if (!location.exists()) return@Catch null

                // The relative form is built from the raw stored string, while the canonical form
                // comes from the expanded location.
                val location2 = FileUtils.toRelativePath("$baseDir$entry")
                val canonicalLocation2 = location.canonicalPath

                // A directory project keeps its config folder inside itself; a file project looks
                // beside the file in its parent.
                val location3 = (if (location.isDirectory) location else location.parentFile).resolve(strings[30])
                // Only a non-empty directory lacking the config folder is dropped; a plain file or
                // an empty directory goes on.
                if (!location.isFile && !location3.exists() && location.isNonEmptyDirectory()) {
                    Logger.info("$entry${strings[36]}$canonicalLocation2 ${location3.absolutePath}")
                    return@Catch null
                }

                // With no timestamp from any source the entry is logged and left out.
                val openedAt = resolveLastOpened(location3, metaInfo, location) ?: run {
                    Logger.info("${strings[49]}$entry")
                    return@Catch null
                }

                val nameFile = location3.resolve(strings[42])
                // A name file's trimmed text wins; otherwise a directory keeps its name and a file
                // drops its extension, so build.xml becomes build.
                val projectName = if (nameFile.exists()) nameFile.readText().trim() else {
                    if (location.isDirectory) location.name
                    else location.nameWithoutExtension
                }

                val logoUri: String? = readIcon(location3)
                val darkLogoUri: String? = readIcon(location3, false)

                Project(
                    projectName,
                    canonicalLocation2,
                    location2,
                    openedAt,
                    logoUri,
                    darkLogoUri
                )
            }.onFailure { exception ->
                Logger.c(exception, "${strings[25]}$baseDir $entry")
            }.getOrNull()
        }.let { if (it.size <= 1 && !config.isEmptyAllowed()) emptyList() else it }
    }
}
