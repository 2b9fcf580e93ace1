/*
 * Edits and reads an XML configuration file found as a fixed child of a given location. parseXml
 * resolves that child, parses it with external entities turned off, and rejects documents whose
 * root tag is unexpected; every public method starts from that parsed document. writeConfig
 * removes matching entries together with their value elements, appends fresh text/value element
 * pairs built from an AppBundleInfo, and writes the document back to the same child file.
 * readPathPair and findExecutable look up one entry's following value and turn it into a path
 * under the given location, logging along the way. All tag names, entry texts and messages come
 * from a string table built once when the companion object initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.a.W8
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class XmlConfigEditor private constructor() {
    private fun parseXml(file: File): Document {
        // The file actually parsed is a fixed child of the argument, so callers pass the
        // containing location rather than the XML file itself.
        val configFile = resolveConfigFile(file)
        val prefix = strings[36] + configFile

        val document = try {
            createDocumentBuilder().parse(configFile)
        } catch (e: Throwable) {
            // Any failure while parsing, including an unreadable file, goes to throwWrapped with
            // the resolved path, the original message and the cause.
            throwWrapped(prefix + strings[40] + e.message, e)
        }

        val root = document.documentElement
        val rootName = root.tagName
        // A root tag other than the expected one goes to throwWrapped with the actual tag name; a
        // matching root lets the document through unchanged.
        rootName.takeIf { it != strings[38] }?.let {
            throwWrapped(strings[7] + rootName)
        }

        return document
    }

    private fun resolveConfigFile(file: File): File {
        return file.resolveChild(strings[14])
    }

    /**
     * Scans every descendant of the root with the array tag, and inside each one every descendant
     * text element, keeping those whose whole text content is in wantedTexts. If a text appears
     * more than once, the last match in document order wins, because later puts overwrite earlier
     * ones. An empty set gives an empty map.
     */
    private fun Document.findElementsByText(wantedTexts: Set<String>): Map<String, Element> {
        val root = documentElement
        val arrays = root.getElementsByTagName(strings[39])
        val matches = mutableMapOf<String, Element>()

        for (i in 0 until arrays.length) {
            val array = arrays.item(i) as? Element ?: continue
            val elements = array.getElementsByTagName(strings[47])

            for (j in 0 until elements.length) {
                val text = elements.item(j) as? Element ?: continue
                val textValue = text.textContent

                if (wantedTexts.contains(textValue))
                    matches[textValue] = text
            }
        }

        return matches
    }

    fun writeConfig(file: File, info: AppBundleInfo) {
        val document = parseXml(file)
        val matchingElements = document.findElementsByText(
            setOf(
                strings[28],
                strings[46],
                strings[48],
                strings[29],
                strings[24],
                strings[44],
                strings[37],
            )
        )

        // The value element is located before either node is detached, because
        // findNextSiblingByTag walks forward from the text element's position among its siblings.
        // Removing old entries first means that repeated calls replace these entries instead of
        // duplicating them.
        for (element in matchingElements.values) {
            val parent = element.parentNode
            val value = findNextSiblingByTag(element, strings[16])
            parent.removeChild(value)
            parent.removeChild(element)
        }

        val plist = document.documentElement
        // New entries go into the last direct child of the root with tag strings[17]; if there is
        // none, a new element with the array tag is appended to the root.
        val array = plist.findLastChildByTag(strings[17]) ?: document.documentElement.appendChild(
            document.createElement(strings[39])
        ) as Element

        // Entries are appended as a text element followed by a value element, which is the layout
        // findElementsByText and findNextSiblingByTag rely on when the file is read again.
        array.appendChild(document.createElement(strings[13]))
            .appendChild(document.createTextNode(strings[25]))

        array.appendChild(document.createElement(strings[34]))
            .appendChild(document.createTextNode(info.bundleName))

        array.appendChild(document.createElement(strings[47]))
            .appendChild(document.createTextNode(strings[35]))

        array.appendChild(document.createElement(strings[34]))
            .appendChild(document.createTextNode(strings[32] + info.bundleIdentifier))

        array.appendChild(document.createElement(strings[47]))
            .appendChild(document.createTextNode(strings[23]))

        // info.version is written under three separate entry texts, here and in the next two
        // pairs.
        array.appendChild(document.createElement(strings[34]))
            .appendChild(document.createTextNode(info.version))

        array.appendChild(document.createElement(strings[47]))
            .appendChild(document.createTextNode(strings[19]))

        array.appendChild(document.createElement(strings[34]))
            .appendChild(document.createTextNode(info.version))

        array.appendChild(document.createElement(strings[47]))
            .appendChild(document.createTextNode(strings[9]))

        array.appendChild(document.createElement(strings[34]))
            .appendChild(document.createTextNode(info.version))

        array.appendChild(document.createElement(strings[47]))
            .appendChild(document.createTextNode(strings[41]))

        // The icon entry written here uses the same entry text that readPathPair later looks up.
        array.appendChild(document.createElement(strings[34]))
            .appendChild(document.createTextNode(info.iconFilePath))

        array.appendChild(document.createElement(strings[47]))
            .appendChild(document.createTextNode(strings[31]))

        array.appendChild(document.createElement(strings[34]))
            .appendChild(document.createTextNode(info.targetLocation))

        // Writes back to the same resolved child file that parseXml read.
        writeXml(document, resolveConfigFile(file))
    }

    fun readPathPair(file: File): ShortcutInfo {
        // Starts from a default path under rootDir, which stays in place unless the icon entry's
        // value passes every check below.
        var resolvedDocumentPath: String = rootDir.resolveChild(strings[0]).absolutePath

        val document = parseXml(file)
        val matchingElements = document.findElementsByText(
            setOf(
                strings[41],
            )
        )

        for (option in matchingElements.keys) {
            when (option) {
                strings[41] -> {
                    val iconFileHref = findNextSiblingByTag(matchingElements[option], strings[34])
                        ?.textContent

                    // A missing value, or one without the required prefix, is logged and skipped,
                    // so the default is kept.
                    if (iconFileHref == null || !iconFileHref.startsWith(strings[30])) {
                        W8.i.a(strings[42] + iconFileHref)
                        continue
                    }

                    // The value is resolved under the given location after a fixed segment is
                    // prepended.
                    val iconFile = file.resolveChild(strings[43] + iconFileHref)

                    // Only an existing regular file replaces the default; a directory or a missing
                    // path is logged and skipped.
                    if (!iconFile.isFile) {
                        W8.i.a(strings[15] + iconFile)
                        continue
                    }

                    W8.i.a(strings[22] + iconFile)
                    resolvedDocumentPath = iconFile.absolutePath
                }
            }
        }

        return ShortcutInfo(file.absolutePath, resolvedDocumentPath)
    }

    private fun createDocumentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        // Namespace awareness is on and three parser features are turned off, two of them external
        // general and parameter entities, so parsing does not load external entity content.
        factory.isNamespaceAware = true
        factory.setFeature(strings[27], false)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        return factory.newDocumentBuilder()
    }

    /**
     * Returns null when the entry is absent, when its value element is missing or empty, or when
     * the resolved file does not exist or cannot be executed; the candidate path is logged before
     * the file checks.
     */
    fun findExecutable(file: File): File? {
        val plist = parseXml(file)
        val matchingElement = plist.findElementsByText(setOf(strings[8]))
        val matchedElement = matchingElement[strings[50]]

        if (matchedElement != null) {
            val executableName = findNextSiblingByTag(matchedElement, strings[34])?.textContent
                ?: return null

            if (executableName.isNullOrEmpty()) {
                return null
            }

            val exec = file.resolveChild(strings[12] + executableName)
            W8.i.a(strings[3] + exec.absolutePath)

            if (!exec.exists() || !exec.canExecute()) {
                return null
            }

            return exec
        }

        return null
    }

    // Returns the first element with the given tag, starting at the given node
    // and walking its following siblings.
    private fun findNextSiblingByTag(element: Element?, tag: String): Element? {
        // The walk starts at the element itself, so a matching argument is returned as it is; a
        // null argument yields null.
        var nextSibling: Node? = element

        while (nextSibling != null) {
            nextSibling.let {
                if (it is Element && it.tagName == tag)
                    return it
            }

            nextSibling = nextSibling!!.nextSibling
        }

        return null
    }

    // Returns the last direct child element with the given tag.
    private fun Element.findLastChildByTag(tag: String): Element? {
        // Walks childNodes from the end, so the last matching child is returned; only direct
        // children are checked, not deeper descendants.
        var i = childNodes.length - 1
        while (i >= 0) {
            childNodes.item(i).let {
                if (it is Element && it.tagName == tag)
                    return it
            }

            i--
        }

        return null
    }

    companion object {
        // String table, decoded at class initialization
        private val strings: Array<String> = decodeStrings()

        /**
         * Fills a 51-slot array chunk by chunk, where the character after each chunk gives the
         * next chunk's length. Chunks from the first block are decoded with key 12 and chunks from
         * the second block with key 31, and then the array is cast to non-null strings.
         */
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(51)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 0x18
            var index = -1
            outer@ while (true) {
                var key = 12
                index++
                var chunk = data.substring(index, index + chunkLength)
                var lastPart = false
                while (true) {
                    decoded[count++] = decode(key, prepareChars(chunk))
                    index += chunkLength
                    if (index < length) {
                        chunkLength = data[index].code
                        if (!lastPart) continue@outer
                    } else if (lastPart) {
                        break@outer
                    } else {
                        data = ""
                        length = data.length
                        chunkLength = 0x0c
                        index = -1
                    }
                    key = 31
                    index++
                    chunk = data.substring(index, index + chunkLength)
                    lastPart = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A single-character chunk gets one extra XOR with 0x11 before decode; longer chunks
            // pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with the position modulo 7, so positions 0 and 7 share a mask;
                // with key 12, position 0 XORs by 12 xor 67 = 79.
                val mask = when (i % 7) {
                    0 -> 67
                    1 -> 76
                    2 -> 101
                    3 -> 13
                    4 -> 79
                    5 -> 95
                    else -> 17
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
