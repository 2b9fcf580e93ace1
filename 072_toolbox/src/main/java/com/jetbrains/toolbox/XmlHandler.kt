/*
 * Reads, rewrites and queries an XML descriptor file. Every tag name, key and message comes from
 * stringTable, which the init block fills once when the object loads. parseDocument is the entry
 * step for all three public methods: it resolves the file, parses it and checks the root tag.
 * findElementsByText then finds name elements, and findSiblingByTag reaches the value element that
 * follows each one. writeConfig removes matched pairs, appends fresh pairs to the last dictionary
 * child and saves the document.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.a.W9
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Reads and updates the key/value entries of an XML descriptor file.
 */
object XmlHandler {

    /**
     * Filled only by the init block, which replaces the empty array with the built table, so every
     * other member reads it after loading is finished.
     */
    private var stringTable = arrayOf<String>()

    init {
        // Holds 51 slots, and index grows by one for each decoded chunk, so the two data passes
        // together must produce at most 51 chunks.
        val table = Array<String>(51) {""}
        var index = 0
        var data = ""
        var length = "".length
        var chunkLength = 12
        // Starts at -1 because the loop increments it before the first substring, so the first
        // chunk begins at index 0 and is chunkLength characters long.
        var position = -1
        outer@while (true) {
            var key = 123
            position++
            var chunk = data.substring(position, position + chunkLength)
            var stage = -1
            while (true) {
                val decoded = decryptString(key, toCharBuffer(chunk))
                // Stage -1 is the first pass, which uses key 123. Stage 0 is the second pass,
                // which starts with key 91 and chunk length 19 and ends the loop once its data is
                // used up.
                if (stage == 0) {
                    table[index++] = decoded
                    position += chunkLength
                    if (position < length) {
                        // The character that follows each chunk gives the length of the next
                        // chunk. The next position++ steps past that length character before the
                        // substring is taken.
                        chunkLength = data[position].code
                    } else {
                        stringTable = table
                        break@outer
                    }
                } else {
                    table[index++] = decoded
                    position += chunkLength
                    if (position < length) {
                        chunkLength = data[position].code
                        continue@outer
                    }
                    // The first pass is used up here, so the loop resets the source, length and
                    // position before falling through to the stage-0 setup below.
                    data = ""
                    length = "".length
                    chunkLength = 19
                    position = -1
                }
                key = 91
                position++
                chunk = data.substring(position, position + chunkLength)
                stage = 0
            }
        }
    }

    private fun parseDocument(file: File): Document {
        val xmlFile = resolveXmlFile(file)
        // Puts the resolved path into every error message, so a failure names the file that was
        // actually read.
        val errorPrefix = "${stringTable[27]}$xmlFile"
        val document = try {
            createDocumentBuilder().parse(xmlFile)
        } catch (throwable: Throwable) {
            ErrorReporter.throwWrapped(errorPrefix + stringTable[2] + throwable.message, throwable)
        }

        val rootElement = document.documentElement
        val rootTag = rootElement.tagName
        // Rejects any document whose root element does not have the expected tag, so the other
        // methods can assume the expected structure.
        if (rootTag != stringTable[12]) {
            ErrorReporter.throwWrapped("${stringTable[46]}$rootTag")
        }
        return document
    }

    private fun resolveXmlFile(file: File): File {
        // Always resolves the same table-given entry relative to the file that is passed in, so
        // callers pass the outer path and not the XML file itself.
        return FileUtils.resolveFile(file, stringTable[15])
    }

    // Collects the name elements nested in the document's entries whose text is one of the given names,
    // keyed by that text.
    private fun findElementsByText(document: Document, names: Set<String>): Map<String, Element> {
        val result = mutableMapOf<String, Element>()

        val root = document.documentElement
        val allElements = root.getElementsByTagName(stringTable[29])

        // getElementsByTagName matches descendants at any depth, not only direct children, in both
        // this loop and the inner one.
        for (j in 0 until allElements.length) {
            val parentElement = allElements.item(j) as? Element ?: continue
            val childElements = parentElement.getElementsByTagName(stringTable[8])

            for (k in 0 until childElements.length) {
                val childElement = childElements.item(k) as? Element ?: continue
                val text = childElement.textContent
                if (names.contains(text)) {
                    // When the same text appears twice, the later element in document order
                    // replaces the earlier one in the map.
                    result[text] = childElement
                }
            }
        }

        return result
    }

    /**
     * Replaces the known entries of the given file with name/value pairs built from [bundleInfo]
     * and saves the document back.
     */
    fun writeConfig(file: File, bundleInfo: AppBundleInfo) {
        val document = parseDocument(file)

        val keyElementsToReplace = findElementsByText(
            document,
            setOf(
                stringTable[16], stringTable[28], stringTable[34],
                stringTable[40], stringTable[41],
                stringTable[31], stringTable[20]
            )
        )

        // Remove existing key-value pairs that will be replaced
        for (element in keyElementsToReplace.values) {
            // Each removal takes the name element and the first following sibling with the value
            // tag. Both are removed so that no value is left without its name.
            val parent = element.parentNode
            val stringVal = findSiblingByTag(element, stringTable[37])
            parent.removeChild(stringVal)
            parent.removeChild(element)
        }

        val rootElement = document.documentElement
        // Reuses the last matching direct child of the root, or appends a new one when there is
        // none, so the new pairs always land in a single container.
        val dictElement = findLastChildByTag(rootElement, stringTable[36]) ?: run {
            val newDict = document.createElement(stringTable[36])
            document.documentElement.appendChild(newDict) as Element
        }

        // Append a name element and a value element for each entry
        (dictElement.appendChild(document.createElement(stringTable[6])) as Element).appendChild(document.createTextNode(stringTable[21]))
        (dictElement.appendChild(document.createElement(stringTable[37])) as Element).appendChild(document.createTextNode(bundleInfo.bundleName))

        (dictElement.appendChild(document.createElement(stringTable[6])) as Element).appendChild(document.createTextNode(stringTable[11]))
        (dictElement.appendChild(document.createElement(stringTable[37])) as Element).appendChild(document.createTextNode(stringTable[3] + bundleInfo.bundleIdentifier))

        (dictElement.appendChild(document.createElement(stringTable[6])) as Element).appendChild(document.createTextNode(stringTable[38]))
        (dictElement.appendChild(document.createElement(stringTable[37])) as Element).appendChild(document.createTextNode(bundleInfo.version))

        (dictElement.appendChild(document.createElement(stringTable[6])) as Element).appendChild(document.createTextNode(stringTable[22]))
        (dictElement.appendChild(document.createElement(stringTable[37])) as Element).appendChild(document.createTextNode(bundleInfo.version))

        (dictElement.appendChild(document.createElement(stringTable[6])) as Element).appendChild(document.createTextNode(stringTable[24]))
        (dictElement.appendChild(document.createElement(stringTable[37])) as Element).appendChild(document.createTextNode(bundleInfo.version))

        (dictElement.appendChild(document.createElement(stringTable[6])) as Element).appendChild(document.createTextNode(stringTable[31]))
        (dictElement.appendChild(document.createElement(stringTable[37])) as Element).appendChild(document.createTextNode(bundleInfo.iconFilePath))

        (dictElement.appendChild(document.createElement(stringTable[6])) as Element).appendChild(document.createTextNode(stringTable[13]))
        (dictElement.appendChild(document.createElement(stringTable[37])) as Element).appendChild(document.createTextNode(bundleInfo.targetLocation))

        // Saves to the same resolved path that parseDocument read, which overwrites the original
        // file.
        XmlFileSaver.save(document, resolveXmlFile(file))
    }

    /**
     * Returns the given file's path together with an executable path, which is taken from the
     * descriptor when it names an existing file and falls back to a default otherwise.
     */
    fun readPaths(file: File): DesktopShortcut {
        // Acts as the fallback result. It is replaced only when a descriptor entry passes both the
        // prefix check and the isFile check.
        var execPath = FileUtils.resolveFile(AppDirs.parentDir, stringTable[35]).absolutePath

        val keys = findElementsByText(parseDocument(file), setOf(stringTable[25]))

        for (name in keys.keys) {
            if (name == stringTable[31]) {
                val stringElem = findSiblingByTag(keys[name], stringTable[10])
                val execSubPath = stringElem?.textContent

                // A missing value or one without the expected prefix is skipped, so the default
                // path stays in place.
                if (execSubPath == null || !execSubPath.startsWith(stringTable[14])) {
                    W9.i.a("${stringTable[48]}${execSubPath}")
                    continue
                }

                // The value is joined to a table-given prefix and resolved relative to the given
                // file, not to AppDirs.parentDir.
                val execFile = FileUtils.resolveFile(file, stringTable[43] + execSubPath)
                if (!execFile.isFile) {
                    W9.i.a("${stringTable[9]}${execFile}")
                    continue
                }

                W9.i.a("${stringTable[19]}${execFile}")
                execPath = execFile.absolutePath
            }
        }

        return DesktopShortcut(
            bundlePath = file.absolutePath,
            execPath = execPath
        )
    }

    private fun createDocumentBuilder(): DocumentBuilder {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        // Turns off one further parser feature that the table names, on top of the two
        // external-entity features below.
        factory.setFeature(stringTable[7], false)
        // Do not resolve external entities from the parsed files
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        return factory.newDocumentBuilder()
    }

    /**
     * Returns the executable file named in the descriptor, or null when it is not set,
     * does not exist or cannot be executed.
     */
    fun findExecutable(file: File): File? {
        val document = parseDocument(file)

        val execElement = findElementsByText(document, setOf(stringTable[1]))
        val execP = execElement[stringTable[26]]
        if (execP != null) {
            val execPath = findSiblingByTag(execP, stringTable[37])?.textContent
            // An empty value is handled the same way as a missing one, by returning null.
            if (execPath.isNullOrEmpty()) return null
            val execFile = FileUtils.resolveFile(file, stringTable[32] + execPath)
            W9.i.a("${stringTable[50]}${execFile.absolutePath}")
            // The existence check comes before the executable check, so a missing file returns
            // null without testing permissions.
            if (!execFile.exists()) return null
            if (!execFile.canExecute()) return null
            return execFile
        } else {
            return null
        }
    }

    // --- Helper functions ---

    private fun findSiblingByTag(node: Element?, tagName: String): Element? {
        // The walk checks the starting node first, so the node itself is returned if it already
        // has the tag. A null start returns null.
        var current: Node? = node
        while (current != null) {
            if (current is Element && current.tagName == tagName) return current
            current = current.nextSibling
        }
        return null
    }

    // Finds the last child element with the given tag name.
    private fun findLastChildByTag(node: Element, tagName: String): Element? {
        // Scans from the highest index down, so the first match it meets is the last matching
        // direct child. Deeper descendants are never checked.
        for (i in node.childNodes.length - 1 downTo 0) {
            val child = node.childNodes.item(i)
            if (child is Element && child.tagName == tagName) return child
        }
        return null
    }

    private fun toCharBuffer(string: String): CharArray {
        val chars = string.toCharArray()
        // A one-character chunk has its character XORed with 4 before the main XOR step.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 4).toChar()
        }

        return chars
    }

    private fun decryptString(mask: Int, encrypted: CharArray): String {
        for (i in encrypted.indices) {
            // The XOR value repeats every seven positions. For example, index 8 gives 8 % 7 = 1,
            // which selects 123, and with mask 123 the XOR is 123 xor 123 = 0, so that character
            // stays the same.
            val ch = when(i % 7) {
                0 -> 60
                1 -> 123
                2 -> 81
                3 -> 87
                4 -> 99
                5 -> 33
                else -> 4
            }
            encrypted[i] = (encrypted[i].code xor (mask xor ch)).toChar()
        }
        // The result is interned, so equal table entries share one String instance.
        return String(encrypted).intern()
    }
}
