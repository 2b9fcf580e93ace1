/*
 * Finds installed copies of a product by reading an XML settings file and keeping the listed
 * locations that exist on disk. findInstalls parses the file and walks its elements into an
 * insertion-ordered map from location key to an optional list of history nodes. Each existing
 * location then becomes a ToolItem with a display name, canonical and relative paths, a timestamp
 * and two Base64 labels read from a companion entry next to it. Every element name, attribute name
 * and path piece is taken from the companion string table, which is filled once at class load.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.Base64
import org.tinylog.a.W8
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * The private constructor means no code outside this class can create an instance.
 */
class LocalInstallScanner private constructor() {

    /**
     * Returns null when the factory or builder is null or when parsing throws; the error is logged
     * with the path, so a missing or broken file reaches findInstalls as an empty result.
     */
    private fun parseDocument(file: File): Document? {
        W8.i.b(strings[32] + file)
        return try {
            EntryListProvider.getDocumentBuilderFactory()?.newDocumentBuilder()?.parse(file)
        } catch (error: Throwable) {
            W8.i.b(error, strings[51] + file)
            null
        }
    }

    /**
     * Joins basePath, two fixed segments and the product code into an absolute path; a null or
     * empty base gives an empty string rather than a path relative to the working directory.
     */
    private fun resolvePath(productInfo: ProductInfo2, basePath: String?): String {
        if (basePath != null && basePath.isNotEmpty()) {
            return File(basePath).resolveChild(strings[16]).resolveChild(strings[0]).resolveChild(productInfo.getProductCode()).absolutePath
        }
        return ""
    }

    /**
     * An empty product name or a null listFiles result (not a directory, or an I/O error) adds
     * nothing, so the list may be empty.
     */
    private fun collectPaths(productInfo: ProductInfo2): List<String> {
        val productName = productInfo.getProductName()
        val list = mutableListOf<String>()
        if (productName.isNotEmpty()) {
            val filter = PrefixDirectoryFilter2(productName)
            val filter2 = PatternDirectoryFilter(productName)
            val file: File
            if (PlatformInfo.isMac()) {
                file = AppPaths.getToolboxDir()
                val listFiles = file.listFiles(filter)
                // On macOS each child of the toolbox directory that the prefix filter accepts maps
                // to child/segment/productCode, and these paths are returned without an existence
                // check.
                list.addAll(listFiles?.map {
                    file.resolveChild(it.name).resolveChild(strings[52]).resolveChild(productInfo.getProductCode()).absolutePath
                } ?: emptyList())
                return list
            }
            val listFiles2 = AppPaths.getHomeDir().listFiles(filter2)
            // Elsewhere each accepted child of the home directory maps to child/two
            // segments/productCode, and only paths that exist on disk are kept.
            list.addAll(listFiles2?.map {
                AppPaths.getHomeDir().resolveChild(it.name).resolveChild(strings[24]).resolveChild(strings[0]).resolveChild(productInfo.getProductCode()).absolutePath }?.filter {
                    File(it).exists()
                } ?: emptyList())
        }
        return list
    }

    /**
     * Reads the whole file and Base64-encodes it behind a fixed prefix, so 3 bytes become 4
     * characters after the prefix; an absent file gives null and logs nothing.
     */
    private fun readEncodedFile(file: File, fileName: String, label: String): String? {
        val resolveChild = file.resolveChild(fileName)
        if (resolveChild.exists()) {
            val encode = Base64.getEncoder().encode(resolveChild.readBytes())
            val encoded = strings[31] + String(encode)
            W8.i.b(label + strings[42] + resolveChild.absolutePath)
            return encoded
        }
        return null
    }

    /**
     * The flag picks one of two file and label pairs, and a missing file becomes an empty string,
     * so ToolItem never gets null labels.
     */
    private fun readLabel(file: File, primary: Boolean = true): String {
        return if (primary) {
            readEncodedFile(file, strings[22], strings[46])
        } else {
            readEncodedFile(file, strings[33], strings[10])
        } ?: ""
    }

    /**
     * The first Element whose selector attribute equals a fixed value and whose value attribute
     * parses as a Long supplies the time as epoch milliseconds. A value that does not parse is
     * logged and the search goes on. Otherwise the modification time of a named child of file is
     * used, then that of fallback if it is a regular file, else null.
     */
    private fun readTimestamp(file: File, nodes: NodeList?, fallback: File): Instant? {
        if (nodes != null) {
            var i = 0
            // The index runs from 0 to length inclusive; under DOM NodeList rules item(length)
            // returns null, so the last pass matches nothing, and an empty list still makes one
            // pass on null.
            if (i <= nodes.length) {
                while (true) {
                    val node = nodes.item(i)
                    if (node is Element && node.getAttribute(strings[8]) == strings[14]) {
                        val attribute = node.getAttribute(strings[34])
                        attribute.toLongOrNull()?.let {
                            return Instant.ofEpochMilli(it)
                        }
                        W8.i.d(strings[15] + node.getAttribute(strings[38]))
                    }
                    if (i == nodes.length) {
                        break
                    } else {
                        i++
                    }
                }
            }
        }
        val resolveChild = file.resolveChild(strings[4])
        return if (resolveChild.exists()) Instant.ofEpochMilli(resolveChild.lastModified()) else if (fallback.isFile) Instant.ofEpochMilli(fallback.lastModified()) else null
    }

    /**
     * Builds ToolItems for the locations listed in the settings file, with prefix prepended to
     * each key before placeholders are expanded.
     */
    fun findInstalls(productInfo: ProductInfo2, file: File, prefix: String = ""): List<ToolItem> {
        val parseDocument = parseDocument(file) ?: return emptyList()
        // mutableMapOf keeps insertion order, so items come out in document order; a key seen
        // twice keeps its first position.
        val linkedHashMap = mutableMapOf<String, NodeList?>()
        val elementsByTagName = parseDocument.getElementsByTagName(strings[26])
        var i = 0
        if (i <= elementsByTagName.length) {
            while (true) {
                val node = elementsByTagName.item(i)
                if (node is Element) {
                    val attribute = node.getAttribute(strings[36])
                    // Three nested walks reach each entry element; its key attribute maps to the
                    // node list found two single-child levels down, and put lets a later duplicate
                    // replace the earlier list.
                    if (attribute == strings[13]) {
                        val elementsByTagName2 = node.getElementsByTagName(strings[45])
                        var i2 = 0
                        if (i2 <= elementsByTagName2.length) {
                            while (true) {
                                val node2 = elementsByTagName2.item(i2)
                                if (node2 is Element) {
                                    val elementsByTagName3 = node2.getElementsByTagName(strings[43])
                                    var i3 = 0
                                    if (i3 <= elementsByTagName3.length) {
                                        while (true) {
                                            val node3 = elementsByTagName3.item(i3)
                                            if (node3 is Element) {
                                                val attribute2 = node3.getElementsByTagName(strings[38]).item(0) as Element
                                                val attribute3 = attribute2.getElementsByTagName(strings[40]).item(0) as Element
                                                val elementsByTagName4 = attribute3.getElementsByTagName(strings[28])
                                                linkedHashMap.put(node3.getAttribute(strings[47]), elementsByTagName4)
                                            }
                                            if (i3 == elementsByTagName3.length) {
                                                break
                                            } else {
                                                i3++
                                            }
                                        }
                                    }
                                }
                                if (i2 == elementsByTagName2.length) {
                                    break
                                } else {
                                    i2++
                                }
                            }
                        }
                    }
                    // These keys are added with null history through putIfAbsent, so they never
                    // replace a list already stored; a failure here is logged and the outer walk
                    // goes on.
                    if (attribute == strings[48]) {
                        try {
                            val childNodes = (node.getElementsByTagName(strings[23]).item(0) as Element).childNodes
                            var i5 = 0
                            if (i5 <= childNodes.length) {
                                while (true) {
                                    val item = childNodes.item(i5)
                                    if (item is Element) {
                                        linkedHashMap.putIfAbsent(item.getAttribute(strings[38]), null)
                                    }
                                    if (i5 == childNodes.length) {
                                        break
                                    } else {
                                        i5++
                                    }
                                }
                            }
                        } catch (error: Throwable) {
                            W8.i.b(error)
                        }
                    }
                }
                if (i == elementsByTagName.length) {
                    break
                } else {
                    i++
                }
            }
        }

        val list = mutableListOf<ToolItem>()
        linkedHashMap.forEach { (key, value) ->
            try {
                // One placeholder becomes the home directory and another the grandparent of the
                // settings file, so for /a/b/c.xml it expands to /a.
                val target = File((prefix + key).replace(strings[41], AppPaths.getHomeDir().absolutePath).replace(strings[27], file.parentFile.parentFile.absolutePath))
                if (target.exists()) {
                    // The relative path comes from the unexpanded string, so it keeps its
                    // placeholders.
                    val relativePath = toRelativePath(prefix + key)
                    val absolutePath = target.canonicalPath
                    var directory = if (target.isDirectory) target else target.parentFile
                    val resolveChild = directory.resolveChild(strings[6])
                    // A non-empty directory without the companion entry is logged and skipped;
                    // files and empty directories still proceed.
                    if (!target.isFile && !resolveChild.exists() && isNonEmptyDirectory(target)) {
                        W8.i.b(key + strings[9] + absolutePath + ' ' + resolveChild.absolutePath)
                    } else {
                        // Entries with no timestamp from history, companion entry or target file
                        // are logged and left out.
                        var readTimestamp = readTimestamp(resolveChild, value, target)
                        if (readTimestamp == null) {
                            W8.i.b(strings[44] + key)
                        } else {
                            val resolveChild2 = resolveChild.resolveChild(strings[1])
                            // The name comes from a trimmed text file in the companion entry, else
                            // the directory name, else the file name without its extension.
                            val trim = if (resolveChild2.exists()) resolveChild2.readText().trim() else if (target.isDirectory) target.name else target.nameWithoutExtension
                            val readLabel = readLabel(resolveChild)
                            val readLabel2 = readLabel(resolveChild, false)
                            list.add(ToolItem(
                                    trim,
                                    absolutePath,
                                    relativePath,
                                    readTimestamp,
                                    readLabel,
                                    readLabel2))
                        }
                    }
                }
            } catch (error: Throwable) {
                // An exception for one entry is logged with its key, and the remaining entries are
                // still processed.
                W8.i.c(error, strings[5] + prefix + ' ' + key)
            }
        }

        // For a product that is not enabled, zero or one item gives an empty list; an enabled
        // product returns every item found.
        return if (list.size <= 1 && !productInfo.isEnabled()) {
            emptyList()
        } else {
            list
        }
    }

    companion object {
        // Encoded strings, decoded once when the class is loaded.
        private val strings: Array<String>

        /**
         * Chunks are read from two blobs in turn, each with its own key; after the first chunk of
         * a blob, each chunk's length is the character just before it, and results fill the table
         * in order.
         */
        init {
            val decoded = Array(56) { "" }
            var index = 0
            var blob = ""
            var length = "".length
            var chunkLength = '\u0007'.code
            var position = -1
            var key = 15
            var secondBlob = false
            while (true) {
                position++
                decoded[index++] = decode(key, toChars(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = blob[position].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                blob = ""
                length = "".length
                chunkLength = '8'.code
                position = -1
                key = 21
                secondBlob = true
            }
            strings = decoded
        }

        /**
         * Only a one-character array gets an extra XOR with 0x11 on its single character; longer
         * arrays are returned unchanged.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask that cycles every seven positions, so
         * positions 0 and 7 share a mask; the result is interned so equal strings share one
         * instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 79
                    1 -> 71
                    2 -> 19
                    3 -> 4
                    4 -> 63
                    5 -> 64
                    else -> 17
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
