/*
 * Reads and rewrites an XML manifest at a fixed path under an app directory, treated as key
 * elements each followed by a value element inside container elements. Every public call starts
 * with parseDocument, which resolves the file through resolveBundleFile, parses it with a builder
 * that refuses external entities, and checks the root tag. findElementsByKey collects key elements
 * by their text, and findSiblingByTag steps from a key to its value, so lookups rely on each value
 * directly following its key. writeInfo deletes old pairs, appends new ones and writes the
 * document back to the file it read. All tag names, keys and messages come from the private
 * strings table, built once when the object initialises.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.b.qb
import kotlin.text.StringsKt
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

object AppManifestParser {
    /**
     * Takes the key element for strings[35], uses its first following sibling tagged strings[19]
     * as a relative binary path, and resolves it under appDirectory with the strings[2] prefix;
     * returns null when any step finds nothing, the text is empty, or the file is missing or not
     * executable.
     */
    fun findExecutable(appDirectory: File): File? {
        val doc = parseDocument(appDirectory)
        val elements = findElementsByKey(doc, qb.a(strings[6]))
        val keyElement = elements[strings[35]] ?: return null
        val binaryElement = findSiblingByTag(keyElement, strings[19]) ?: return null
        val binaryPath = binaryElement.textContent
        if (binaryPath.isNullOrEmpty()) return null
        val binaryFile = FileUtils.resolveFile(appDirectory, strings[2] + binaryPath)
        Logger.a(strings[34] + binaryFile.absolutePath)
        return if (!binaryFile.exists() || !binaryFile.canExecute()) null else binaryFile
    }

    /**
     * Starts from a fallback under AppContext.instance.parentDir and swaps in the file named by
     * the strings[27] entry only when its value passes the StringsKt.b check against strings[30]
     * and resolves to a regular file; the pair holds the manifest directory first and the chosen
     * path second.
     */
    fun readPaths(path: File): StringPair {
        var resolvedPath = FileUtils.resolveFile(AppContext.instance.parentDir, strings[33]).absolutePath
        val doc = parseDocument(path)
        val keys = qb.a(strings[27])
        val elements = findElementsByKey(doc, keys)
        // The map holds one element per key, so this body runs at most once.
        for (key in elements.keys) {
            if (key == strings[27]) {
                val valueElement = findSiblingByTag(elements[key], strings[36])
                val value = valueElement?.textContent
                if (value == null || !StringsKt.b(value, strings[30], false)) {
                    Logger.a(strings[9] + value)
                    continue
                }
                val file = FileUtils.resolveFile(path, strings[40] + value)
                if (!file.isFile) {
                    Logger.a(strings[12] + file)
                    continue
                }
                Logger.a(strings[48] + file)
                resolvedPath = file.absolutePath
            }
        }
        return StringPair(path.absolutePath, resolvedPath)
    }

    fun writeInfo(path: File, parsed: StringQuintuple) {
        val doc = parseDocument(path)

        // Remove existing entries
        val keysToRemove = qb.a(
            strings[13],
            strings[7],
            strings[28],
            strings[47],
            strings[20],
            strings[23],
            strings[38]
        )
        val elements = findElementsByKey(doc, keysToRemove)
        // Only one element per key is found, the last in document order, so an earlier duplicate
        // pair stays in the file.
        for (element in elements.values) {
            val parent = element.parentNode
            // The value is removed before the key because findSiblingByTag walks nextSibling,
            // which is gone once the key is detached.
            parent.removeChild(findSiblingByTag(element, strings[36]))
            parent.removeChild(element)
        }

        // Find or create the element that receives the new entries
        var targetElement = findChildByTag(doc.documentElement, strings[18])
        // When the root has no direct child tagged strings[18], a new strings[1] container is
        // appended to the root instead.
        if (targetElement == null) {
            targetElement = doc.documentElement.appendChild(doc.createElement(strings[1])) as Element
        }

        // Add new entries
        val firstKeyElement = targetElement.appendChild(doc.createElement(strings[25])) as Element
        firstKeyElement.appendChild(doc.createTextNode(strings[17]))
        (targetElement.appendChild(doc.createElement(strings[36])) as Element)
            .appendChild(doc.createTextNode(parsed.first))

        // Its value is strings[21] prefixed to parsed.second; the next three keys all take
        // parsed.third.
        val secondKeyElement = targetElement.appendChild(doc.createElement(strings[11])) as Element
        secondKeyElement.appendChild(doc.createTextNode(strings[14]))
        (targetElement.appendChild(doc.createElement(strings[36])) as Element)
            .appendChild(doc.createTextNode(strings[21] + parsed.second))

        (targetElement.appendChild(doc.createElement(strings[11])) as Element)
            .appendChild(doc.createTextNode(strings[45]))
        (targetElement.appendChild(doc.createElement(strings[36])) as Element)
            .appendChild(doc.createTextNode(parsed.third))

        (targetElement.appendChild(doc.createElement(strings[11])) as Element)
            .appendChild(doc.createTextNode(strings[37]))
        (targetElement.appendChild(doc.createElement(strings[36])) as Element)
            .appendChild(doc.createTextNode(parsed.third))

        (targetElement.appendChild(doc.createElement(strings[11])) as Element)
            .appendChild(doc.createTextNode(strings[29]))
        (targetElement.appendChild(doc.createElement(strings[36])) as Element)
            .appendChild(doc.createTextNode(parsed.third))

        (targetElement.appendChild(doc.createElement(strings[11])) as Element)
            .appendChild(doc.createTextNode(strings[27]))
        (targetElement.appendChild(doc.createElement(strings[36])) as Element)
            .appendChild(doc.createTextNode(parsed.fifth))

        (targetElement.appendChild(doc.createElement(strings[11])) as Element)
            .appendChild(doc.createTextNode(strings[15]))
        (targetElement.appendChild(doc.createElement(strings[36])) as Element)
            .appendChild(doc.createTextNode(parsed.fourth))

        // Targets the same manifest file that parseDocument read for this path.
        val manifestFile = resolveBundleFile(path)
        XmlWriter.writeDocument(doc, manifestFile)
    }

    private fun parseDocument(appDirectory: File): Document {
        val manifestFile = resolveBundleFile(appDirectory)
        val messagePrefix = strings[10] + manifestFile
        val doc = try {
            createDocumentBuilder().parse(manifestFile)
        } catch (throwable: Throwable) {
            // Any failure while parsing, I/O included, goes to ErrorReporter with the file path
            // and original message, keeping the throwable as cause.
            ErrorReporter.throwWithCause(messagePrefix + strings[39] + throwable.message, throwable)
        }
        val root = doc.documentElement
        // A well-formed file whose root tag differs from strings[41] is also handed to
        // ErrorReporter.
        if (root.tagName != strings[41]) {
            ErrorReporter.throwWithCause(strings[0] + root.tagName)
        }
        return doc
    }

    private fun resolveBundleFile(appDirectory: File): File =
        FileUtils.resolveFile(appDirectory, strings[3])

    private fun createDocumentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        // Turning off external general and parameter entities keeps the parser from loading entity
        // content from outside the manifest.
        factory.setFeature(strings[4], false)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        return factory.newDocumentBuilder()
    }

    private fun findChildByTag(element: Element, tag: String): Element? {
        // Looks only at direct children, last to first, so the last match wins: matching children
        // at positions 1 and 4 return the one at 4.
        for (i in element.childNodes.length - 1 downTo 0) {
            val child = element.childNodes.item(i)
            val childElement = child as? Element ?: continue
            if (childElement.tagName == tag) return childElement
        }
        return null
    }

    private fun findElementsByKey(doc: Document, keysToFind: Set<String>): Map<String, Element> {
        val result = mutableMapOf<String, Element>()
        // getElementsByTagName searches all descendants in document order, so nested containers
        // and keys are included and a later key with equal text overwrites an earlier one.
        val containers = doc.documentElement.getElementsByTagName(strings[1])
        for (i in 0 until containers.length) {
            val item = containers.item(i)
            val element = item as? Element ?: continue
            val keyNodes = element.getElementsByTagName(strings[11])
            for (j in 0 until keyNodes.length) {
                val keyElement = keyNodes.item(j) as? Element ?: continue
                // The whole text is compared, so a key with surrounding whitespace does not match.
                val key = keyElement.textContent
                if (keysToFind.contains(key)) {
                    result[key] = keyElement
                }
            }
        }
        return result
    }

    // Returns the element itself or the first following sibling with the given tag.
    private fun findSiblingByTag(element: Element?, tag: String): Element? {
        var n: Node? = element
        while (n != null) {
            // Only Element nodes are tested, so whitespace text between a key and its value is
            // stepped over.
            if ((n as? Element)?.tagName == tag) return n as Element
            n = n.nextSibling
        }
        return null
    }

    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        // A single-character input has that character XORed with 0x4d before decode sees it;
        // decode then changes the same array in place.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4d).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask cycles with period 7 over positions: index 9 gives 9 % 7 = 2, so mask 53.
            val mask = when (i % 7) {
                0 -> 76
                1 -> 113
                2 -> 53
                3 -> 54
                4 -> 4
                5 -> 98
                else -> 77
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning makes equal table entries share one String instance.
        return String(chars).intern()
    }

    // Decodes the string table: two length-prefixed chunk sequences, each with its own key.
    private val strings: Array<String> = run {
        // Fixed capacity of 51 slots, filled in order across both chunk sequences.
        val table = arrayOfNulls<String>(51)
        var index = 0
        var data = ""
        var length = "".length
        // The first chunk's length is set here; each later length is read from the character just
        // before its chunk.
        var chunkLength = '\''.code
        var offset = -1
        var key = 91
        var lastPart = false
        while (true) {
            // Steps past the length character so the substring starts at chunk data.
            offset++
            table[index++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                chunkLength = data[offset].code
                continue
            }
            // The second sequence ends the loop; the first one resets the state and switches the
            // key.
            if (lastPart) break
            data = ""
            length = "".length
            chunkLength = '\u000b'.code
            offset = -1
            key = 79
            lastPart = true
        }
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }
}
