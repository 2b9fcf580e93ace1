/*
 * Reads and rewrites an XML manifest inside an app directory. Parsing uses a DOM builder with
 * external entities turned off and rejects any document whose root tag is wrong. saveManifest
 * removes a fixed set of keyed entries, appends new key/value pairs taken from a Bundle, and
 * writes the result back to the same file. resolveAppPaths and findExecutable only read the
 * manifest. Entries are found by indexing key elements by their text, then walking forward to the
 * next element with the value tag, so each value must follow its key.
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
 * Cannot be constructed from outside; every entry point lives on the companion.
 */
class AppManifest private constructor() {
    companion object {
        private fun parseDocument(bundlePath: File): Document {
            val manifest = this.manifestFile(bundlePath)
            // The message is built before parsing so that a failure can name the manifest file,
            // followed by the separator and the cause's own message.
            val message = AppManifest.strings[9] + manifest
            val parsed = try {
                AppManifest.documentBuilder().parse(manifest)
            } catch (e: Throwable) {
                ErrorThrower.throwWithCause(message + AppManifest.strings[50] + e.message, e)
            }
            val tag = parsed.documentElement.tagName
            if (tag != AppManifest.strings[8]) {
                ErrorThrower.throwWithCause(AppManifest.strings[28] + tag)
            }
            return parsed
        }

        /**
         * Parsing and the final write both go through this method, so saveManifest overwrites
         * exactly the file it parsed.
         */
        private fun manifestFile(bundlePath: File): File =
                FileUtils2.resolveFile(bundlePath, AppManifest.strings[48])

        /**
         * Searches only key elements nested under container elements of the root, in document
         * order, and keeps those whose whole text is in keysToFind. When the same text appears
         * twice, the later element wins because its map entry is overwritten: with keys {A} and an
         * "A" key in each of two containers, the map holds the one in the second container.
         */
        private fun indexElementsByText(doc: Document, keysToFind: Set<String>): Map<String, Element> {
            val indexed = mutableMapOf<String, Element>()
            val containers = doc.documentElement.getElementsByTagName(AppManifest.strings[49])
            for (i in 0 until containers.length) {
                val node: Element = containers.item(i) as? Element ?: continue
                val keyNodes = node.getElementsByTagName(AppManifest.strings[10])
                for (j in 0 until keyNodes.length) {
                    val map = keyNodes.item(j) as? Element ?: continue
                    val text = map.textContent
                    if (keysToFind.contains(text)) {
                        indexed[text] = map
                    }
                }
            }
            return indexed
        }

        /**
         * Every manifest entry whose key text is in the removal set is dropped before the new
         * entries are added, so saving twice does not duplicate them.
         */
        fun saveManifest(path: File, parsed: Bundle) {
            val doc = this.parseDocument(path)
            val keysToRemove = setOf(
                    AppManifest.strings[16],
                    AppManifest.strings[13],
                    AppManifest.strings[21],
                    AppManifest.strings[47],
                    AppManifest.strings[40],
                    AppManifest.strings[46],
                    AppManifest.strings[2]
            )
            val available = this.indexElementsByText(doc, keysToRemove)

            for (v in available.values) {
                v.parentNode.let {
                    // The value-side element is removed before its key because the sibling walk
                    // starts at the key; a key that is already detached would have no next
                    // sibling.
                    it.removeChild(findNextSiblingByTag(v, AppManifest.strings[20]))
                    it.removeChild(v)
                }
            }

            // New entries go into the last direct child of the root that carries the tag in
            // strings[1]. If there is none, an element with the container tag from strings[49] is
            // appended to the root.
            var plist = doc.documentElement.findLastChildByTag(AppManifest.strings[1])
            if (plist == null) {
                plist = doc.documentElement.appendChild(doc.createElement(AppManifest.strings[49])) as Element
            }
            // Seven pairs are appended in a fixed order; the value for the key in strings[36]
            // comes from the Bundle's fifth field, and resolveAppPaths later reads that same key,
            // while the third field is written under three different keys.
            plist.let {
                it.appendChild(doc.createElement(AppManifest.strings[35])).appendChild(doc.createTextNode(AppManifest.strings[44]))
                it.appendChild(doc.createElement(AppManifest.strings[33])).appendChild(doc.createTextNode(parsed.first))

                it.appendChild(doc.createElement(AppManifest.strings[10])).appendChild(doc.createTextNode(AppManifest.strings[3]))
                it.appendChild(doc.createElement(AppManifest.strings[33])).appendChild(doc.createTextNode(AppManifest.strings[18] + parsed.second))

                it.appendChild(doc.createElement(AppManifest.strings[10])).appendChild(doc.createTextNode(AppManifest.strings[37]))
                it.appendChild(doc.createElement(AppManifest.strings[33])).appendChild(doc.createTextNode(parsed.third))

                it.appendChild(doc.createElement(AppManifest.strings[10])).appendChild(doc.createTextNode(AppManifest.strings[15]))
                it.appendChild(doc.createElement(AppManifest.strings[33])).appendChild(doc.createTextNode(parsed.third))

                it.appendChild(doc.createElement(AppManifest.strings[10])).appendChild(doc.createTextNode(AppManifest.strings[12]))
                it.appendChild(doc.createElement(AppManifest.strings[33])).appendChild(doc.createTextNode(parsed.third))

                it.appendChild(doc.createElement(AppManifest.strings[10])).appendChild(doc.createTextNode(AppManifest.strings[36]))
                it.appendChild(doc.createElement(AppManifest.strings[33])).appendChild(doc.createTextNode(parsed.fifth))

                it.appendChild(doc.createElement(AppManifest.strings[10])).appendChild(doc.createTextNode(AppManifest.strings[29]))
                it.appendChild(doc.createElement(AppManifest.strings[33])).appendChild(doc.createTextNode(parsed.fourth))
            }

            // The DOM is serialised back over the manifest parsed at the start of the method.
            DocumentWriter.writeDocument(doc, this.manifestFile(path))
        }

        /**
         * Starts from a default path under the install root and replaces it only when the value
         * after key strings[36] has the required prefix and names an existing regular file under
         * path. Returns the app's absolute path paired with the chosen path.
         */
        fun resolveAppPaths(path: File): NameValuePair {
            var registryPath = FileUtils2.resolveFile(InstallPaths.getRootDir(), AppManifest.strings[31]).absolutePath
            val doc = this.parseDocument(path)
            val found: Map<String, Element> = this.indexElementsByText(doc, setOf(AppManifest.strings[36]))

            // found holds at most one entry, for strings[36], so the loop runs at most once and
            // the else branch is not reached.
            keys@ for (name in found.keys) {
                val value = when (name) {
                    AppManifest.strings[36] -> AppManifest.findNextSiblingByTag(found[name], AppManifest.strings[33])?.textContent
                    else -> continue@keys
                }

                // The value is null when no value-tagged element follows the key.
                if ((value == null || !value.startsWith(AppManifest.strings[27]))) {
                    Logger.a(AppManifest.strings[39] + value)
                    continue
                }

                val resolved = FileUtils2.resolveFile(path, AppManifest.strings[5] + value)
                // isFile is false both for directories and for missing paths, and either case
                // keeps the default path.
                when (resolved.isFile) {
                    true -> {
                        Logger.a(AppManifest.strings[22] + resolved)
                        registryPath = resolved.absolutePath
                    }

                    else -> {
                        Logger.a(AppManifest.strings[17] + resolved)
                        continue@keys
                    }
                }
            }

            return NameValuePair(path.absolutePath, registryPath)
        }

        /**
         * A new factory is created on every call, so no parser settings carry over between parses.
         */
        private fun documentBuilder(): DocumentBuilder {
            val factory = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
                setFeature(AppManifest.strings[24], false)
                // Never resolve external entities from a manifest
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            }
            return factory.newDocumentBuilder()
        }

        /**
         * Returns null when the entry's value is missing or empty, when the resolved file does not
         * exist, or when File.canExecute reports false; otherwise returns the file.
         */
        fun findExecutable(appDirectory: File): File? {
            val doc = parseDocument(appDirectory)
            val found = this.indexElementsByText(doc, setOf(AppManifest.strings[11]))
            val target = found[AppManifest.strings[6]]?.let {
                AppManifest.findNextSiblingByTag(it, AppManifest.strings[33])
            }?.textContent
            if (target == null || target.isEmpty()) {
                return null
            }

            val executable = FileUtils2.resolveFile(appDirectory, AppManifest.strings[42] + target)
            Logger.a(AppManifest.strings[14] + executable.absolutePath)
            if (!executable.exists()) {
                return null
            } else {
                return executable.takeIf { it.canExecute() }
            }
        }

        // Walks from the given element itself through its following siblings
        private fun findNextSiblingByTag(start: Element?, name: String): Element? {
            // The walk starts at the element itself, so a start whose own tag matches is returned.
            // Text and whitespace nodes between key and value are skipped because only Element
            // nodes are compared. A null start returns null.
            var node: Node? = start
            while (node != null) {
                if ((node as? Element)?.tagName == name) {
                    return node as Element
                }
                node = node.nextSibling
            }
            return null
        }

        /**
         * Scans direct children from last to first, so the last matching child wins; deeper
         * descendants are never checked.
         */
        private fun Element.findLastChildByTag(name: String): Element? {
            for (i in childNodes.length - 1 downTo 0) {
                val element = childNodes.item(i) as? Element
                if (element?.tagName == name) {
                    return element
                }
            }
            return null
        }

        /**
         * Only a one-character input has its character xored with 102; longer inputs come back as
         * an unchanged char array.
         */
        private fun xorChars(s: String): CharArray {
            val arr = s.toCharArray()
            if (arr.size < 2) {
                arr[0] = (arr[0].code xor 102).toChar()
            }
            return arr
        }

        /**
         * Rewrites chars in place: each character is xored with key xor a mask picked by its index
         * mod 7. For example, with key 8 at index 0 the mask is 12 and 8 xor 12 = 4, so that
         * character is xored with 4. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 12
                    1 -> 4
                    2 -> 73
                    3 -> 30
                    4 -> 120
                    5 -> 71
                    else -> 102
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // String table stored as two length-prefixed, xor-encoded blocks
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // The 51 slots are filled in order, one per decoded chunk, across both blocks.
            val arr = arrayOfNulls<String>(51)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 12
            var pos = -1
            var key = 8
            var firstBlock = true
            while (true) {
                // The cursor is advanced past the length character before each read, so the
                // starting value of -1 puts the first chunk at index 0.
                pos++
                val chunk = data.substring(pos, pos + chunkLength)
                arr[count++] = decode(key, xorChars(chunk))
                pos += chunkLength
                if (pos < dataLength) {
                    // The character right after a chunk holds the next chunk's length as its char
                    // code.
                    chunkLength = data[pos].code
                } else if (firstBlock) {
                    data = ""
                    dataLength = data.length
                    chunkLength = 4
                    pos = -1
                    key = 106
                    firstBlock = false
                } else {
                    break
                }
            }

            // The cast to non-null strings holds only when the two blocks yield exactly 51 chunks
            // between them.
            arr as Array<String>
        }
    }
}
