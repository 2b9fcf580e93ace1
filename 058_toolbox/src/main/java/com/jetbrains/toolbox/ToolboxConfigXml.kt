/*
 * Reads and edits an XML configuration document located at a fixed path under a given file. Each
 * public method re-parses that document through parseDocument, which rejects any root tag other
 * than the expected one. collectMatchingElements indexes key elements by their text, and
 * findSiblingByTag steps forward from a key to its value element, which gives key/value pairs.
 * loadLaunchInfo and findExecutable read such pairs to locate files relative to the config file.
 * writeSettings replaces a fixed group of pairs with values from ToolboxSettings and writes the
 * document back. Every tag name and key comes from the strings table, which object initialization
 * fills before any method runs.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.a.W7
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Apart from the strings table it keeps no state, so its methods can be called in any order and
 * each call reads the file from disk again.
 */
object ToolboxConfigXml {
    // Table of encoded string constants, decoded once when the object is initialized
    private val strings: Array<String> = decodeStrings()

    /**
     * The version directory starts as a child of AppPaths.installParentDir and is replaced only by
     * a file that the document names, that has the expected prefix and that exists as a regular
     * file.
     */
    fun loadLaunchInfo(configFile: File): LaunchInfo {
        var versionDir = resolveChild(AppPaths.installParentDir, strings[50]).absolutePath
        val document = parseDocument(configFile)
        val registryEntries = collectMatchingElements(document, setOf(strings[26]))
        val registryKeys = registryEntries.keys
        // Map keys are unique, so this branch can match at most once per call.
        for (key in registryKeys) {
            if (key == strings[5]) {
                // The value is the first element whose tag is strings[34], searching forward from
                // the key itself; if there is none, the result is null.
                val stringValue = findSiblingByTag(registryEntries.get(key), strings[34])?.getTextContent()
                // A null or wrongly prefixed value is logged and skipped, which leaves the default
                // directory in place.
                if (stringValue == null || !stringValue.startsWith(strings[16])) {
                    W7.i.a("${strings[28]}$stringValue")
                    continue
                }
                val entryFile = resolveChild(configFile, "${strings[46]}${stringValue}")
                // A missing path or a directory is rejected in the same way as a bad value.
                if ((!entryFile.isFile)) {
                    W7.i.a("${strings[7]}$entryFile")
                    continue
                }
                W7.i.a("${strings[29]}$entryFile")
                versionDir = entryFile.absolutePath
            }
        }
        val configFilePath = configFile.absolutePath
	return LaunchInfo(configFilePath, versionDir)
    }

    /**
     * Yields a file only when the key is present, its value is non-empty, and the resolved file
     * exists and is executable; every other case gives null.
     */
    fun findExecutable(configFile: File): File? {
        val document = parseDocument(configFile)
        // If the key is missing, the safe call skips the lambda and produces null; the returns
        // inside the lambda exit findExecutable itself.
        val executableElement = collectMatchingElements(document, setOf(strings[2])).get(strings[44])?.let { versionEntry ->
            val value = findSiblingByTag(versionEntry, strings[19])?.getTextContent()
            if (value.isNullOrEmpty()) {
                return null
            }
            // As in loadLaunchInfo, the value is joined onto a fixed prefix and then resolved
            // against configFile.
            val version = resolveChild(configFile, "${strings[24]}${value}")
            W7.i.a("${strings[11]}${version.getAbsolutePath()}")
            if (version.exists()) {
                if (version.canExecute()) {
                    return version
                }
                return null
            }
            return null
        }
	return executableElement
    }

    /**
     * Removes each of seven keys together with its value element, appends eight fresh pairs to a
     * container, and saves the document to the path it was read from.
     */
    fun writeSettings(configFile: File, settings: ToolboxSettings) {
        val document = parseDocument(configFile)
        val existingKeys = setOf(strings[23], strings[1], strings[47],
        strings[6], strings[49], strings[5], strings[38])
        // collectMatchingElements keeps one element per key text, so if a key occurs twice only
        // its last occurrence is removed.
        val elementsToRemove = collectMatchingElements(document, existingKeys).values
        elementsToRemove.iterator().let {
            while (it.hasNext()) {
                val element = it.next()
                val parent = element.getParentNode()
                // The value is found while the key is still attached, because a detached node has
                // no next sibling to walk to.
                parent.removeChild(findSiblingByTag(element, strings[19]))
                parent.removeChild(element)
            }
        }
        val plist = document.getDocumentElement()
        // Reuses the last direct child tagged strings[42] if one exists; otherwise it appends a
        // new strings[37] element to the root.
        val dictionary = findChildByTag(plist, strings[42]) ?: plist.appendChild(document.createElement(strings[37])) as Element
        (dictionary.appendChild(document.createElement(strings[39])) as Element).appendChild(document.createTextNode(strings[36]))
        (dictionary.appendChild(document.createElement(strings[19])) as Element).appendChild(document.createTextNode(settings.primaryValue()))
        (dictionary.appendChild(document.createElement(strings[25])) as Element).appendChild(document.createTextNode(strings[0]))
        (dictionary.appendChild(document.createElement(strings[19])) as Element).appendChild(document.createTextNode("${strings[30]}${settings.prefixedValue()}"))
        (dictionary.appendChild(document.createElement(strings[25])) as Element).appendChild(document.createTextNode(strings[9]))
        (dictionary.appendChild(document.createElement(strings[19])) as Element).appendChild(document.createTextNode(settings.sharedValue()))
        (dictionary.appendChild(document.createElement(strings[25])) as Element).appendChild(document.createTextNode(strings[27]))
        (dictionary.appendChild(document.createElement(strings[19])) as Element).appendChild(document.createTextNode(settings.sharedValue()))
        (dictionary.appendChild(document.createElement(strings[25])) as Element).appendChild(document.createTextNode(strings[4]))
        (dictionary.appendChild(document.createElement(strings[19])) as Element).appendChild(document.createTextNode(settings.sharedValue()))
        (dictionary.appendChild(document.createElement(strings[25])) as Element).appendChild(document.createTextNode(strings[5]))
        (dictionary.appendChild(document.createElement(strings[19])) as Element).appendChild(document.createTextNode(settings.secondaryValue()))
        (dictionary.appendChild(document.createElement(strings[25])) as Element).appendChild(document.createTextNode(strings[48]))
        (dictionary.appendChild(document.createElement(strings[19])) as Element).appendChild(document.createTextNode(settings.lastValue()))
        XmlWriter.writeXml(document, resolveFile(configFile))
    }

    /**
     * fail must return Nothing for document to be typed Document, so any parse or I/O failure ends
     * the call with the path and the exception message.
     */
    private fun parseDocument(configFile: File): Document {
        val xmlFile = resolveFile(configFile)
        val loadError = "${strings[8]}$xmlFile"
        val document = try {
            DocumentBuilderHolder.getParser().parse(xmlFile)
        } catch (exception: Throwable) {
            fail("$loadError${strings[15]}${exception.message}", exception)
        }
        // A document that parses cleanly but has another root tag is still rejected.
        val rootTag = document.getDocumentElement().getTagName()
        if (rootTag != strings[3]) {
            fail("${strings[45]}$rootTag")
        }
        return document
    }

    /**
     * Reads and writes share this one resolved path.
     */
    private fun resolveFile(configFile: File): File {
	return resolveChild(configFile, strings[14])
    }

    /**
     * External general and parameter entities are disabled, together with a further feature named
     * by strings[21], so the parser does not load outside entity content.
     */
    private fun createDocumentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        factory.setNamespaceAware(true)
        factory.setFeature(strings[21], false)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        return factory.newDocumentBuilder()
    }

    /**
     * Searches every container tagged strings[37] anywhere under the root, and keys tagged
     * strings[25] at any depth inside it; a later match for the same text overwrites an earlier
     * one, so with two containers holding the key, the second wins.
     */
    private fun collectMatchingElements(document: Document, keysToFind: Set<String>): MutableMap<String, Element> {
        val elements = mutableMapOf<String, Element>()
        val plistElement = document.getDocumentElement()
        val keysElements = plistElement.getElementsByTagName(strings[37])
        for (index in 0 until keysElements.length) {
            val keyNode = keysElements.item(index) as? Element
            if (keyNode != null) {
                val keyElement = keyNode as Element
                val keyValueElements = keyElement.getElementsByTagName(strings[25])
                for (keyIndex in 0 until keyValueElements.length) {
                    val keyItem = keyValueElements.item(keyIndex) as? Element
                    if (keyItem != null) {
                        val keyElement = keyItem as Element
                        val keyText = keyElement.textContent
                        if (keysToFind.contains(keyText)) {
                            elements.put(keyText, keyElement)
                        }
                    }
                }
            }
        }
        return elements
    }

    /**
     * The walk starts at element itself, so a matching element returns itself, and a null start
     * returns null. Text nodes have no tag and are passed over.
     */
    private fun findSiblingByTag(element: Element?, tagName: String): Element? {
        var sibling: Node? = element
        while (sibling != null) {
            val siblingElement = sibling as? Element
            val siblingTag = siblingElement?.getTagName() ?: null
            if (siblingTag == tagName) {
                return siblingElement
            }
            sibling = sibling.getNextSibling()
        }
        return null
    }

    /**
     * Children are scanned from last to first, so the last matching direct child is returned;
     * deeper descendants are never checked.
     */
    private fun findChildByTag(element: Element, tagName: String): Element? {
        val childIndices = 0 until element.getChildNodes().length
        for (i in childIndices.reversed()) {
            val childElement = element.getChildNodes().item(i) as? Element
            val childTag = childElement?.getTagName() ?: null
            if (childTag == tagName) {
                return childElement
            }
        }
        return null
    }

    /**
     * The second blob continues at the index where the first stopped, and the unchecked cast
     * depends on the two blobs together filling all 51 slots.
     */
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(51)
        val next = decodeBlob("", 0x12, 68, table, 0)
        decodeBlob("", 0x1a, 10, table, next)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // Each blob is a run of chunks; every chunk after the first is preceded by a char holding its length
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        // Returns the next free index; for firstLength 4 and a blob of 4+1+3 chars, it decodes
        // chunks 0..4 and 5..8, stops at index 8, and returns start+2.
        var count = start
        var length = firstLength
        var index = 0
        while (true) {
            table[count++] = xorDecode(key, toChars(blob.substring(index, index + length)))
            index += length
            if (index >= blob.length) {
                return count
            }
            length = blob[index].toInt()
            index++
        }
    }

    private fun toChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only one-character chunks get this extra xor with 0x15, applied before the positional
        // decoding.
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x15).toChar()
        }
        return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every seven characters; position 8 gives 8 % 7 = 1, so it uses 12,
            // which is then xored with key.
            val mask = when (i % 7) {
                0 -> 43
                1 -> 12
                2 -> 31
                3 -> 86
                4 -> 24
                5 -> 117
                else -> 21
            }
            chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }

}
