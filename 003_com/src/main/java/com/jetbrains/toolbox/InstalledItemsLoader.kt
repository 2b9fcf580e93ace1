/*
 * Finds installed items listed in an XML file and turns each one that exists on disk into a
 * Descriptor holding a display name, canonical path, id, base64 icon and last-update time.
 * loadItems does the work: parseXml reads the file, nested element walks build an ordered map from
 * path keys to optional attribute NodeLists, and each key is then expanded, checked on disk and
 * passed through readTimestamp and readImageData. collectPaths and resolvePath build candidate
 * paths under the home and bin directories from ProductInfo's title and subtitle. Every text
 * constant comes from the companion's strings table, which is decoded once when the companion
 * initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.Base64
import org.tinylog.a.W7
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * The constructor is private, so instances can only be created from inside this class.
 */
class InstalledItemsLoader private constructor() {

    /**
     * Returns null if no factory or builder is available, or if parsing throws (the error is
     * logged with the file). It also returns null when AnalysisResult.buffer was null on entry;
     * buffer is read before parsing.
     */
    private fun parseXml(file: File): Document? {
        val buffer = AnalysisResult.buffer
        W7.i.b(strings[4] + file)
        return try {
            val factory = XmlFactories.documentBuilderFactory() ?: return null
            val builder = factory.newDocumentBuilder() ?: return null
            val document = builder.parse(file)
            if (buffer == null) null else document
        } catch (ex: Throwable) {
            W7.i.b(ex, strings[36] + file)
            null
        }
    }

    /**
     * A null or empty launchName gives an empty string. Otherwise the result is the absolute path
     * of launchName/strings[11]/strings[54]/subtitle.
     */
    private fun resolvePath(pathSelector: ProductInfo, launchName: String?): String {
        if (!launchName.isNullOrEmpty()) {
            val base = File(launchName)
            val resolveOne = FileUtils.resolve(base, strings[11])
            val resolveTwo = FileUtils.resolve(resolveOne, strings[54])
            return FileUtils.resolve(resolveTwo, pathSelector.subtitle).absolutePath
        } else {
            return ""
        }
    }

    /**
     * An empty title yields an empty list. On Linux, matching binDir entries become
     * entry/strings[54]/subtitle with no existence check. When buffer is non-null those are
     * returned and the home scan is skipped.
     */
    private fun collectPaths(pathSelector: ProductInfo): List<String> {
        val buffer = AnalysisResult.buffer
        val title = pathSelector.title
        val paths = ArrayList<String>()
        if (title.isNotEmpty()) {
            val toolBoxDescriptorFilter = DirectoryPatternFilter(title)
            val names = PrefixedDirectoryFilter(title)
            if (PlatformInfo.isLinux) {
                val binDir = AppDirectories.binDir
                // listFiles returns null for a missing or unreadable directory, and orEmpty then
                // adds nothing.
                paths += binDir.listFiles(toolBoxDescriptorFilter)?.map {
                    val file = FileUtils.resolve(binDir, it.name)
                    val resolvedDot = FileUtils.resolve(file, strings[54])
                    FileUtils.resolve(resolvedDot, pathSelector.subtitle).absolutePath
                }.orEmpty()
                if (buffer != null) {
                    return paths
                }
            }

            // Home entries accepted by PrefixedDirectoryFilter resolve to
            // home/entry/strings[11]/strings[54]/subtitle. Only paths that exist on disk are kept,
            // unlike the bin candidates.
            paths += AppDirectories.homeDir
                    .listFiles(names)
                    ?.map {
                        FileUtils.resolve(
                                FileUtils.resolve(
                                        FileUtils.resolve(
                                                FileUtils.resolve(AppDirectories.homeDir, it.name),
                                                strings[11]),
                                        strings[54]),
                                pathSelector.subtitle)
                                .absolutePath
                    }
                    ?.filter { File(it).exists() }
                    .orEmpty()
        }
        return paths
    }

    /**
     * A missing file returns null so the caller can try another name. Otherwise the whole file is
     * base64-encoded, prefixed with strings[32], and the hit is logged with the label and path.
     */
    private fun encodeFileBase64(file: File, relativePath: String, logLabel: String): String? {
        val resolvedFile = FileUtils.resolve(file, relativePath)
        if (resolvedFile.exists()) {
            val encoded = Base64.getEncoder().encode(resolvedFile.readBytes())
            // Base64 output is plain ASCII, so decoding it as UTF-8 keeps it unchanged.
            val result = strings[32] + String(encoded, Charsets.UTF_8)
            W7.i.b(logLabel + strings[24] + resolvedFile.absolutePath)
            return result
        }
        return null
    }

    /**
     * The first candidate that exists wins. If neither exists the icon is an empty string.
     */
    private fun readImageData(file: File): String {
        return encodeFileBase64(file, strings[15], strings[27])
                ?: encodeFileBase64(file, strings[39], strings[29])
                ?: ""
    }

    /**
     * Picks a timestamp in priority order. First, an element whose strings[8] attribute equals
     * strings[53] and whose strings[7] attribute is numeric: the text "1500" gives
     * Instant.ofEpochMilli(1500), while "abc" is logged and the scan goes on. Next comes the
     * modification time of file/strings[22] if it exists, then target's own modification time if
     * it is a regular file. Otherwise the result is null, which loadItems treats as a reason to
     * skip the entry.
     */
    private fun readTimestamp(
            file: File,
            items: NodeList?,
            target: File
    ): Instant? {
        val buffer = AnalysisResult.buffer
        items?.let {
            for (i in 0..items.length) {
                val item = items.item(i)
                if (item is Element && item.getAttribute(strings[8]) == strings[53]) {
                    val text = item.getAttribute(strings[7])
                    val value = text.toLongOrNull()
                    run {
                        if (value != null) {
                            // run is inline, so this return exits readTimestamp itself with the
                            // parsed value.
                            return value.let(Instant::ofEpochMilli)
                        }
                    }
                    W7.i.d(strings[45] + item.getAttribute(strings[7]))
                }
                // With a null buffer only the first index is examined.
                if (buffer == null) {
                    break
                }
            }
        }
        val resolved = FileUtils.resolve(file, strings[22])
        if (!resolved.exists()) {
            return if (target.isFile) Instant.ofEpochMilli(target.lastModified()) else null
        }
        val modifiedAt = resolved.lastModified()
        val instant = Instant.ofEpochMilli(modifiedAt)
        return instant
    }

    /**
     * Top-level elements are split by their strings[17] attribute. strings[12] elements supply
     * keys from strings[18] paired with the strings[33] list found under the first strings[43] and
     * first strings[49] children. strings[0] elements supply keys from the strings[7] attributes
     * of the first strings[50] element's children. The map keeps insertion order, so descriptors
     * follow the order in which keys first appear.
     */
    fun loadItems(pathSelector: ProductInfo, jetBrainsClientXml: File, prefix: String = ""): List<Descriptor> {
        val buffer = AnalysisResult.buffer
        val xml = parseXml(jetBrainsClientXml) ?: return emptyList()
        val paths = mutableMapOf<String, NodeList?>()
        xml.getElementsByTagName(strings[28]).let { list ->
            for (i in 0..list.length) {
                val item = list.item(i)
                if (item is Element || buffer == null) {
                    val element = item as Element
                    element.getAttribute(strings[17]).let { name ->
                        if (name == strings[12]) {
                            element.getElementsByTagName(strings[35]).let { list ->
                                for (i in 0..list.length) {
                                    val item = list.item(i)
                                    if (item is Element) {
                                        item.getElementsByTagName(strings[9]).let { children ->
                                            for (i in 0..children.length) {
                                                val item = children.item(i)
                                                if (item is Element) {
                                                    item.getElementsByTagName(strings[43])
                                                            .let { it.item(0) as Element }
                                                            .getElementsByTagName(strings[49])
                                                            .let { it.item(0) as Element }
                                                            .getElementsByTagName(strings[33])
                                                            .let { nodeList ->
                                                                paths[item.getAttribute(strings[18])] = nodeList
                                                            }
                                                }
                                                if (buffer == null) {
                                                    break
                                                }
                                            }
                                        }
                                    }
                                    if (buffer == null) {
                                        break
                                    }
                                }
                            }
                        }
                        if (name == strings[0]) {
                            try {
                                val children = element.getElementsByTagName(strings[50]).item(0) as Element
                                children.childNodes.let { nodeList ->
                                    for (i in 0..nodeList.length) {
                                        val item = nodeList.item(i)
                                        if (item is Element) {
                                            val name = item.getAttribute(strings[7])
                                            // Keys from strings[0] elements never overwrite an
                                            // entry that already has a NodeList. Repeated
                                            // strings[12] keys replace the earlier list.
                                            if (name !in paths) {
                                                paths[name] = null
                                            }
                                        }
                                    }
                                }
                            } catch (e: Throwable) {
                                // A failure here is logged and only this element's contribution is
                                // lost; keys already in the map stay.
                                W7.i.b(e)
                            }
                        }
                    }
                }
                if (buffer == null) {
                    break
                }
            }
        }
        val descriptors = mutableListOf<Descriptor>()
        for ((key, value) in paths) {
            try {
                // The prefix is added before substitution, so placeholders inside it are replaced
                // too. strings[34] becomes the XML file's grandparent directory: for
                // /a/b/c/file.xml that is /a/b.
                val orig = prefix + key
                val normalizedPath = orig
                        .replace(
                                strings[55],
                                AppDirectories.homeDir.absolutePath)
                        .replace(
                                strings[34],
                                jetBrainsClientXml.parentFile.parentFile.absolutePath)
                val target = File(normalizedPath)
                // Keys whose expanded path does not exist are dropped without logging.
                if (target.exists()) {
                    // The id comes from the unexpanded key, while the path is the canonical form
                    // of the expanded one.
                    val normalizedKey = FileUtils.normalizePath(orig)
                    val normalizedTarget = target.canonicalPath
                    // Resources are looked up beside a file target, or inside a directory target.
                    val dir = if (target.isDirectory) target else target.parentFile
                    FileUtils.resolve(dir, strings[46]).let { resolvedResources ->
                        if (!target.isFile && !resolvedResources.exists() && FileUtils.isNonEmptyDirectory(target)) {
                            W7.i.b(key + strings[51] + normalizedTarget + ' ' + resolvedResources.absolutePath)
                        } else {
                            val dateTime = readTimestamp(resolvedResources, value, target)
                            if (dateTime == null) {
                                W7.i.b(strings[5] + key)
                            } else {
                                val descriptor = Descriptor(
                                        name = FileUtils.resolve(resolvedResources, strings[10])
                                                .run { if (exists()) readText().trim() else if (target.isDirectory) target.name else target.nameWithoutExtension },
                                        path = normalizedTarget,
                                        id = normalizedKey,
                                        svgIcon = readImageData(resolvedResources),
                                        lastUpdate = dateTime
                                )
                                descriptors += descriptor
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                W7.i.c(e, strings[16] + prefix + ' ' + key)
            }

            if (buffer == null) {
                break
            }
        }
        // With a disabled selector, a single descriptor or none gives an empty result. Two or more
        // descriptors are always returned.
        return if (descriptors.size > 1 || pathSelector.isEnabled) {
            descriptors
        } else {
            emptyList()
        }
    }

    companion object {
        /**
         * Filled once, on first use of the companion, and shared by every instance.
         */
        private val strings: Array<String> = decodeStrings()

        // Unpacks the masked string table: each entry is prefixed by its length as a char.
        private fun decodeStrings(): Array<String> {
            // The 56 slots are fixed. count is shared by both decodeBlob calls, so the second blob
            // fills the slots after the first.
            val decoded = Array(56) { "" }
            var count = 0
            // The first chunk's length is passed in. After each chunk, the code of the next char
            // gives the next chunk's length, and that char is skipped. Decoding stops when the
            // index reaches the end of the blob.
            fun decodeBlob(blob: String, firstLength: Int, key: Int) {
                var length = firstLength
                var index = 0
                while (true) {
                    decoded[count++] = unmask(key, toMaskedChars(blob.substring(index, index + length)))
                    index += length
                    if (index >= blob.length) {
                        return
                    }
                    length = blob[index].code
                    index++
                }
            }
            decodeBlob("", 11, 40)
            decodeBlob("", 7, 110)
            return decoded
        }

        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character entries get an extra XOR with 0x12 before unmasking.
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The salt cycles every seven characters; for example index 8 gives 8 % 7 = 1 and
                // uses the second salt.
                val salt = when (index % 7) {
                    0 -> 54
                    1 -> 92
                    2 -> 92
                    3 -> 105
                    4 -> 115
                    5 -> 21
                    else -> 18
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // Interning makes equal decoded entries share one String instance.
            return String(chars).intern()
        }
    }
}
