/*
 * Loads an installed application's descriptor XML into a DOM, then either rewrites a fixed set of
 * key/value entries or reads single entries to locate files. Every public method starts with
 * parseDocument. It resolves the descriptor file, parses it with a builder that turns off external
 * entities, and rejects a document whose root tag is not the expected one. findElementsByKeys maps
 * matching key texts to their elements, and findSiblingByTag walks forward from a key to the value
 * element after it. All tags, keys and messages come from the companion's string table.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.Yw
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Reads and edits the descriptor XML document of an installed application.
 */
class DescriptorXmlEditor private constructor() {

    /** Parses the descriptor file of [bundlePath] and checks its root element. */
    private fun parseDocument(bundlePath: File): Document {
        // The file is resolved once, so the error message names the same file that was parsed.
        val file = resolveDescriptorFile(bundlePath)
        val s = "${strings[21]}$file"
        // Any parse failure, I/O errors included, is shown in a dialog with the exception message
        // and then becomes a Yw throw, so no partly parsed document reaches a caller.
        return try {
            newDocumentBuilder().parse(file)
        } catch (ex: Throwable) {
            Dialogs.showError("$s${strings[16]}${ex.message}", ex)
            throw Yw()
        }.also { doc ->
            val tag = doc.documentElement.tagName
            if (tag != strings[24]) {
                Dialogs.showError("${strings[20]}$tag")
                throw Yw()
            }
        }
    }

    /** Returns the descriptor file inside [bundlePath]. */
    private fun resolveDescriptorFile(bundlePath: File): File =
        FileUtils.resolveChild(bundlePath, strings[31])

    /**
     * Returns the elements, nested in the document's entries, whose text matches one of the
     * requested [keysToFind].
     */
    private fun findElementsByKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
        // A later element with the same text overwrites an earlier one, so for duplicate keys only
        // the last match in document order is kept.
        val result = mutableMapOf<String, Element>()
        // getElementsByTagName searches all descendants, not only direct children, so nested
        // entries are found too.
        val builds = doc.documentElement.getElementsByTagName(strings[34])
        for (i in 0 until builds.length) {
            val build = builds.item(i) as? Element ?: continue
            val codes = build.getElementsByTagName(strings[13])
            for (j in 0 until codes.length) {
                val code = codes.item(j) as? Element ?: continue
                val text = code.textContent
                // The match is exact, so surrounding whitespace in the text prevents a match.
                if (text in keysToFind) {
                    result[text] = code
                }
            }
        }
        return result
    }

    /**
     * Replaces the keyed entries in the descriptor under [path] with values taken from [parsed]
     * and saves the document back to its file.
     */
    fun updateDescriptor(path: File, parsed: QuintupleText) {
        fun appendElem(doc: Document, parent: Element, tag: String): Element =
            parent.appendChild(doc.createElement(tag)) as Element
        // If parsing fails, the method throws before any change is made, so the file on disk stays
        // as it was.
        val doc1 = parseDocument(path)
        // Remove existing entries for keys we're about to add
        val result = findElementsByKeys(doc1, setOf(strings[42], strings[27],
            strings[9], strings[4], strings[10], strings[11], strings[30]))
        // Each found key is removed together with the first value-tagged node found by searching
        // from the key itself, so a key and its value leave together.
        for (elem in result.values) {
            elem.parentNode.let { parent ->
                parent.removeChild(findSiblingByTag(elem, strings[5]))
                parent.removeChild(elem)
            }
        }
        // Add new descriptor entries
        val rootElement = doc1.documentElement
        // New entries go into the last root child with the list tag. One is appended only if none
        // exists, so repeated runs reuse the same list.
        val buildsList = findChildByTag(rootElement, strings[49])
            ?: appendElem(doc1, doc1.documentElement, strings[49])

        // Each pair of lines appends a key element and then its value element, seven pairs in all.
        // This keeps each key directly followed by its value, which findSiblingByTag relies on
        // when reading.
        appendElem(doc1, buildsList, strings[40]).appendChild(doc1.createTextNode(strings[15]))
        appendElem(doc1, buildsList, strings[5]).appendChild(doc1.createTextNode(parsed.first))

        appendElem(doc1, buildsList, strings[40]).appendChild(doc1.createTextNode(strings[1]))
        // This value is a fixed prefix from the table followed by parsed.second.
        appendElem(doc1, buildsList, strings[5]).appendChild(doc1.createTextNode(strings[50] + parsed.second))

        appendElem(doc1, buildsList, strings[40]).appendChild(doc1.createTextNode(strings[19]))
        appendElem(doc1, buildsList, strings[5]).appendChild(doc1.createTextNode(parsed.third))

        appendElem(doc1, buildsList, strings[40]).appendChild(doc1.createTextNode(strings[37]))
        appendElem(doc1, buildsList, strings[5]).appendChild(doc1.createTextNode(parsed.third))

        appendElem(doc1, buildsList, strings[40]).appendChild(doc1.createTextNode(strings[25]))
        appendElem(doc1, buildsList, strings[5]).appendChild(doc1.createTextNode(parsed.third))

        appendElem(doc1, buildsList, strings[40]).appendChild(doc1.createTextNode(strings[11]))
        appendElem(doc1, buildsList, strings[5]).appendChild(doc1.createTextNode(parsed.fifth))

        appendElem(doc1, buildsList, strings[40]).appendChild(doc1.createTextNode(strings[22]))
        appendElem(doc1, buildsList, strings[5]).appendChild(doc1.createTextNode(parsed.fourth))

        // The whole document is written back to the descriptor file resolved from the same path.
        XmlWriter.writeDocument(doc1, resolveDescriptorFile(path))
    }

    /** Returns [path] together with the directory named by its descriptor, or a default one. */
    fun resolvePaths(path: File): StringPair {
        // Default used when the descriptor names no usable file
        var resultPath = FileUtils.resolveChild(AppPaths.getInstallRoot(), strings[41]).absolutePath
        val doc = parseDocument(path)
        val result = findElementsByKeys(doc, setOf(strings[7]))
        // The loop keeps the last candidate that passes every check. Each rejected candidate is
        // logged and leaves the default unchanged.
        for (key in result.keys) {
            if (key != strings[11]) continue
            val valueElement = findSiblingByTag(result[key], strings[35])
            val relativeName = valueElement?.textContent
            // A missing value element, or text without the required prefix, is logged and skipped.
            if (relativeName == null || !relativeName.startsWith(strings[17])) {
                Logger.a(strings[2] + relativeName)
                continue
            }
            // The candidate is resolved under the bundle path with a prefix and must be a regular
            // file, not a directory.
            val candidate = FileUtils.resolveChild(path, strings[12] + relativeName)
            if (!candidate.isFile) {
                Logger.a("${strings[26]}$candidate")
                continue
            }
            Logger.a("${strings[38]}$candidate")
            resultPath = candidate.absolutePath
        }
        // The first item is always the absolute bundle path. The second is the chosen candidate or
        // the default.
        return StringPair(path.absolutePath, resultPath)
    }

    private fun newDocumentBuilder(): DocumentBuilder {
        // A new factory is made on every call, so its settings apply only to this builder.
        val dbf = DocumentBuilderFactory.newInstance()
        dbf.isNamespaceAware = true
        // One more feature, named in the table, is turned off.
        dbf.setFeature(strings[6], false)
        // Prevent XXE attacks
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        return dbf.newDocumentBuilder()
    }

    /**
     * Returns the executable file named by the descriptor of [appDirectory], or null if it is
     * not named, missing or not executable.
     */
    fun findLauncherExecutable(appDirectory: File): File? {
        val doc = parseDocument(appDirectory)
        val result = findElementsByKeys(doc, setOf(strings[32]))
        // Every failed step returns null at once, so the caller only gets a file after all the
        // checks pass.
        val keyElement = result.get(strings[44]) ?: return null
        val valueElement = findSiblingByTag(keyElement, strings[5])
        val relativePath = valueElement?.textContent
        // Empty text is treated the same as a missing value.
        if (relativePath.isNullOrEmpty()) return null
        val launcherFile = FileUtils.resolveChild(appDirectory, strings[45] + relativePath)
        // The path is logged before the checks, so rejected paths are logged too.
        Logger.a("${strings[28]}${launcherFile.absolutePath}")
        if (!launcherFile.exists()) return null
        if (!launcherFile.canExecute()) return null
        return launcherFile
    }

    /** Searches forward from [start] for the first sibling element matching [name]. */
    private fun findSiblingByTag(start: Element?, name: String): Element? {
        // The start node is tested first, so a start element with the wanted tag is returned as it
        // is. A null start gives null, and non-element siblings are skipped.
        var child: Node? = start
        while (child != null) {
            if ((child as? Element)?.tagName == name) {
                return child as Element
            }
            child = child.nextSibling
        }
        return null
    }

    /** Returns the last child of [start] whose tag matches [name], searching backward. */
    private fun findChildByTag(start: Element, name: String): Element? {
        // Only direct children are checked, from the end backward, so the last match wins. For
        // children [a, b, a] and the name a, the one at index 2 is returned.
        for (i in start.childNodes.length - 1 downTo 0) {
            val child = start.childNodes.item(i) as? Element
            if (child?.tagName == name) {
                return child
            }
        }
        return null
    }

    companion object {
        /** String table decoded from two encoded blocks. */
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // The table has 51 slots, and the highest index used above is 50.
            val table = arrayOfNulls<String>(51)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 3
            var pos = -1
            var key = 32
            var secondBlock = false
            while (true) {
                // pos starts at -1, so this step moves to the first chunk and, on later passes,
                // skips the length character that came before the chunk.
                pos++
                table[count++] = decode(key, toKeyChars(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < dataLength) {
                    // Each chunk is preceded by its length
                    chunkLength = data[pos].code
                    continue
                }
                // After the second block has been read, the loop ends.
                if (secondBlock) break
                data = ""
                dataLength = data.length
                chunkLength = 4
                pos = -1
                key = 102
                secondBlock = true
            }
            // The cast assumes that every slot was filled.
            table as Array<String>
        }

        private fun toKeyChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character chunks get an extra XOR with 8 before decoding. Longer chunks
            // pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 8).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters. With key 32 at index 0, each character
                // is XORed with 32 xor 104 = 72.
                val mask = when (i % 7) {
                    0 -> 104
                    1 -> 13
                    2 -> 3
                    3 -> 57
                    4 -> 92
                    5 -> 69
                    else -> 8
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // The result is interned, so equal table strings share one instance.
            return String(chars).intern()
        }
    }
}
