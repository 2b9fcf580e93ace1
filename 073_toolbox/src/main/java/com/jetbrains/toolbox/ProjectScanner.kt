/*
 * Finds an app's recent-projects XML files, parses them and turns their project entries into
 * AppEntry records. loadProjects first fills a map from project key to an optional list of
 * timestamp nodes: one component type supplies keys with timestamps, and a second adds keys
 * without them and never overwrites. Each key is then turned into a real path and checked on disk,
 * and given a time, a display name and two optional Base64-encoded files. collectPaths and
 * resolveUserPath only build candidate file paths and are reached through the companion's
 * forwarding functions. Every lookup name is an index into a table decoded once when the companion
 * initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.RecentProjectsConfig

import java.io.File
import java.time.Instant
import java.util.Base64

import org.tinylog.b.VX
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * The private constructor means instances come only from inside the class; the companion helpers
 * take an instance as their first argument.
 */
class ProjectScanner private constructor() {
    /**
     * Returns null instead of throwing on any parse failure, so loadProjects can treat a broken
     * file as having no projects. The result is also null when the shared factory is null.
     */
    private fun parseXml(file: File): Document? {
        VX.j.b(strings[50] + file)
        return try {
            ItemsProvider.documentBuilderFactory?.newDocumentBuilder()?.parse(file)
        } catch (t: Throwable) {
            VX.j.b(t, strings[24] + file)
            null
        }
    }

    /**
     * Builds a path three levels under the user location, ending in the config's file name; a null
     * or empty location gives "" rather than a path.
     */
    private fun resolveUserPath(config: RecentProjectsConfig, userLocationPath: String?): String {
        return userLocationPath?.takeIf { it.isNotEmpty() }?.let { location ->
            File(location)
                .resolveChild(strings[46])
                .resolveChild(strings[14])
                .resolveChild(config.recentProjectsFilename)
                .absolutePath
        } ?: ""
    }

    /**
     * An empty title gives an empty list without touching the disk; the title is used to build the
     * directory filters.
     */
    private fun collectPaths(config: RecentProjectsConfig): List<String> {
        val title = config.title
        val paths = mutableListOf<String>()
        if (title.isNotEmpty()) {
            val patterns = DirectoryPatternFilter(title)
            val legacyPatterns = PrefixedDirectoryFilter(title)
            // On Mac, matching folders under the bin directory are mapped to paths with no
            // existence check; other systems scan the home directory with the prefix filter and
            // keep only paths that exist.
            if (OperatingSystem.isMac) {
                val toolbox = AppPaths.instance.binDir
                paths += toolbox.listFiles(patterns)
                    ?.map { dir -> toolbox.resolveChild(dir.name).resolveChild(strings[19]).resolveChild(config.recentProjectsFilename).absolutePath }
                    ?: emptyList()
            } else {
                paths += AppPaths.instance.homeDir.listFiles(legacyPatterns)
                    ?.map { dir ->
                        AppPaths.instance.homeDir
                            .resolveChild(dir.name)
                            .resolveChild(strings[23])
                            .resolveChild(strings[19])
                            .resolveChild(config.recentProjectsFilename)
                            .absolutePath
                    }
                    ?.filter { File(it).exists() }
                    ?: emptyList()
            }
        }
        return paths
    }

    private fun readEncodedFile(dotIdea: File, name: String): String? {
        val file = dotIdea.resolveChild(name)
        return if (file.exists())
            // The prefix from the string table is joined to the Base64 text, which is read back as
            // UTF-8.
            strings[6] + String(Base64.getEncoder().encode(file.readBytes()), Charsets.UTF_8)
        else null
    }

    /**
     * light selects which of two fixed file names is read; a missing file yields "" so AppEntry
     * always gets a string.
     */
    private fun readIdeaFile(dotIdea: File, light: Boolean = true): String {
        return if (light) {
            readEncodedFile(dotIdea, strings[27]) ?: ""
        } else {
            readEncodedFile(dotIdea, strings[2]) ?: ""
        }
    }

    /**
     * Takes the first matching meta entry with a numeric value as epoch milliseconds. A matching
     * entry with a non-numeric value is logged and skipped, and the scan goes on.
     */
    private fun resolveModifiedTime(dotIdea: File, metaInfo: NodeList?, file: File): Instant? {
        metaInfo?.run {
            for (index in 0..length) {
                val item = metaInfo.item(index)
                if (item is Element && item.getAttribute(strings[5]) == strings[10]) {
                    item.getAttribute(strings[45]).toLongOrNull()?.let {
                        return Instant.ofEpochMilli(it)
                    }
                    VX.j.d(strings[51] + item.getAttribute(strings[41]))
                }
            }
        }
        // The fallback order is the workspace file's mtime, then the project file's own mtime if
        // it is a regular file, else null; null makes loadProjects drop the entry.
        val workspaceFile = dotIdea.resolveChild(strings[15])
        return if (workspaceFile.exists()) Instant.ofEpochMilli(workspaceFile.lastModified())
        else if (file.isFile) Instant.ofEpochMilli(file.lastModified()) else null
    }

    /**
     * baseDir is put in front of every key, both for disk lookup and for the stored link.
     */
    fun loadProjects(config: RecentProjectsConfig, path: File, baseDir: String = ""): List<AppEntry> {
        val xml = parseXml(path) ?: return emptyList()
        val timeStampInfo = mutableMapOf<String, NodeList?>()
        xml.getElementsByTagName(strings[30]).run {
            for (index in 0..length) {
                val item = item(index)
                if (item is Element) {
                    val type = item.getAttribute(strings[35])
                    // Walks options, then entries, then two nested first-child elements to reach
                    // the timestamp node list. A missing step makes the cast fail and throw out of
                    // loadProjects, since this branch has no try.
                    if (type == strings[32]) {
                        item.getElementsByTagName(strings[11]).run {
                            for (i in 0..length) {
                                val option = item(i)
                                if (option is Element) {
                                    option.getElementsByTagName(strings[40]).run {
                                        for (j in 0..length) {
                                            val entry = item(j)
                                            if (entry is Element) {
                                                // A repeated key overwrites its earlier node list,
                                                // so the last entry in document order wins.
                                                timeStampInfo[entry.getAttribute(strings[18])] =
                                                    entry.getElementsByTagName(strings[41]).item(0)
                                                        .let { it as Element }
                                                        .getElementsByTagName(strings[33]).item(0)
                                                        .let { it as Element }
                                                        .getElementsByTagName(strings[4])
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Each failure here is caught and logged, so a malformed component of this
                    // type adds no keys but does not stop the scan.
                    if (type == strings[29]) {
                        try {
                            val componentNode =
                                item.getElementsByTagName(strings[42]).item(0)
                                        as Element
                            componentNode.childNodes.run {
                                for (i in 0..length) {
                                    val node = item(i)
                                    if (node is Element) {
                                        // putIfAbsent keeps any timestamp list already recorded
                                        // for the key; a new key gets null and later falls back to
                                        // file mtimes.
                                        timeStampInfo.putIfAbsent(node.getAttribute(strings[41]), null)
                                    }
                                }
                            }
                        } catch (t: Throwable) {
                            VX.j.b(t)
                        }
                    }
                }
            }
        }
        // Each key is mapped inside its own try, so one bad entry becomes null and is dropped. The
        // whole list is returned only when it has more than one item or showSingleProject is set,
        // so a single project with the flag off gives an empty list.
        return timeStampInfo.mapNotNull {
            try {
                // Two placeholders are replaced: one with the home directory, the other with the
                // grandparent of the parsed XML file.
                val path =
                    (baseDir + it.key)
                        .replace(strings[31], AppPaths.instance.homeDir.absolutePath)
                        .replace(strings[1], path.parentFile.parentFile.absolutePath)

                val file = File(path)
                if (file.exists()) {
                    val link = FileUtils.normalizeAppPath(baseDir + it.key)
                    val canonicalPath = file.canonicalPath
                    // For a file project the metadata folder is looked for beside the file; for a
                    // directory, inside it.
                    val dotIdea = if (file.isDirectory) file else file.parentFile
                    val dotIdeaDir = dotIdea.resolveChild(strings[43])
                    // A non-empty directory without the metadata folder is skipped with a log
                    // line; an empty directory or a plain file goes on.
                    if (!file.isFile && !dotIdeaDir.exists() && file.isNonEmptyDirectory()) {
                        VX.j.b("${it.key}${strings[25]}$canonicalPath ${dotIdeaDir.absolutePath}")
                        null
                    } else {
                        resolveModifiedTime(dotIdeaDir, it.value, file)?.let { timestamp ->
                            val nameFile = dotIdeaDir.resolveChild(strings[21])
                            // The name comes from the trimmed name file if there is one, else the
                            // folder name or the file name without its extension.
                            val name = if (nameFile.exists()) nameFile.readText().trim()
                            else if (file.isDirectory) file.name else file.nameWithoutExtension
                            AppEntry(
                                name,
                                canonicalPath,
                                link,
                                timestamp,
                                readIdeaFile(dotIdeaDir),
                                readIdeaFile(dotIdeaDir, false)
                            )
                        } ?: run {
                            VX.j.b(strings[22] + it.key)
                            null
                        }
                    }
                } else null
            } catch (t: Throwable) {
                VX.j.c(t, "${strings[49]}$baseDir ${it.key}")
                null
            }
        }.takeIf { it.size > 1 || config.showSingleProject } ?: emptyList()
    }

    companion object {
        /**
         * Forwards to the private collectPaths so callers outside the class can reach it with an
         * instance.
         */
        fun collectPathsFor(self: ProjectScanner, config: RecentProjectsConfig): List<String> {
            return self.collectPaths(config)
        }

        fun resolveUserPathFor(self: ProjectScanner, config: RecentProjectsConfig, userLocationPath: String?): String {
            return self.resolveUserPath(config, userLocationPath)
        }

        /**
         * Decoded once when the companion initializes and interned, so every index used above must
         * be below the table size of 53.
         */
        private val strings: Array<String> = unpackStrings()

        /**
         * Two sections are unpacked one after another; the count returned by the first is where
         * the second starts writing.
         */
        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(53)
            var count = 0
            count = unpackSection("", '8', 89, result, count)
            unpackSection("", '\'', 94, result, count)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        // Each section holds entries, every entry after the first prefixed by its length character
        private fun unpackSection(packed: String, firstLength: Char, key: Int, into: Array<String?>, start: Int): Int {
            // index starts at -1 so that the increment at the top of the loop lands on 0 for the
            // first entry, which has no length character before it.
            var count = start
            var index = -1
            var size = firstLength.code
            while (true) {
                index++
                into[count++] = decode(key, prepare(packed.substring(index, index + size)))
                index += size
                if (index >= packed.length) return count
                // After an entry, index points at the next length character, and the next loop
                // step moves past it; e.g. a first entry of size 3 puts a length character at
                // position 3 and the next entry starts at 4.
                size = packed[index].code
            }
        }

        /**
         * Only a chunk of length one gets the extra xor with 0x65 before decode.
         */
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        /**
         * The mask repeats every seven characters, so index 7 uses the same mask as index 0.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 102
                    1 -> 111
                    2 -> 36
                    3 -> 22
                    4 -> 70
                    5 -> 46
                    else -> 101
                }
                // Each character is xored with the section key combined with its position's mask.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
