/*
 * Reads and edits an XML manifest found inside a bundle directory given by the caller.
 * parseDocument loads that manifest and checks its root tag. collectElementsByKey finds key
 * elements by their text. The public methods then pair each key with the value element that
 * follows it, so they can rewrite metadata, pick a server path or locate an executable. All tag
 * names, key texts and log messages come from the companion's strings table, which is filled once
 * when the class is initialised.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.tinylog.b.VX
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class ManifestXml private constructor() {

    /**
     * Every public method goes through here, so each call reparses the manifest from disk. Any
     * parse failure is reported with the file path and the throwable's message joined into one
     * text.
     */
    private fun parseDocument(bundlePath: File): Document {
        val file = getManifestFile(bundlePath)
        val errorMsg = strings[19] + file
        val doc = try {
            XmlDocumentBuilder.get().parse(file)
        } catch (t: Throwable) {
            val message = errorMsg + strings[42] + t.message
            ErrorReporter.report(message, t)
        }
        // A document that parses but has an unexpected root tag is still reported, and the message
        // includes the tag that was actually found.
        val rootTag = doc.documentElement.tagName
        if(rootTag != strings[2]) {
            val message = strings[40] + rootTag
            ErrorReporter.report(message)
        }
        return doc
    }

    /**
     * The manifest's location is always the same fixed child name under the bundle path, so
     * reading and saving use the same file.
     */
    private fun getManifestFile(bundlePath: File) = bundlePath.resolveChild(strings[35])

    /**
     * getElementsByTagName matches descendants at any depth, not only direct children. A key
     * nested deeper inside a container element is therefore still found.
     */
    private fun collectElementsByKey(doc: Document, keysToFind: Set<String>): Map<String, Element> {
        val found = mutableMapOf<String, Element>()
        val children = doc.documentElement.getElementsByTagName(strings[43])
        for (n in 0 until children.length) {
            val parent = children.item(n) as? Element ?: continue
            val candidates = parent.getElementsByTagName(strings[32])
            for (i in 0 until candidates.length) {
                val keyEl = candidates.item(i) as? Element ?: continue
                val v = keyEl.textContent
                // Only exact matches of the whole text count. If the same key text appears twice,
                // the later element replaces the earlier one in the map.
                if (v in keysToFind) found[v] = keyEl
            }
        }
        return found
    }

    /**
     * Removes any existing entries for a fixed set of keys before appending fresh key and value
     * elements. Running it twice therefore leaves one copy of each pair instead of duplicates.
     */
    fun writeMetadata(path: File, parsed: FiveStringRecord) {
        val doc = parseDocument(path)
        val keyValues = setOf(strings[11], strings[24], strings[26], strings[1], strings[46], strings[23], strings[49])
        val elementsByKey = collectElementsByKey(doc, keyValues)
        // Each key's value is the next following sibling with the value tag. The value is removed
        // before the key itself, while the key still gives the starting point for the sibling
        // walk.
        for (el in elementsByKey.values) {
            val parent = el.parentNode
            val nextElement = findNextSiblingByTag(el, strings[16])
            parent.removeChild(nextElement)
            parent.removeChild(el)
        }
        // New entries go into the last direct child of the root that carries the looked-up tag. If
        // the root has no such child, a new container is created and appended to the root.
        val dict = findLastChildByTag(doc.documentElement, strings[18])
            ?: doc.documentElement.appendChild(doc.createElement(strings[43])) as Element

        // The elements are appended in order, so each key element is immediately followed by its
        // value. This is the layout that findNextSiblingByTag relies on when reading the manifest
        // back.
        val el1 = dict.appendChild(doc.createElement(strings[48])) as Element
        el1.appendChild(doc.createTextNode(strings[38]))

        val el2 = dict.appendChild(doc.createElement(strings[37])) as Element
        el2.appendChild(doc.createTextNode(parsed.first))

        val elAppAuth = dict.appendChild(doc.createElement(strings[32])) as Element
        elAppAuth.appendChild(doc.createTextNode(strings[17]))

        val elAuthVal = dict.appendChild(doc.createElement(strings[37])) as Element
        elAuthVal.appendChild(doc.createTextNode(strings[20] + parsed.second))

        val elKey = dict.appendChild(doc.createElement(strings[32])) as Element
        elKey.appendChild(doc.createTextNode(strings[41]))

        val elVal = dict.appendChild(doc.createElement(strings[37])) as Element
        elVal.appendChild(doc.createTextNode(parsed.third))

        val elKey2 = dict.appendChild(doc.createElement(strings[32])) as Element
        elKey2.appendChild(doc.createTextNode(strings[6]))

        val elVal2 = dict.appendChild(doc.createElement(strings[37])) as Element
        elVal2.appendChild(doc.createTextNode(parsed.third))

        val elKey3 = dict.appendChild(doc.createElement(strings[32])) as Element
        elKey3.appendChild(doc.createTextNode(strings[0]))

        val elVal3 = dict.appendChild(doc.createElement(strings[37])) as Element
        elVal3.appendChild(doc.createTextNode(parsed.third))

        val elKey4 = dict.appendChild(doc.createElement(strings[32])) as Element
        elKey4.appendChild(doc.createTextNode(strings[45]))

        val elVal4 = dict.appendChild(doc.createElement(strings[37])) as Element
        elVal4.appendChild(doc.createTextNode(parsed.fifth))

        val elKey5 = dict.appendChild(doc.createElement(strings[32])) as Element
        elKey5.appendChild(doc.createTextNode(strings[34]))

        val elVal5 = dict.appendChild(doc.createElement(strings[37])) as Element
        elVal5.appendChild(doc.createTextNode(parsed.fourth))

        // The modified DOM is written back over the same manifest file it was read from.
        XmlWriter.saveDocument(doc, getManifestFile(path))
    }

    /**
     * Starts with a default server path under the application root. It replaces that path only
     * when the manifest names an existing file inside the bundle.
     */
    fun readPaths(path: File): NameValuePair {
        var serverPath = AppPaths.instance.appRootDir.resolveChild(strings[27]).absolutePath
        val doc = parseDocument(path)
        val found = collectElementsByKey(doc, setOf(strings[45]))
        // continue skips to the next found key. The result then keeps whatever serverPath held
        // before.
        for (key in found.keys) {
            val el = found[key]
            when (key) {
                strings[45] -> {
                    val id = findNextSiblingByTag(el, strings[37])?.textContent
                    // The value must be present and must start with a required prefix. Otherwise
                    // the value is logged and ignored.
                    if(id == null || !id.startsWith(strings[4])) {
                        VX.j.a(strings[10] + id)
                        continue
                    }
                    val fp = path.resolveChild(strings[12] + id)
                    if(!fp.isFile) {
                        VX.j.a(strings[5] + fp)
                        continue
                    }
                    VX.j.a(strings[15] + fp)
                    serverPath = fp.absolutePath
                }
            }
        }
        // The first part of the result is always the bundle's absolute path. The second part is
        // either the default or the validated file.
        return NameValuePair(path.absolutePath, serverPath)
    }

    /**
     * Builds a namespace-aware parser and switches off one parser feature named in the strings
     * table.
     */
    @Throws(ParserConfigurationException::class)
    private fun createDocumentBuilder(): DocumentBuilder {
        val dbf = DocumentBuilderFactory.newInstance()
        dbf.isNamespaceAware = true
        dbf.setFeature(strings[28], false)
        return dbf.newDocumentBuilder()
    }

    /**
     * Returns null at the first failed step: a missing key, an empty value, a file that does not
     * exist or a file that is not executable. It returns a file only when all checks pass.
     */
    fun findExecutable(appDirectory: File): File? {
        val document = parseDocument(appDirectory)
        val elements = collectElementsByKey(document, setOf(strings[7]))
        val el = elements[strings[44]] ?: return null
        var exeName = findNextSiblingByTag(el, strings[37])?.textContent
        if(exeName.isNullOrEmpty()) return null
        exeName = strings[9] + exeName
        // The executable's name is a fixed prefix plus the manifest value, resolved against the
        // application directory.
        val fp = appDirectory.resolveChild(exeName)
        VX.j.a(strings[21] + fp.absolutePath)
        if (!fp.exists()) return null
        if (!fp.canExecute()) return null
        return fp
    }

    /**
     * The walk begins at start itself, so a start whose tag already matches is returned as is. A
     * null start, or reaching the end of the siblings, gives null.
     */
    private fun findNextSiblingByTag(start: Element?, name: String): Element? {
        var cursor: Node? = start
        while (cursor != null) {
            if ((cursor as? Element)?.tagName == name) break
            cursor = cursor.nextSibling
        }
        return cursor as? Element
    }

    /**
     * Scans only direct children, from the last one backward. With three children whose tags are
     * a, b and a, a search for a returns the child at index 2.
     */
    private fun findLastChildByTag(start: Element, name: String): Element? {
        var n = start.childNodes.length - 1
        while(n >= 0) {
            val node = start.childNodes.item(n) as? Element
            if(node?.tagName == name) return node
            n -= 1
        }
        return null
    }

    companion object {
        // Encrypted string table, decrypted at class-init (see decryptString).
        private val strings: Array<String>

        /**
         * The table is read in chunks. Each chunk is decoded with the current key, and after a
         * first pass the loop switches to a second encoded text with its own starting chunk length
         * and key.
         */
        init {
            val table = arrayOfNulls<String>(51)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 0x1a
            var index = -1
            var key = 0x5f
            var lastPart = false
            while (true) {
                index++
                table[count++] = decryptString(key, chunkChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    // the char after each chunk holds the next chunk's length
                    chunkLength = encoded[index].code
                    continue
                }
                if (lastPart) break
                encoded = ""
                length = encoded.length
                chunkLength = 0x13
                index = -1
                key = 0x15
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * A one-character chunk gets an extra XOR with 0x19 before the general decoding step.
         */
        private fun chunkChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a mask picked by its position modulo
         * 7. For example, position 9 gives 9 % 7 = 2, so the mask is 0x38.
         */
        private fun decryptString(n: Int, s: CharArray): String {
            val key = n
            var i = 0
            while (i < s.size) {
                val mask = when (i % 7) {
                    0 -> 0x61
                    1 -> 0x4c
                    2 -> 0x38
                    3 -> 0x6b
                    4 -> 0x19
                    5 -> 0x2e
                    else -> 0x19
                }
                s[i] = (s[i].code xor (key xor mask)).toChar()
                i += 1
            }
            // Interning makes equal decoded strings share one instance.
            return String(s).intern()
        }
    }
}
