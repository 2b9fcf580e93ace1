/*
 * Scans an XML state file for app ids and turns each id that resolves to an existing location into
 * an Account. findApps parses the file through parseXml and fills an id-to-launch-list map from
 * two kinds of component elements. It then resolves each id to a path and reads a display name, an
 * icon data URI and a timestamp from files beside that path. findCandidatePaths and
 * resolveInstallPath build absolute path strings from ToolboxConfig. Every tag, attribute and file
 * name is read by index from the companion's string table, which is filled once when the class
 * initializes.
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
import kotlin.text.Charsets

class LocalAppScanner private constructor() {

    /**
     * An empty channel yields an empty list. When PlatformInfo.isMac is true, each matching child
     * of updatesDir gets one table segment plus config.relativePath appended. Otherwise each
     * matching child of baseDir gets two table segments plus relativePath, and only paths that
     * exist are kept. A null result from listFiles (missing or unreadable directory) adds nothing.
     */
    private fun findCandidatePaths(config: ToolboxConfig): List<String> {
        val channel = config.channel
        val paths = ArrayList<String>()
        if (channel.isNotEmpty()) {
            val macKeyword: FileFilter = DirectoryNameFilter(channel)
            val linuxKeyword: FileFilter = PrefixDirectoryFilter(channel)
            if (PlatformInfo.isMac) {
                val macUpdatesDir = AppPaths.updatesDir
                paths.addAll(macUpdatesDir.listFiles(macKeyword)?.map { d ->
                    FileCopier.resolveChild(
                        FileCopier.resolveChild(
                            FileCopier.resolveChild(macUpdatesDir, d.name),
                            strings[42]
                        ),
                        config.relativePath
                    ).absolutePath
                } ?: emptyList())
                // This branch returns before any existence check, so its paths may not exist on
                // disk.
                return paths
            }

            paths.addAll(AppPaths.baseDir.listFiles(linuxKeyword)
                ?.map { d ->
                    FileCopier.resolveChild(
                        FileCopier.resolveChild(
                            FileCopier.resolveChild(
                                FileCopier.resolveChild(AppPaths.baseDir, d.name),
                                strings[47]
                            ),
                            strings[42]
                        ),
                        config.relativePath
                    ).absolutePath
                }
                ?.filter { path ->
                    File(path).exists()
                } ?: emptyList())
        }
        return paths
    }

    /**
     * A null or empty installDir gives an empty string; otherwise the result is installDir, two
     * table segments and relativePath, made absolute.
     */
    private fun resolveInstallPath(config: ToolboxConfig, installDir: String?): String {
        if (installDir != null && installDir.isNotEmpty()) {
            return FileCopier.resolveChild(
                FileCopier.resolveChild(
                    FileCopier.resolveChild(File(installDir), strings[55]),
                    strings[8]
                ),
                config.relativePath
            ).absolutePath
        }
        return ""
    }

    /**
     * Returns null when the factory or builder is null or parsing throws, and findApps treats that
     * null as "no apps".
     */
    private fun parseXml(file: File): Document? {
        W7.i.b("${strings[43]}$file")
        return runCatching {
            val builderFactory = FileListStore.createDocumentBuilderFactory()
            val documentBuilder = builderFactory?.newDocumentBuilder()
            documentBuilder?.parse(file)
        }.onFailure { e ->
            W7.i.b(e, "${strings[54]}$file")
        }.getOrNull()
    }

    fun findApps(config: ToolboxConfig, stateXml: File, baseDir: String = ""): List<Account> {
        val document = parseXml(stateXml) ?: return emptyList()
        // A null value means no launch entries are known, which sends readLastModified to its
        // file-time fallback. mutableMapOf keeps insertion order, so the result follows document
        // order.
        val idToLaunch: MutableMap<String, NodeList?> = mutableMapOf()

        val toolboxComponentList = document.getElementsByTagName(strings[45])
        for (i in 0 until toolboxComponentList.length) {
            val toolboxComponent = toolboxComponentList.item(i)
            if (toolboxComponent is Element) {
                val toolboxComponentId = toolboxComponent.getAttribute(strings[32])
                // This loop has no try, so each app element here must contain both nested
                // elements; a missing one makes the cast throw out of findApps.
                if (toolboxComponentId == strings[16]) {
                    val apps = toolboxComponent.getElementsByTagName(strings[11])
                    for (j in 0 until apps.length) {
                        val appsNode = apps.item(j)
                        if (appsNode is Element) {
                            val app = appsNode.getElementsByTagName(strings[1])
                            for (k in 0 until app.length) {
                                val appNode = app.item(k)
                                if (appNode is Element) {
                                    val appComponent =
                                        appNode.getElementsByTagName(strings[20]).item(0) as Element
                                    val branch = appComponent.getElementsByTagName(strings[22]).item(0) as Element
                                    val launch = branch.getElementsByTagName(strings[39])
                                    val appId = appNode.getAttribute(strings[18])
                                    // If an id appears twice, the later launch list replaces the
                                    // earlier one.
                                    idToLaunch[appId] = launch
                                }
                            }
                        }
                    }
                }

                // Ids from this component come from direct children only and get a null launch
                // list. putIfAbsent keeps a list already stored by the first branch, and a failure
                // here skips only this component.
                if (toolboxComponentId == strings[12]) {
                    try {
                        val appsNode = toolboxComponent.getElementsByTagName(strings[3]).item(0) as Element
                        val appArray = appsNode.childNodes
                        for (i in 0 until appArray.length) {
                            val element = appArray.item(i)
                            if (element is Element) {
                                idToLaunch.putIfAbsent(element.getAttribute(strings[20]), null)
                            }
                        }
                    } catch (t: Throwable) {
                        W7.i.b(t)
                    }
                }
            }
        }

        val result = mutableListOf<Account>()
        idToLaunch.forEach { (id, launchList) ->
            try {
                // The id is prefixed with baseDir, and two table placeholders are replaced with
                // real paths. For a state file at /x/y/state.xml, the second placeholder becomes
                // /x. Ids whose resolved path does not exist are dropped.
                val tempLocation = "${baseDir}$id"
                val actualLocation = tempLocation
                    .replace(strings[13], AppPaths.baseDir.absolutePath)
                    .replace(strings[5], stateXml.parentFile.parentFile.absolutePath)
                val location = File(actualLocation)
                if (!location.exists()) {
                    return@forEach
                }

                // The launch path is taken from the unreplaced string, so it keeps the
                // placeholders.
                val launchPath = FileCopier.relativizeToAppHome(tempLocation)
                val canonicalPath = location.canonicalPath
                // For a directory, the state folder is looked up inside it; for a file, it is
                // looked up beside it.
                val toolboxDir = if (location.isDirectory()) location else location.parentFile
                val toolboxState = FileCopier.resolveChild(toolboxDir, strings[2])

                // This skips a location that is not a file, has no state folder and passes
                // FileCopier.isNonEmptyDirectory.
                if (!location.isFile() && !toolboxState.exists() && FileCopier.isNonEmptyDirectory(location)) {
                    W7.i.b("$id${strings[41]}$canonicalPath ${toolboxState.getAbsolutePath()}")
                    return@forEach
                }

                // An entry with no usable timestamp is dropped.
                val installedAt = readLastModified(toolboxState, launchList, location)
                if (installedAt == null) {
                    W7.i.b("${strings[49]}$id")
                    return@forEach
                }

                val alias = FileCopier.resolveChild(toolboxState, strings[28])
                // Name precedence is the trimmed alias file text, then the directory name, then
                // the file name without its extension. For example, /a/Tool.app as a directory
                // gives "Tool.app", and /a/tool.sh as a file gives "tool".
                val displayName = if (alias.exists()) alias.readText().trim() else if (location.isDirectory) location.name else location.nameWithoutExtension
                val iconData = readIconData(toolboxState)

                result.add(
                    Account(
                        name = displayName,
                        location = canonicalPath,
                        launch = launchPath,
                        iconData = iconData,
                        installedAt = installedAt,
                    )
                )
            } catch (t: Throwable) {
                // Any exception while handling one id drops only that id; the loop goes on with
                // the rest.
                W7.i.c(t, "${strings[24]}$baseDir $id")
            }
        }
        // When config.isEnabled is false, a result of zero or one account becomes empty; two or
        // more are returned as is.
        if (result.size <= 1 && !config.isEnabled) {
            return emptyList()
        }
        return result
    }

    /**
     * The second file name is tried only if the first is missing; if neither exists, the result is
     * an empty string.
     */
    private fun readIconData(toolboxState: File): String {
        val icon = encodeFileAsDataUri(toolboxState, strings[27], strings[35])
            ?: encodeFileAsDataUri(toolboxState, strings[53], strings[38])
        return icon ?: ""
    }

    /**
     * Returns null only when the target is missing. Otherwise the whole file is read into memory,
     * Base64-encoded and prefixed with a table entry.
     */
    private fun encodeFileAsDataUri(file: File, fileName: String, logMessage: String): String? {
        val target = FileCopier.resolveChild(file, fileName)
        val data = if (target.exists()) {
            val encoded = Base64.getEncoder().encode(target.readBytes())
            "${strings[10]}${String(encoded, Charsets.UTF_8)}"
        } else {
            return null
        }
        W7.i.b("$logMessage${strings[9]}${target.absolutePath}")
        return data
    }

    /**
     * The first launch element whose attribute matches the table value and whose time parses as a
     * Long wins. For example, "1500" gives 1.5 seconds after the epoch. A non-numeric time goes to
     * W7.i.d and the scan moves to the next element.
     */
    private fun readLastModified(toolboxState: File, launchList: NodeList?, location: File): Instant? {
        // Try the timestamp of the matching launch entries first
        if (launchList != null) {
            for (j in 0 until launchList.length) {
                val launch = launchList.item(j)
                if (launch is Element) {
                    if (launch.getAttribute(strings[26]) == strings[29]) {
                        val launchTime = launch.getAttribute(strings[31])
                        val millis = launchTime.toLongOrNull()
                        if (millis != null) {
                            return Instant.ofEpochMilli(millis)
                        } else {
                            W7.i.d("${strings[6]}${launch.getAttribute(strings[20])}")
                        }
                    }
                }
            }
        }

        // Fall back to the modification time of the marker file or of the location itself
        val fallbackTimestamp = FileCopier.resolveChild(toolboxState, strings[46])
        // The fallback order is the marker file's modification time, then the location's own time
        // if it is a file. A directory with no marker yields null.
        return when {
            fallbackTimestamp.exists() -> Instant.ofEpochMilli(fallbackTimestamp.lastModified())
            location.isFile() -> Instant.ofEpochMilli(location.lastModified())
            else -> null
        }
    }

    companion object {
        /**
         * Holds 56 entries and is indexed directly by every lookup in the class, so each index
         * must stay below 56.
         */
        private val strings: Array<String>

        // Unpacks the scrambled string table chunk by chunk
        init {
            // Decodes the source chunk by chunk into successive table slots. The first block uses
            // key 27 with a first chunk of length 7, and the second uses key 14 with a first chunk
            // of length 15. After each chunk, the char at the current position gives the next
            // chunk's length, and the chunk itself starts one char later.
            val decoded = Array<String>(56) { "" }
            var count = 0
            var source = ""
            var sourceLength = "".length
            var chunkLength = 7
            var position = -1
            outer@ while (true) {
                var key = 27
                position++
                var chunk = source.substring(position, position + chunkLength)
                var secondBlock = false
                while (true) {
                    val value = xorChars(key, toChars(chunk))
                    decoded[count++] = value
                    position += chunkLength
                    if (secondBlock) {
                        if (position >= sourceLength) {
                            break@outer
                        }
                        // In the second block, the loop ends once the position reaches the source
                        // length; otherwise it reads the next length and continues.
                        chunkLength = source[position].code
                    } else {
                        // While the first source has chars left, decoding continues with key 27;
                        // after that, the state is reset for the second source.
                        if (position < sourceLength) {
                            chunkLength = source[position].code
                            continue@outer
                        }
                        source = ""
                        sourceLength = "".length
                        chunkLength = 15
                        position = -1
                    }
                    key = 14
                    position++
                    chunk = source.substring(position, position + chunkLength)
                    secondBlock = true
                }
            }
            strings = decoded
        }

        /**
         * A one-char chunk gets an extra XOR with 0x25 on top of the XOR that xorChars applies.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with a value cycling over seven constants by index, combined with the
         * key. For example, index 0 with key 27 uses 39 xor 27 = 60. The result is interned, so
         * equal entries share one instance.
         */
        private fun xorChars(key: Int, chars: CharArray): String {
            val charText = chars
            val length = chars.size
            var index = 0

            while (index < length) {
                val current = charText[index]
                val xorResult = when (index % 7) {
                    0 -> 39
                    1 -> 123
                    2 -> 67
                    3 -> 90
                    4 -> 41
                    5 -> 123
                    else -> 37
                }
                charText[index] = (current.code xor (xorResult xor key)).toChar()
                ++index
            }

            return String(chars).intern()
        }
    }
}
