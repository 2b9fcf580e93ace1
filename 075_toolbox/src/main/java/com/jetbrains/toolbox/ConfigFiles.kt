/*
 * Reads and rewrites an XML configuration file that resolveFile locates inside the given
 * directory, treating its content as name elements each followed by a value element. Every public
 * method first calls parseDocument, which loads the file and rejects a document whose root tag
 * differs from the expected one. collectMatchingElements finds name elements by their text, and
 * findSiblingByTag walks forward from one of them to its value element. writeSettings removes old
 * entries, appends fresh name/value pairs and saves through XmlWriter, while readPaths and
 * findExecutable only read values and resolve them against the directory. All literal tag and key
 * names come from the companion's strings table, which is built once when the companion is
 * initialized.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.a.W7
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class ConfigFiles private constructor() {

    /**
     * Rewrites the file in place: it parses the file, drops the stale entries, appends new ones
     * and writes the result back to the same path that parseDocument read.
     */
    fun writeSettings(jreDir: File, config: ConfigData) {
        val doc = parseDocument(jreDir)
        // Because the map keeps one element per name, and a later duplicate replaces an earlier
        // one, only the last occurrence of each listed name is removed.
        val typeByName = collectMatchingElements(
            doc,
            setOf(
                strings[39], strings[34], strings[48], strings[12], strings[28],
                strings[24], strings[44]
            )
        )
        for (elem in typeByName.values) {
            val parent = elem.getParentNode()
            // The value element is detached before its name element, because findSiblingByTag
            // walks from the name element and needs it still in the tree.
            parent.removeChild(findSiblingByTag(elem, strings[20]))
            parent.removeChild(elem)
        }
        // Only direct children of the root are searched. If none matches, a new element is
        // appended to the root and used as the container.
        val arches = findChildByTag(doc.getDocumentElement(), strings[31])
            ?: doc.getDocumentElement().appendChild(doc.createElement(strings[2])) as Element
        // Each element is appended at the end of the container, so every name element sits
        // directly before its value element. This is the order that findSiblingByTag relies on
        // when the file is read back.
        val item = arches.appendChild(doc.createElement(strings[50])) as Element
        item.appendChild(doc.createTextNode(strings[10]))
        val itemValue = arches.appendChild(doc.createElement(strings[20])) as Element
        itemValue.appendChild(doc.createTextNode(config.getBundleName()))
        val os = arches.appendChild(doc.createElement(strings[0])) as Element
        os.appendChild(doc.createTextNode(strings[5]))
        val osValue = arches.appendChild(doc.createElement(strings[20])) as Element
        // The stored value is a fixed prefix followed by the bundle identifier, not the bare
        // identifier.
        osValue.appendChild(doc.createTextNode(strings[3] + config.getBundleIdentifier()))
        // The next three entries all receive config.getVersion() as their value.
        val buildNumber = arches.appendChild(doc.createElement(strings[0])) as Element
        buildNumber.appendChild(doc.createTextNode(strings[32]))
        val buildNumberValue = arches.appendChild(doc.createElement(strings[20])) as Element
        buildNumberValue.appendChild(doc.createTextNode(config.getVersion()))
        val targetType = arches.appendChild(doc.createElement(strings[0])) as Element
        targetType.appendChild(doc.createTextNode(strings[46]))
        val targetTypeValue = arches.appendChild(doc.createElement(strings[20])) as Element
        targetTypeValue.appendChild(doc.createTextNode(config.getVersion()))
        val featureBundleId = arches.appendChild(doc.createElement(strings[0])) as Element
        featureBundleId.appendChild(doc.createTextNode(strings[1]))
        val featureBundleIdValue = arches.appendChild(doc.createElement(strings[20])) as Element
        featureBundleIdValue.appendChild(doc.createTextNode(config.getVersion()))
        val mainBundleId = arches.appendChild(doc.createElement(strings[0])) as Element
        mainBundleId.appendChild(doc.createTextNode(strings[4]))
        val mainBundleIdValue = arches.appendChild(doc.createElement(strings[20])) as Element
        mainBundleIdValue.appendChild(doc.createTextNode(config.getMainBundleIdentifier()))
        val iconFilePath = arches.appendChild(doc.createElement(strings[0])) as Element
        iconFilePath.appendChild(doc.createTextNode(strings[29]))
        val iconFilePathValue = arches.appendChild(doc.createElement(strings[20])) as Element
        iconFilePathValue.appendChild(doc.createTextNode(config.getIconFilePath()))
        XmlWriter.writeDocument(doc, resolveFile(jreDir))
    }

    /**
     * Returns the directory's absolute path together with a config path. The config path falls
     * back to a child of AppPaths.getParentDir() unless a valid entry overrides it.
     */
    fun readPaths(jreDir: File): PathPair {
        var configDir = FileUtils.resolveChild(AppPaths.getParentDir(), strings[49]).absolutePath
        val doc = parseDocument(jreDir)
        val typeByName = collectMatchingElements(doc, setOf(strings[4]))
        for (nodeName in typeByName.keys) {
            // The map holds at most one entry for this name, so the override below can happen at
            // most once.
            if (nodeName == strings[4]) {
                val sibling = findSiblingByTag(typeByName.get(nodeName), strings[20])
                val value = if (sibling == null) null else sibling.getTextContent()
                // A missing value element, or a value without the required prefix, is logged and
                // skipped, and the default path is kept.
                if (value == null || !value.startsWith(strings[38])) {
                    W7.i.a(strings[36] + value)
                    continue
                }
                // The value is resolved against jreDir after a fixed prefix is prepended. The
                // result replaces the default only if it names an existing regular file.
                val configFile = FileUtils.resolveChild(jreDir, strings[45] + value)
                if (!configFile.isFile()) {
                    W7.i.a(strings[15] + configFile)
                    continue
                }
                W7.i.a(strings[17] + configFile)
                configDir = configFile.absolutePath
            }
        }
        return PathPair(jreDir.absolutePath, configDir)
    }

    /**
     * Builds a namespace-aware parser with one feature from the table turned off and external
     * general and parameter entities disabled.
     */
    private fun createDocumentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        factory.apply {
            isNamespaceAware = true
            setFeature(strings[23], false)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }
        return factory.newDocumentBuilder()
    }

    /**
     * Returns null whenever the entry is absent, its value is null or empty, or the resolved file
     * does not exist or cannot be executed. The resolved path is logged before those file checks
     * run.
     */
    fun findExecutable(jreDir: File): File? {
        val doc = parseDocument(jreDir)
        val element = collectMatchingElements(doc, setOf(strings[26]))
        val extInfo = element.get(strings[22])
        if (extInfo != null) {
            val urlNode = findSiblingByTag(extInfo, strings[9])
            val urlValue: String? = if (urlNode == null) null else urlNode.getTextContent()
            if (urlValue.isNullOrEmpty()) {
                return null
            }
            val exe = FileUtils.resolveChild(jreDir, strings[16] + urlValue)
            W7.i.a(strings[47] + exe.absolutePath)
            if (!exe.exists()) {
                return null
            }
            if (!exe.canExecute()) {
                return null
            }
            return exe
        }
        return null
    }

    /**
     * Any Throwable from parsing is passed to fail together with the file path and the message. A
     * well-formed document is also rejected when its root tag does not match.
     */
    private fun parseDocument(jreDir: File): Document {
        val configFile: File = resolveFile(jreDir)
        val errorPrefix = strings[7] + configFile
        val document: Document = try {
            XmlParsers.getDocumentBuilder().parse(configFile)
        } catch (t: Throwable) {
            fail(errorPrefix + strings[6] + t.message, t)
        }
        val root: Element = document.getDocumentElement()
        val tagName = root.getTagName()
        if (tagName != strings[33]) {
            fail(strings[21] + tagName)
        }
        return document
    }

    private fun resolveFile(jreDir: File): File {
        return FileUtils.resolveChild(jreDir, strings[37])
    }

    /**
     * getElementsByTagName searches all descendants in document order, both for the container
     * elements and for the name elements inside them. When no container is found, the result is an
     * empty map.
     */
    private fun collectMatchingElements(
        doc: Document,
        keysToMatch: Set<String>
    ): Map<String, Element> {
        val matches: MutableMap<String, Element> = LinkedHashMap()
        val dictNodes = doc.getDocumentElement().getElementsByTagName(strings[2])
        for (i in 0..<dictNodes.length) {
            val dict: Element = dictNodes.item(i) as? Element ?: continue
            val keyNodes = dict.getElementsByTagName(strings[0])
            for (j in 0..<keyNodes.length) {
                val keyElement = keyNodes.item(j) as? Element ?: continue
                val keyName = keyElement.getTextContent()
                if (keysToMatch.contains(keyName)) {
                    matches.put(keyName, keyElement)
                }
            }
        }
        return matches
    }

    /**
     * The check starts with the start element itself, not with its next sibling, and a null start
     * returns null straight away. Siblings that are not elements are stepped over.
     */
    private fun findSiblingByTag(start: Element?, targetTag: String): Element? {
        var node: Node? = start
        while (node != null) {
            if ((node as? Element)?.getTagName() == targetTag) {
                return node as Element
            }
            node = node.getNextSibling()
        }

        return null
    }

    private fun findChildByTag(parent: Element, tag: String): Element? {
        // The loop runs from the last child to the first, so the last direct child with the tag is
        // returned.
        for (i in parent.getChildNodes().getLength() - 1 downTo 0) {
            val child: Element = parent.getChildNodes().item(i) as? Element ?: continue
            if (child.getTagName() == tag) {
                return child
            }
        }
        return null
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table: chunks of the encoded data, each prefixed by its length
        init {
            val tmp = Array(51) { "" }
            var encrypted = ""
            var keyLength = "".length
            var i = 0
            var j = -1
            var keyIndex = 3
            // The first pass uses key 95 and takes each chunk's length from the character just
            // before the chunk. When the data runs out, a second segment is decoded with key 97,
            // starting from a chunk length of 24.
            outer@ while (true) {
                var key = 95
                j++
                var keyRaw = encrypted.substring(j, j + keyIndex)
                var stage = -1
                while (true) {
                    val decoded = buildStringsToRequest(key, build(keyRaw))
                    if (stage == 0) {
                        tmp[i++] = decoded
                        j += keyIndex
                        if (j >= keyLength) {
                            break@outer
                        }
                        keyIndex = encrypted[j].code
                    } else {
                        tmp[i++] = decoded
                        j += keyIndex
                        if (j < keyLength) {
                            keyIndex = encrypted[j].code
                            continue@outer
                        }
                        encrypted = ""
                        keyLength = "".length
                        keyIndex = 24
                        j = -1
                    }
                    key = 97
                    j++
                    keyRaw = encrypted.substring(j, j + keyIndex)
                    stage = 0
                }
            }
            strings = tmp
        }

        /**
         * Each character is XORed with key xor a mask that repeats every 7 positions. For example,
         * index 8 gives 8 % 7 = 1, mask 23, and with key 95 the value is 95 xor 23 = 72. The array
         * is changed in place, and the result is interned.
         */
        private fun buildStringsToRequest(key: Int, stringChars: CharArray): String {
            for (i in stringChars.indices) {
                val temp = when (i % 7) {
                    0 -> 84
                    1 -> 23
                    2 -> 102
                    3 -> 63
                    4 -> 35
                    5 -> 122
                    else -> 34
                }
                stringChars[i] = (stringChars[i].code xor (key xor temp)).toChar()
            }
            return String(stringChars).intern()
        }

        /**
         * Only single-character input gets an extra XOR with 0x22 before the shared mask is
         * applied. Longer input is returned unchanged.
         */
        private fun build(encrypted: String): CharArray {
            val chars = encrypted.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }
    }
}
