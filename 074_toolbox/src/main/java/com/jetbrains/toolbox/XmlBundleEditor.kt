/*
 * Reads and rewrites an XML description file found under a bundle directory. Each public method
 * starts with parseDocument, which resolves the file, parses it and rejects a root element with an
 * unexpected tag. It then uses findElementsByKeys to collect key elements and findNextSiblingByTag
 * to reach the value element after each one. writeAppInfo replaces a fixed set of key/value pairs
 * with data from an AppInfo and saves the result to the same file, while locateLaunchPaths and
 * findExecutable only read. Every tag name and literal text comes from the strings table, which
 * the companion's init block fills once.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Utility for editing XML resource bundles.
 */
class XmlBundleEditor private constructor() {

    private fun createDocumentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        factory.setFeature(strings[27], false)
        return factory.newDocumentBuilder()
    }

    /**
     * A parse failure is passed to throwWrapped with a message that names the resolved file and
     * adds the original message, and the caught exception is passed along as well.
     */
    private fun parseDocument(bundlePath: File): Document {
        val pathToXml = resolveConfigFile(bundlePath)
        val context = strings[18] + pathToXml
        val document = try {
            FileExtractor.createBuilder().parse(pathToXml)
        } catch (ex: Throwable) {
            throwWrapped(context + strings[7] + ex.message, ex)
        }
        val rootElement = document.documentElement
        val tagName = rootElement.tagName
        if (tagName != strings[12]) {
            throwWrapped(strings[34] + tagName)
        }
        return document
    }

    private fun resolveConfigFile(bundlePath: File): File {
        return resolveChild(bundlePath, strings[32])
    }

    /**
     * Searches every descendant container with the strings[46] tag, and every key element inside
     * each one, for key text in keysToFind. LinkedHashMap keeps document order. If a key text
     * occurs twice, the later element replaces the earlier one, and keys that are not found are
     * simply absent.
     */
    private fun findElementsByKeys(
        doc: Document,
        keysToFind: Set<String>
    ): Map<String, Element> {
        val elements: MutableMap<String, Element> =
            LinkedHashMap<String, Element>()
        val documentElement = doc.documentElement

        val keysList = documentElement.getElementsByTagName(strings[46])

        for (i in 0 until keysList.length) {
            val keys = keysList.item(i) as? Element ?: continue
            val keyElements = keys.getElementsByTagName(strings[0])

            for (j in 0 until keyElements.length) {
                val keyEl = keyElements.item(j) as? Element ?: continue
                val keyValue = keyEl.textContent
                if (keysToFind.contains(keyValue)) {
                    elements[keyValue] = keyEl
                }
            }
        }
        return elements
    }

    fun writeAppInfo(path: File, parsed: AppInfo) {
        val root = parseDocument(path)

        val doc: Document = root
        val store: Map<String, Element> = findElementsByKeys(
            doc,
            setOf(
                strings[23],
                strings[22],
                strings[39],
                strings[29],
                strings[50],
                strings[47],
                strings[16]
            )
        )

        // Remove each found key together with the value element that follows it.
        for (element in store.values) {
            val parent = element.parentNode
            // The value is looked up while the key is still attached, because once the key is
            // removed its nextSibling no longer leads to the value.
            val valueElement = findNextSiblingByTag(element, strings[11])
            parent.removeChild(valueElement)
            parent.removeChild(element)
        }

        val documentElement = root.documentElement
        // New pairs go into the last direct child with the strings[17] tag, or into a fresh one
        // appended to the root. Seven key/value pairs follow, and parsed.name is written as the
        // value for three different keys.
        var rsRoot: Element? = findLastChildByTag(
            documentElement,
            strings[17]
        )

        if (rsRoot == null) {
            rsRoot = documentElement.appendChild(root.createElement(strings[17])) as Element
        }

        // Append the new key/value pairs.
        (rsRoot.appendChild(root.createElement(strings[41])) as Element).appendChild(root.createTextNode(strings[8]))
        (rsRoot.appendChild(root.createElement(strings[11])) as Element).appendChild(root.createTextNode(parsed.productCode))

        (rsRoot.appendChild(root.createElement(strings[41])) as Element).appendChild(root.createTextNode(strings[15]))
        (rsRoot.appendChild(root.createElement(strings[11])) as Element).appendChild(root.createTextNode("${strings[13]}${parsed.version}"))

        (rsRoot.appendChild(root.createElement(strings[41])) as Element).appendChild(root.createTextNode(strings[24]))
        (rsRoot.appendChild(root.createElement(strings[11])) as Element).appendChild(root.createTextNode(parsed.name))

        (rsRoot.appendChild(root.createElement(strings[41])) as Element).appendChild(root.createTextNode(strings[43]))
        (rsRoot.appendChild(root.createElement(strings[11])) as Element).appendChild(root.createTextNode(parsed.name))

        (rsRoot.appendChild(root.createElement(strings[41])) as Element).appendChild(root.createTextNode(strings[9]))
        (rsRoot.appendChild(root.createElement(strings[11])) as Element).appendChild(root.createTextNode(parsed.name))

        (rsRoot.appendChild(root.createElement(strings[41])) as Element).appendChild(root.createTextNode(strings[47]))
        (rsRoot.appendChild(root.createElement(strings[11])) as Element).appendChild(root.createTextNode(parsed.channel))

        (rsRoot.appendChild(root.createElement(strings[41])) as Element).appendChild(root.createTextNode(strings[33]))
        (rsRoot.appendChild(root.createElement(strings[11])) as Element).appendChild(root.createTextNode(parsed.buildNumber))

        // The edited DOM is written back to the same resolved file it was parsed from.
        XmlWriter.write(root, resolveConfigFile(path))
    }

    /**
     * The result defaults to a path under AppHolder.installDir and is replaced only by an entry
     * that passes every check below.
     */
    fun locateLaunchPaths(path: File): ExtractionResult {
        // Default launch path inside the install directory.
        var launchToolbox: String = resolveChild(
            AppHolder.installDir,
            strings[35]
        ).absolutePath

        // See if the extracted app's xml has an entry to execute.
        val doc: Document = parseDocument(path)

        val executable: Map<String, Element> =
            findElementsByKeys(
                doc,
                setOf(
                    strings[26]
                )
            )

        // The map holds one entry per distinct key text, so at most one entry can match here and
        // override the default.
        for (it in executable.keys) {
            if (it == strings[47]) {
                val valueElement: Element? = findNextSiblingByTag(executable[it], strings[28])
                var cachedInPath: String? = valueElement?.textContent

                // A missing value or one without the strings[31] prefix is logged and ignored,
                // which keeps the default path.
                if (cachedInPath == null || !cachedInPath.startsWith(strings[31])) {
                    Logger.a(strings[6] + cachedInPath)
                    continue
                }
                // The candidate is resolved inside the bundle directory and must exist as a
                // regular file, not a directory, before it is accepted.
                val linked = resolveChild(
                    path,
                    strings[45] + cachedInPath
                )
                if (!linked.isFile) {
                    Logger.a(strings[21] + linked)
                    continue
                }
                Logger.a(strings[20] + linked)
                launchToolbox = linked.absolutePath
            }
        }

        // Returns the bundle's absolute path together with the chosen launcher path.
        val parentRootPath = path.absolutePath
        return ExtractionResult(parentRootPath, launchToolbox)
    }

    /**
     * Returns null when the key is absent, the value is empty, or the resolved file is missing or
     * not executable. The candidate path is logged before these checks run.
     */
    fun findExecutable(appDirectory: File): File? {
        val doc = parseDocument(appDirectory)

        val executable: Map<String, Element> =
            findElementsByKeys(
                doc,
                setOf(
                    strings[49]
                )
            )


        val executableElement = executable[strings[30]] ?: return null

        val executableName = findNextSiblingByTag(executableElement, strings[11])?.textContent
        if (executableName.isNullOrEmpty()) return null

        val resolvedFile = resolveChild(appDirectory, strings[3] + executableName)
        Logger.a(strings[4] + resolvedFile.absolutePath)

        if (!resolvedFile.exists()) return null
        if (!resolvedFile.canExecute()) return null
        return resolvedFile
    }


    // Returns the start node itself or the first following sibling with the given tag.
    private fun findNextSiblingByTag(start: Element?, name: String): Element? {
        // The walk starts at start itself and skips non-element siblings such as whitespace text
        // nodes. A null start returns null at once.
        var sibling: Node? = start
        while (sibling != null) {
            if ((sibling as? Element)?.tagName == name) return sibling as Element?
            sibling = sibling!!.nextSibling
        }
        return null
    }

    private fun findLastChildByTag(parent: Element, name: String): Element? {
        // Only direct children are scanned, from the end, so with several matching children the
        // last one wins. An empty parent starts at i = -1 and returns null.
        var i = parent.childNodes.length - 1

        while (i >= 0) {
            val element = parent.childNodes.item(i) as? Element
            if (element?.tagName == name) return element
            i--
        }

        return null
    }

    companion object {
        private val strings: Array<String>

        // Applies the single-character mask used by the string table.
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code.toInt() xor 60).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string constant with the given key.
        private fun decodeString(key: Int, ciphertext: CharArray): String {
            // Same scheme as LongId but with other constants. With key 104 at index 3, 3 % 7 = 3
            // selects 44, and 104 xor 44 = 68 becomes the mask.
            for (i in ciphertext.indices) {
                ciphertext[i] = (ciphertext[i].code.toInt() xor (key xor when (i % 7) {
                    0 -> 105
                    1 -> 106
                    2 -> 70
                    3 -> 44
                    4 -> 75
                    5 -> 101
                    else -> 60
                })).toChar()
            }
            return String(ciphertext).intern()
        }

        init {
            val stringSize = 51
            strings = Array(stringSize) { "" }
            // The table is packed in two parts, each a run of length-prefixed chunks with its own key.
            var engine = ""
            var key = 104
            var currentSize = 0
            var position = -1
            var bytes = 3
            var lastPart = false
            while (true) {
                // The pre-increment runs before position + bytes is evaluated, so the first chunk
                // with position -1 and bytes 3 is substring(0, 3).
                val currentString = engine.substring(++position, position + bytes)
                strings[currentSize++] = decodeString(key, toXorChars(currentString))
                // After this step position points at the length character for the next chunk. Its
                // char code becomes the next chunk's length, and the next chunk starts one index
                // later.
                position += bytes
                if (position < engine.length) {
                    bytes = engine[position].code
                    continue
                }
                // When the first part is used up, the loop restarts once on the second part with
                // its own key and a first length of 18. It stops after the second part, and the
                // two parts together fill the 51 slots.
                if (lastPart) break
                lastPart = true
                engine = ""
                bytes = 18
                position = -1
                key = 110
            }
        }
    }
}
