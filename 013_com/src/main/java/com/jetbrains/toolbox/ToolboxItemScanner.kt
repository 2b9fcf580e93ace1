/*
 * Reads an XML file that lists recent projects and turns each listed project that still exists on
 * disk into a ProjectState. loadItems drives the flow. parseXml loads the document, and a pass
 * over its component elements builds a map from each project path to an optional list of timestamp
 * nodes. Each map entry then has its placeholders substituted and is checked on disk.
 * findTimestamp dates it, and readSetting adds an encoded setting. resolvePath and
 * collectFilePaths build version-specific directory paths under platform-dependent roots, and
 * every literal comes from the companion's string table.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.Base64
import kotlin.Zb.Zcf
import org.tinylog.Za.ZVk
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * The constructor is private, so no code outside this class can create an instance.
 */
internal class ToolboxItemScanner private constructor() {
    /**
     * Returns the parsed document, or null when the shared factory is absent or parsing throws.
     * The return inside runCatching leaves the whole function, so the final null is reached only
     * after a caught exception. That exception goes to ZVk.Zd.Zb rather than being rethrown.
     */
    private fun parseXml(file: File): Document? {
        ZVk.Zd.Zd(strings[55] + file)
        runCatching {
            val dbf = LocalItemRepository.documentBuilderFactory
            val builder = dbf?.newDocumentBuilder()
            return builder?.parse(file)
        }.getOrElse { e ->
            ZVk.Zd.Zb(e, strings[26] + file)
        }
        return null
    }

    /**
     * Appends two fixed segments and the service version to rawPath and returns the absolute
     * result. A null or empty rawPath returns an empty string.
     */
    private fun resolvePath(service: PluginDescriptor, rawPath: String?): String {
        if (rawPath.isNullOrEmpty()) return ""
        return FileUtils.resolve(
            FileUtils.resolve(
                FileUtils.resolve(File(rawPath), strings[32]),
                strings[17],
            ),
            service.version,
        ).absolutePath
    }

    /**
     * Gathers version directories for the service from up to three locations, and an empty service
     * name yields an empty list. On macOS, BIN_DIR matches are added without an existence check.
     * User-home and root-directory candidates are added only if the resolved path exists.
     */
    private fun collectFilePaths(service: PluginDescriptor): List<String> {
        val pluginId = service.name

        val paths = mutableListOf<String>()
        if (pluginId.isNotEmpty()) {
            // BIN_DIR and rootDir entries are filtered with pathFilter, user-home entries with
            // fileFilter, and both are built from the service name.
            val pathFilter = DirectoryPatternFilter(pluginId)
            val fileFilter = PatternFileFilter(pluginId)
            if (PlatformInfo.PlatformChecks.isMac()) {
                val binDir = SystemPaths.BIN_DIR
                binDir.listFiles(pathFilter)?.forEach { file ->
                    paths.add(
                        FileUtils.resolve(
                            FileUtils.resolve(
                                FileUtils.resolve(binDir, file.name),
                                strings[17],
                            ),
                            service.version,
                        ).absolutePath
                    )
                }
            } else {
                SystemPaths.USER_HOME.listFiles(fileFilter)?.forEach { file ->
                    val userDirPath = FileUtils.resolve(
                        FileUtils.resolve(
                            FileUtils.resolve(SystemPaths.USER_HOME, file.name),
                            strings[32],
                        ),
                        strings[17],
                    ).let {
                        FileUtils.resolve(it, service.version)
                    }.absolutePath
                    if (File(userDirPath).exists()) {
                        paths.add(userDirPath)
                    }
                }
            }
            // Any platform other than these three throws IllegalStateException from error, so
            // paths already collected are discarded with the exception.
            val rootDir = when {
                PlatformInfo.PlatformChecks.isWindows() -> FileUtils.resolve(File(SystemPaths.DATA_DIR_PATH), strings[41])
                PlatformInfo.PlatformChecks.isMac() -> FileUtils.resolve(SystemPaths.TEMP_DIR, strings[56])
                PlatformInfo.PlatformChecks.isLinux() -> FileUtils.resolve(SystemPaths.BIN_DIR, strings[56])
                else -> error(strings[46])
            }
            rootDir.listFiles(pathFilter)?.forEach { file ->
                val path = FileUtils.resolve(
                    FileUtils.resolve(
                        FileUtils.resolve(rootDir, file.name),
                        strings[17],
                    ),
                    service.version,
                ).absolutePath
                if (File(path).exists()) {
                    paths.add(path)
                }
            }
        }
        return paths
    }

    /**
     * Reads the whole file into memory, Base64-encodes it and prefixes a fixed marker. For
     * example, a 3-byte file becomes 4 Base64 characters. A missing file returns null so that
     * readSetting can fall back.
     */
    private fun readEncodedFile(metaDir: File, filename: String, tag: String): String? {
        val file = FileUtils.resolve(metaDir, filename)
        if (file.exists()) {
            val base64 = Base64.getEncoder().encode(file.readBytes())
            val result = strings[29] + base64.toString(Charsets.UTF_8)
            ZVk.Zd.Zd(tag + strings[50] + file.absolutePath)
            return result
        }
        return null
    }

    /**
     * Tries the first candidate file, then the second, and returns an empty string when neither
     * exists. ProjectState therefore always receives a non-null setting.
     */
    private fun readSetting(metaDir: File): String {
        return readEncodedFile(metaDir, strings[20], strings[42])
            ?: readEncodedFile(metaDir, strings[0], strings[35])
            ?: ""
    }

    /**
     * Prefers a property node with the matching name attribute whose value parses as epoch
     * milliseconds; for example, "1500" gives an Instant 1.5 seconds after the epoch. A matching
     * node with a non-numeric value is reported and scanning continues.
     */
    private fun findTimestamp(metaDir: File, timeStampProperties: NodeList?, sourceFile: File): Instant? {
        if (timeStampProperties != null && timeStampProperties.length >= 0) {
            var i = 0
            while (true) {
                val node = timeStampProperties.item(i)
                if (node is Element && node.getAttribute(strings[13]) == strings[38]) {
                    val value = node.getAttribute(strings[5])
                    val longOrNull = value.toLongOrNull()
                    if (longOrNull != null) {
                        return Instant.ofEpochMilli(longOrNull)
                    }
                    ZVk.Zd.Zc(strings[39] + node.getAttribute(strings[5]))
                }
                if (i == timeStampProperties.length) break
                i++
            }
        }
        // The fallback order is the modification time of a fixed file in metaDir, then the source
        // file's own time if it is a regular file. Otherwise the result is null, which makes
        // loadItems skip the project.
        val lastCommittedTime = FileUtils.resolve(metaDir, strings[27])
        if (!lastCommittedTime.exists()) {
            return if (sourceFile.isFile) Instant.ofEpochMilli(sourceFile.lastModified())
            else null
        }
        return Instant.ofEpochMilli(lastCommittedTime.lastModified())
    }

    /**
     * Returns an empty list when localDir cannot be parsed. Otherwise each stored path is prefixed
     * with parentId.
     */
    fun loadItems(service: PluginDescriptor, localDir: File, parentId: String = ""): List<ProjectState> {
        val xmlDocument = parseXml(localDir) ?: return emptyList()
        // A value is the timestamp node list from the first component kind, or null for paths seen
        // only in the second kind. mutableMapOf keeps insertion order, so results follow document
        // order.
        val projectsToTimestamps = mutableMapOf<String, NodeList?>()

        val components = xmlDocument.getElementsByTagName(strings[33])
        for (i in 0 until components.length) {
            val component = components.item(i)
            if (component !is Element) continue
            val componentName = component.getAttribute(strings[53])

            if (componentName == strings[58]) {
                val appStates = component.getElementsByTagName(strings[30])
                for (j in 0 until appStates.length) {
                    val appState = appStates.item(j)
                    if (appState is Element) {
                        val additionalInfos = appState.getElementsByTagName(strings[49])
                        for (k in 0 until additionalInfos.length) {
                            val info = additionalInfos.item(k)
                            if (info is Element) {
                                // The casts assume the nested elements exist. A missing one throws
                                // a ClassCastException that this block does not catch, so it
                                // leaves loadItems.
                                val timeStampProperties = (info.getElementsByTagName(strings[43]).item(0) as Element)
                                    .getElementsByTagName(strings[16])
                                    .item(0) as Element
                                val projectName = info.getAttribute(strings[44])
                                // A plain assignment, so a later info with the same name replaces
                                // an earlier one. It also replaces a null left by the second
                                // component kind, whatever the order of components.
                                projectsToTimestamps[projectName] = timeStampProperties.getElementsByTagName(strings[57])
                            }
                        }
                    }
                }
            }

            if (componentName == strings[45]) {
                // putIfAbsent only fills gaps, and any error is passed to ZVk.Zd.Za so later
                // components are still read.
                runCatching {
                    val recentPathCollector = component.getElementsByTagName(strings[47]).item(0) as Element
                    val recentPaths = recentPathCollector.childNodes
                    for (n in 0 until recentPaths.length) {
                        val recentPath = recentPaths.item(n)
                        if (recentPath is Element) {
                            projectsToTimestamps.putIfAbsent(recentPath.getAttribute(strings[5]), null)
                        }
                    }
                }.getOrElse { e ->
                    ZVk.Zd.Za(e)
                }
            }
        }

        val infos = mutableListOf<ProjectState>()
        for ((projectPath, timeStampProperties) in projectsToTimestamps) {
            try {
                // One placeholder becomes the user home and the other the grandparent of localDir.
                // For example, localDir /a/b/c/f gives /a/b.
                val projectDir = File(
                    (parentId + projectPath)
                        .replace(strings[7], SystemPaths.USER_HOME.absolutePath)
                        .replace(strings[11], localDir.parentFile.parentFile.absolutePath)
                )
                if (!projectDir.exists()) continue

                // The stored path keeps its placeholders, only normalized, while
                // normalizedProjectDir is the canonical path on disk.
                val projectPathString = FileUtils.normalize(parentId + projectPath)
                val normalizedProjectDir = projectDir.canonicalPath
                // For a project that is a single file, metadata is looked up in the file's parent
                // directory.
                val metaDir = (if (projectDir.isDirectory) projectDir else projectDir.parentFile).let {
                    FileUtils.resolve(it, strings[51])
                }

                // Skips symbolic links that are not files and have no metadata directory.
                if (!projectDir.isFile && !metaDir.exists() && FileUtils.isSymbolicLink(projectDir)) {
                    ZVk.Zd.Zd(projectPath + strings[28] + normalizedProjectDir + ' ' + metaDir.absolutePath)
                    continue
                }

                val lastCommitted = findTimestamp(metaDir, timeStampProperties, projectDir)
                if (lastCommitted == null) {
                    ZVk.Zd.Zd(strings[22] + projectPath)
                    continue
                }

                val displayNameFile = FileUtils.resolve(metaDir, strings[48])
                val displayName = if (displayNameFile.exists()) {
                    displayNameFile.readText().trim()
                } else {
                    // Without a name file, directories use their own name and files go through
                    // Zcf.Zb.
                    if (projectDir.isDirectory) projectDir.name else Zcf.Zb(projectDir)
                }
                val info = readSetting(metaDir)
                infos.add(
                    ProjectState(
                        displayName,
                        normalizedProjectDir,
                        projectPathString,
                        info,
                        lastCommitted
                    )
                )
            } catch (e: Throwable) {
                // Any Throwable for one entry, including a null parentFile, is passed on with
                // parentId and the path, and the loop continues.
                ZVk.Zd.Za(e, strings[34] + parentId + ' ' + projectPath)
            }
        }
        // A single item from a disabled service yields an empty list. Two or more items, or an
        // enabled service, return everything found.
        return if (infos.size > 1 || service.isEnabled) infos else emptyList()
    }

    /**
     * strings is filled during class initialization, before any instance method can read it.
     */
    companion object {
        // Encoded string table, decoded once when the class loads.
        private val strings: Array<String> = decodeStrings()

        /**
         * Fills the 59-slot table from two blobs in sequence, each with its own key and
         * first-chunk length. Each chunk is unmasked and then decoded into the next slot. When a
         * blob runs out, the second blob's parameters are loaded once, and lastBlob ends the loop
         * after that blob.
         */
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(59)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 13
            var offset = -1
            var key = 124
            var lastBlob = false
            while (true) {
                offset++
                table[count++] = decode(key, unmask(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < blobLength) {
                    // Each following chunk is preceded by its length.
                    chunkLength = blob[offset].code
                    continue
                }
                if (lastBlob) break
                blob = ""
                blobLength = blob.length
                chunkLength = 6
                offset = -1
                key = 85
                lastBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only a one-character chunk changes: its char is XORed with 0x5f, so 0x61 becomes 0x3e.
         * Longer chunks pass through as they are.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        /**
         * Decodes in place, XORing each char with key XOR a mask that repeats every 7 positions.
         * For example, key 124 at position 0 uses 124 xor 9 = 117. Interning makes equal entries
         * share one pooled String.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val mask = when (j % 7) {
                    0 -> 9
                    1 -> 76
                    2 -> 113
                    3 -> 93
                    4 -> 77
                    5 -> 22
                    else -> 95
                }
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
