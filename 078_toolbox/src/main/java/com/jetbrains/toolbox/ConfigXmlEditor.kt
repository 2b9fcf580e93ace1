/*
 * Reads and rewrites an XML configuration document made of key/value pairs, where each key element
 * is followed by a sibling value element. parseDocument resolves the file, parses it and checks
 * the root tag. findElementsByText then collects key elements by their text, and the sibling and
 * child helpers step from a key to its value or find a container. updateEntry removes matched
 * pairs, appends seven new pairs from a BundleInfo and writes the document back to the same
 * resolved path, while findExecutable and readPaths only read. Every tag name and key comes from
 * the companion's strings table.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.a.W7
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class ConfigXmlEditor private constructor() {
    /**
     * Any Throwable from parsing goes to ErrorReporter2.throwWrapped, with a message built from
     * the resolved path and the exception's own message, so callers see a single failure path.
     */
    private fun parseDocument(file: File) : Document {
        val resolved = resolveFile(file)
        val prefix = strings[44] + resolved
        val document = try {
            XmlParsers.documentBuilder()
                .parse(resolved)
        } catch (x : Throwable) {
            ErrorReporter2
                .throwWrapped(prefix + strings[26] + x.message, x)
        }
        // Reject documents whose root element is not the expected one.
        val tagName = document.documentElement.tagName
        if (tagName != strings[33]) {
            ErrorReporter2.throwWrapped(strings[43] + tagName)
        }
        return document
    }
    /**
     * Reading and writing both pass through this resolution, so updateEntry writes to the same
     * path it parsed.
     */
    private fun resolveFile(file : File) : File = FileCopier
        .resolveFile(file, strings[39])

    private fun createDocumentBuilder() : DocumentBuilder {
        val builderFactory = DocumentBuilderFactory.newInstance()
        builderFactory.setNamespaceAware(true)
        builderFactory.setFeature(
            strings[6],
            false,
        )
        return builderFactory.newDocumentBuilder()
    }

    private fun findElementsByText(document : Document, elementText : Set<String>)
    : Map<String, Element> {
        // A LinkedHashMap keeps the order in which texts were first seen. If several elements
        // share a text, put replaces the element but keeps its original position, so only the last
        // match survives.
        val result : MutableMap<String, Element> = LinkedHashMap<String, Element>()
        // getElementsByTagName searches all descendants, not just direct children, at both levels
        // of this loop.
        val objectNodes = document.documentElement.getElementsByTagName(strings[47])
        for (objectIndex in 0 until objectNodes.length) {
            // Matching nodes that are not Elements are skipped instead of failing the cast.
            val objectElement = objectNodes.item(objectIndex) as? Element ?: continue

            val stringNodes = objectElement.getElementsByTagName(strings[35])
            for (stringIndex in 0 until stringNodes.length) {
                val stringElement = stringNodes.item(stringIndex) as? Element ?: continue
                val stringText = stringElement.getTextContent()
                // Only texts that exactly equal a requested key are kept, so whitespace around a
                // key makes it miss.
                if (!elementText.contains(stringText)) continue
                result.put(stringText, stringElement)
            }
        }

        return result
    }

    /**
     * The method mutates the parsed document in three steps (remove, append, write), and the
     * removal lookup runs before anything is appended.
     */
    fun updateEntry(file: File, m: BundleInfo) {
        val originalDocument = parseDocument(file)
        // Find the entries to replace.
        val textElementToModify = findElementsByText(
            originalDocument,
            setOf(
                strings[4],
                strings[3],
                strings[28],
                strings[23],
                strings[37],
                strings[49],
                strings[42],
            )
        )
        // The loop visits only the map's values, so an earlier element whose text duplicates a
        // later one stays in the document.
        for (textElement in textElementToModify.values) {
            val parentNode = textElement.getParentNode()
            // Remove the existing value and its key.
            parentNode.removeChild(findNextSiblingByTag(textElement, strings[45]))
            parentNode.removeChild(textElement)
        }
        // Append the new key/value pairs to the last matching container, creating it if missing.
        val rootNode = originalDocument.documentElement
        // findChildByTag returns the last such child of the root, so when the container appears
        // more than once, the new pairs go into the final one.
        val parentNode = findChildByTag(rootNode, strings[2])
            ?: (originalDocument.documentElement.appendChild(originalDocument.createElement(strings[2])) as Element)
        // Each block appends one key element and then its value element, in that order, because
        // readers find a value as the next sibling of its key. The seven pairs hold the bundle
        // name, the prefixed identifier, the version three times, the icon path and the target
        // location.
        with(originalDocument) {
            (parentNode.appendChild(createElement(strings[34])) as Element)
                .appendChild(createTextNode(strings[48]))
            (parentNode.appendChild(createElement(strings[45])) as Element)
                .appendChild(createTextNode(m.bundleName))
        }
        with(originalDocument) {
            (parentNode.appendChild(createElement(strings[34])) as Element)
                .appendChild(createTextNode(strings[0]))
            (parentNode.appendChild(createElement(strings[45])) as Element)
                .appendChild(createTextNode(strings[30] + m.bundleIdentifier))
        }
        with(originalDocument) {
            (parentNode.appendChild(createElement(strings[34])) as Element)
                .appendChild(createTextNode(strings[16]))
            (parentNode.appendChild(createElement(strings[45])) as Element)
                .appendChild(createTextNode(m.version))
        }
        with(originalDocument) {
            (parentNode.appendChild(createElement(strings[34])) as Element)
                .appendChild(createTextNode(strings[5]))
            (parentNode.appendChild(createElement(strings[45])) as Element)
                .appendChild(createTextNode(m.version))
        }
        with(originalDocument) {
            (parentNode.appendChild(createElement(strings[34])) as Element)
                .appendChild(createTextNode(strings[29]))
            (parentNode.appendChild(createElement(strings[45])) as Element)
                .appendChild(createTextNode(m.version))
        }
        with(originalDocument) {
            (parentNode.appendChild(createElement(strings[34])) as Element)
                .appendChild(createTextNode(strings[49]))
            (parentNode.appendChild(createElement(strings[45])) as Element)
                .appendChild(createTextNode(m.iconFilePath))
        }
        with(originalDocument) {
            (parentNode.appendChild(createElement(strings[34])) as Element)
                .appendChild(createTextNode(strings[19]))
            (parentNode.appendChild(createElement(strings[45])) as Element)
                .appendChild(createTextNode(m.targetLocation))
        }
        // Write the updated document back.
        writeDocument(originalDocument, resolveFile(file))
    }

    /**
     * Returns a file only when the value after the key is non-empty, resolves to an existing file
     * and that file is executable. Otherwise it returns null.
     */
    fun findExecutable(file: File) : File? {
        val document = parseDocument(file)
        var resolvedExecutableFile : File? = null
        findElementsByText(
            document,
            setOf(
                strings[8],
            )
        )[strings[50]]
            ?.let { element ->
                // Find and set relative path to executable
                val executableText = findNextSiblingByTag(element, strings[45])
                    ?.getTextContent()
                // A missing value element and an empty text both end here, because the null case
                // defaults to true.
                if (executableText?.isEmpty() ?: true)
                    return null

                val executableFile = FileCopier.resolveFile(file, strings[41] + executableText)
                // The resolved path is logged before the existence check, so a path that fails the
                // check still appears in the log.
                W7.i.a(strings[17] +
                    executableFile.absolutePath)
                if (!executableFile.exists())
                    return null
                if (!executableFile.canExecute())
                    return null
                resolvedExecutableFile = executableFile
            }
        return resolvedExecutableFile
    }

    /**
     * The icon path starts as a default under the base directory and is replaced only if the
     * document supplies a valid one. The shortcut always carries the given file's absolute path.
     */
    fun readPaths(file: File) : LaunchShortcut {
        var iconPath = FileCopier
            .resolveFile(ToolboxDirectories.baseDirectory(), strings[46]).absolutePath
        val document = parseDocument(file)
        findElementsByText(
            document,
            setOf(
                strings[7],
            )
        )
            .forEach { (name, element) ->
                when (name) {
                    strings[49] -> {
                        val relativePathText = findNextSiblingByTag(element, strings[25])
                            ?.getTextContent()
                        // A value without the required prefix is logged and skipped, and the
                        // default icon is kept.
                        if (relativePathText == null || !relativePathText.startsWith(strings[36])) {
                            W7.i.a(strings[1]
                                + relativePathText)
                            return@forEach
                        }
                        val iconFile = FileCopier.resolveFile(file, strings[38] + relativePathText)
                        // isFile rejects both missing paths and directories.
                        if (!iconFile.isFile) {
                            W7.i.a(strings[40] + iconFile)
                            return@forEach
                        }
                        W7.i.a(strings[21] + iconFile)
                        iconPath = iconFile.absolutePath
                    }
                }
            }

        return LaunchShortcut(
            file.absolutePath,
            iconPath
        )
    }

    // Walks from the given element itself through its following siblings.
    private fun findNextSiblingByTag(element: Element?, tag: String) : Element? {
        // A null element returns null at once. Otherwise the element itself is tested first, so a
        // key whose own tag matches is returned unchanged.
        var node: Node? = element
        while (node != null) {
            if ((node as? Element)?.tagName == tag) {
                return node as Element
            }
            node = node.nextSibling
        }
        return null
    }

    // Returns the last direct child element with the given tag.
    private fun findChildByTag(element: Element, tag: String) : Element? {
        // Scanning from the highest index down means the first match found is the last child in
        // document order.
        for (index in element.childNodes.length - 1 downTo 0) {
            val child = element.childNodes.item(index) as? Element
            if (child?.tagName == tag) {
                return child
            }
        }
        return null
    }

    companion object {
        // String table decoded once at class initialisation.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // The table holds 51 slots and fills them in order through count. Each chunk's length
            // is read from the character just before it, and position moves past the chunk and
            // then onto the next length character.
            val table = arrayOfNulls<String>(51)
            var count = 0
            var source = ""
            var sourceLength = "".length
            var chunkLength = '\u0012'.code
            var position = -1
            outer@ while (true) {
                // The first pass decodes with key 82 and starts with a chunk length of 18.
                var key = 82
                position++
                var chunk = source.substring(position, position + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decode(key, prepareChars(chunk))
                    when (stage) {
                        0 -> {
                            table[count++] = decoded
                            position += chunkLength
                            if (position >= sourceLength) {
                                break@outer
                            }
                            // In the second pass, reaching the end of the source finishes the
                            // whole table.
                            chunkLength = source[position].code
                        }
                        else -> {
                            table[count++] = decoded
                            position += chunkLength
                            if (position < sourceLength) {
                                chunkLength = source[position].code
                                continue@outer
                            }
                            // When the first source runs out, the state is reset for a second
                            // source with a first chunk length of 16, and stage switches to 0 with
                            // key 77.
                            source = ""
                            sourceLength = "".length
                            chunkLength = '\u0010'.code
                            position = -1
                        }
                    }
                    key = 77
                    position++
                    chunk = source.substring(position, position + chunkLength)
                    stage = 0
                }
            }
            table as Array<String>
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra XOR with 0x3b before the key-based decode.
                chars[0] = (chars[0].code xor 0x3b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7. For example, index 9 gives 9 % 7 = 2, which
                // selects 105, and each character is XORed with key xor mask.
                val mask = when (index % 7) {
                    0 -> 86
                    1 -> 66
                    2 -> 105
                    3 -> 25
                    4 -> 6
                    5 -> 8
                    else -> 59
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes decoded entries share one instance with any equal interned string.
            return String(chars).intern()
        }
    }
}
