/*
 * Reads and edits an XML settings file found under a given path, and pulls an image path and an
 * executable path out of it. Each public method starts with parseDocument, which resolves the
 * file, parses it and checks the root tag. collectMatchingElements then finds key elements by
 * their text, and findSiblingByTag picks the value element that follows a key. Every tag name and
 * key text comes from the strings table, which the companion's init fills when the class loads.
 * writeSettings is the only method that changes the document and saves it.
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
 * The private constructor means no code outside this class can create an instance.
 */
class XmlConfigManager private constructor() {

    /**
     * Any parse failure, such as a missing or malformed file, goes to fatalError with the resolved
     * path and the cause's message. A root tag other than strings[3] is also reported through
     * fatalError.
     */
    private fun parseDocument(f: File): Document {
        val xmlFile = resolveXmlFile(f)
        val errMsg = strings[50] + xmlFile
        val parsed = try {
            val documentBuilder = DocumentBuilders.documentBuilder()
            documentBuilder.parse(xmlFile)
        } catch (th: Throwable) {
            fatalError(errMsg + strings[23] + th.message, th)
        }
        val tagName = parsed.documentElement.tagName
        if (tagName != strings[3]) {
            fatalError(strings[14] + tagName)
        }
        return parsed
    }

    fun writeSettings(f: File, m: AppBundleInfo) {
        val doc = parseDocument(f)
        val tagsToRemove = setOf(
            strings[11],
            strings[18],
            strings[46],
            strings[2],
            strings[16],
            strings[1],
            strings[30],
        )
        val removalCandidates = collectMatchingElements(doc, tagsToRemove)
        // Drop each matching key together with the value element that follows it
        for (x in removalCandidates.values) {
            val parent = x.parentNode
            // findSiblingByTag checks x itself before its following siblings, so this is the first
            // strings[40] element at or after the key.
            val next = findSiblingByTag(x, strings[40])
            parent.removeChild(next)
            parent.removeChild(x)
        }
        // findChildByTag returns the last direct child of the root with tag strings[12]. If there
        // is none, a new strings[27] element is appended to the root and used instead.
        val dict: Element = findChildByTag(doc.documentElement, strings[12])
            ?: doc.documentElement.appendChild(doc.createElement(strings[27])) as Element
        // Each name element is followed directly by a strings[40] value element. The first name
        // uses tag strings[8] and the rest use strings[48], and m.version is written under three
        // different names.
        var keyElem = dict.appendChild(doc.createElement(strings[8]))
        keyElem.appendChild(doc.createTextNode(strings[13]))
        keyElem = dict.appendChild(doc.createElement(strings[40]))
        keyElem.appendChild(doc.createTextNode(m.bundleName))
        keyElem = dict.appendChild(doc.createElement(strings[48]))
        keyElem.appendChild(doc.createTextNode(strings[28]))
        keyElem = dict.appendChild(doc.createElement(strings[40]))
        keyElem.appendChild(doc.createTextNode(strings[49] + m.bundleIdentifier))
        keyElem = dict.appendChild(doc.createElement(strings[48]))
        keyElem.appendChild(doc.createTextNode(strings[47]))
        keyElem = dict.appendChild(doc.createElement(strings[40]))
        keyElem.appendChild(doc.createTextNode(m.version))
        keyElem = dict.appendChild(doc.createElement(strings[48]))
        keyElem.appendChild(doc.createTextNode(strings[19]))
        keyElem = dict.appendChild(doc.createElement(strings[40]))
        keyElem.appendChild(doc.createTextNode(m.version))
        keyElem = dict.appendChild(doc.createElement(strings[48]))
        keyElem.appendChild(doc.createTextNode(strings[6]))
        keyElem = dict.appendChild(doc.createElement(strings[40]))
        keyElem.appendChild(doc.createTextNode(m.version))
        keyElem = dict.appendChild(doc.createElement(strings[48]))
        keyElem.appendChild(doc.createTextNode(strings[1]))
        keyElem = dict.appendChild(doc.createElement(strings[40]))
        keyElem.appendChild(doc.createTextNode(m.iconFilePath))
        keyElem = dict.appendChild(doc.createElement(strings[48]))
        keyElem.appendChild(doc.createTextNode(strings[22]))
        keyElem = dict.appendChild(doc.createElement(strings[40]))
        keyElem.appendChild(doc.createTextNode(m.targetLocation))
        // The document is saved to the same resolved path that parseDocument read.
        val target = resolveXmlFile(f)
        doc.writeToFile(target)
    }

    /**
     * The image path starts as a file under the app parent directory. It is replaced only when a
     * matched value begins with the strings[38] prefix and resolves to an existing file. Rejected
     * values are logged, and the default or earlier accepted path is kept.
     */
    fun readLocations(xmlPath: File): ShortcutInfo {
        var pngPath = resolve(AppDirectories.instance.getParentDir(), strings[10]).absolutePath
        val doc = parseDocument(xmlPath)
        val keys = setOf(
            strings[32],
        )
        val matchingElems = collectMatchingElements(doc, keys)
        // Each matched key text appears once here, since collectMatchingElements keeps one element
        // per text.
        for (key in matchingElems.keys) {
            when (key) {
                strings[1] -> {
                    val elem = matchingElems[key]
                    val nextElem = findSiblingByTag(elem, strings[40])
                    val ipngAssname = nextElem?.textContent
                    if (ipngAssname == null || !ipngAssname.startsWith(strings[38])) {
                        W7.i.a(strings[44] + ipngAssname)
                        continue
                    }
                    // The accepted value is joined to the strings[21] prefix, and the result is
                    // resolved against xmlPath.
                    val pngFile = resolve(xmlPath, strings[21] + ipngAssname)
                    if (!pngFile.isFile()) {
                        W7.i.a(strings[31] + pngFile)
                        continue
                    }
                    W7.i.a(strings[33] + pngFile)
                    pngPath = pngFile.absolutePath
                }
            }
        }
        return ShortcutInfo(xmlPath.absolutePath, pngPath)
    }

    /**
     * Returns null at the first check that fails: key not found, value missing or empty, file
     * absent, or file not executable. Otherwise it returns the resolved file.
     */
    fun findExecutable(f: File): File? {
        val doc = parseDocument(f)
        val tagsToRemove = setOf(
            strings[43],
        )
        val removalCandidates = collectMatchingElements(doc, tagsToRemove)
        val plistNode = removalCandidates[strings[45]]
        if (plistNode == null) {
            return null
        }
        val elem = findSiblingByTag(plistNode, strings[25])
        val bundleExecutable = elem?.textContent
        if (bundleExecutable == null || bundleExecutable.isEmpty()) {
            return null
        }
        // The path is logged before the existence and execute checks, so a rejected candidate
        // still shows up in the log.
        val f = resolve(f, strings[29] + bundleExecutable)
        W7.i.a(strings[7] + f.absolutePath)
        if (!f.exists()) {
            return null
        }
        if (!f.canExecute()) {
            return null
        }
        return f
    }

    /**
     * Scans every strings[27] element anywhere under the root, and every strings[48] element
     * anywhere inside those. getElementsByTagName searches all descendants, so nested containers
     * are scanned more than once. When two keys share a text, the later one in document order
     * replaces the earlier. An empty wantedTags gives an empty map.
     */
    private fun collectMatchingElements(doc: Document, wantedTags: Set<String>): Map<String, Element> {
        val elems = mutableMapOf<String, Element>()
        val root = doc.documentElement
        val nodes = root.getElementsByTagName(strings[27])
        for (n in 0 until nodes.length) {
            val node = nodes.item(n)
            if (node !is Element) {
                continue
            }
            val keys = node.getElementsByTagName(strings[48])
            for (k in 0 until keys.length) {
                val keyNode = keys.item(k)
                if (keyNode !is Element) {
                    continue
                }
                val keyString = keyNode.textContent
                if (wantedTags.contains(keyString)) {
                    elems[keyString] = keyNode
                }
            }
        }
        return elems
    }

    /**
     * Builds a namespace-aware parser with the feature named by strings[24] turned off.
     */
    private fun newDocumentBuilder(): DocumentBuilder {
        val documentBuilderFactory = DocumentBuilderFactory.newInstance()
        documentBuilderFactory.setNamespaceAware(true)
        documentBuilderFactory.setFeature(strings[24], false)
        return documentBuilderFactory.newDocumentBuilder()
    }

    companion object {
        private val strings: Array<String>

        /**
         * Returns a fresh char array, which unscramble then masks in place.
         */
        private fun String.toXorChars() = toCharArray().apply {
            // Single-character chunks get an extra mask on their only character
            if (size < 2) {
                this[0] = (this[0].code xor 0xb).toChar()
            }

        }

        /**
         * Each char is XORed with k combined with a mask that repeats every seven positions, so
         * char 7 gets the same mask as char 0. Results are interned, so equal entries share one
         * instance.
         */
        private fun String.unscramble(k: Int): String {
            val chars = this.toXorChars()
            for ((i, c) in chars.withIndex()) {
                val a = when (i % 7) {
                    0 -> 10
                    1 -> 12
                    2 -> 78
                    3 -> 117
                    4 -> 19
                    5 -> 100
                    else -> 11
                }
                chars[i] = (c.code xor (k xor a)).toChar()
            }
            return String(chars).intern()
        }

        init {
            // Two encoded tables of length-prefixed chunks; each table has its own key
            val decoded = arrayOfNulls<String>(51)
            var count = 0
            var source = ""
            var length = source.length
            // Only the first chunk's length is set here. Every later length is read from the char
            // just after the previous chunk.
            var chunkLength = 10
            // Starting at -1 lets the increment at the loop top skip each prefix char. With
            // chunkLength 10, the first chunk is source[0..9], the next length is read at 10, and
            // the next chunk starts at 11.
            var index = -1
            var key = 24
            var lastTable = false
            while (true) {
                index++
                decoded[count++] = source.substring(index, index + chunkLength).unscramble(key)
                index += chunkLength
                if (index < length) {
                    chunkLength = source[index].code
                    continue
                }
                // When the first table runs out, the second is loaded with its own first length
                // and key. When that one also runs out, the loop ends.
                if (lastTable) {
                    break
                }
                source = ""
                length = source.length
                chunkLength = 31
                index = -1
                key = 108
                lastTable = true
            }
            // The cast assumes the two tables together fill all 51 slots.
            @Suppress("UNCHECKED_CAST")
            val table = decoded as Array<String>
            strings = table
        }

        /**
         * Every method reads or writes this same file: the strings[39] entry resolved against f.
         */
        private fun resolveXmlFile(f: File): File {
            return resolve(f, strings[39])
        }

        /**
         * Checks n itself and then its following siblings, returning the first element with the
         * tag. A null n gives null.
         */
        private fun findSiblingByTag(n: Element?, tag: String): Element? {
            var sibNode: Node? = n
            while (sibNode != null) {
                if ((sibNode as? Element)?.tagName == tag) {
                    return sibNode as Element
                }
                sibNode = sibNode.nextSibling
            }
            return null
        }

        /**
         * Scans direct children from last to first, so the last matching child is returned. Deeper
         * descendants are never checked.
         */
        private fun findChildByTag(node: Element, tag: String): Element? {
            var i = node.childNodes.length
            while (--i >= 0) {
                val n = node.childNodes.item(i)
                if ((n as? Element)?.tagName == tag) {
                    return n as Element
                }
            }
            return null
        }
    }

}
