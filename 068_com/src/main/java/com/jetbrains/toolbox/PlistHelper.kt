/*
 * Reads and rewrites the Info property list inside a Mac application bundle. Every key, tag and
 * message text comes from STRINGS tables that decodeStringTable builds once per companion object
 * by XOR-decoding length-prefixed segments. Each public entry point first calls openInfoPlist,
 * which parses the file with a fresh builder from getDocBuilder and checks the root tag. findKeys
 * then locates key elements, and nextSiblingElement pairs each one with its value element.
 * patchPlist removes stale pairs, appends new ones from a PListUpdate and writes the document
 * back, while readPlist and resolveExecutablePath only read and resolve paths relative to the
 * bundle.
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
 * Classy class allowing to update PList file
 */
class PlistHelper {
    companion object {
        /**
         * Indices are fixed positions in decoded order, first-segment entries followed by
         * second-segment entries, so reordering the encoded data shifts every lookup below.
         */
        private val STRINGS: Array<String> = decodeStringTable(
                "", 16, 83,
                "", 16, 75,
                0x69, intArrayOf(11, 104, 10, 54, 53, 73, 105)
        )

        /**
         * Parses the bundle's plist and then compares the root tag with STRINGS[40]. Any Throwable
         * from parsing, including a missing file, goes to errorResult with the path and the
         * exception message, and the exception itself is passed along too.
         */
        private fun openInfoPlist(bundlePath: File): Document {
            val infoPlistPath = getInfoPlistPath(bundlePath)
            val message = STRINGS[13] + infoPlistPath
            return try {
                getDocBuilder().parse(infoPlistPath)
            } catch (e: Throwable) {
                errorResult(message + STRINGS[37] + e.message, e)
            }.also {
                val rootElement = it.documentElement.tagName
                if (rootElement != STRINGS[40]) {
                    errorResult(STRINGS[3] + rootElement)
                }
            }
        }

        /**
         * Joins STRINGS[30] onto the bundle directory; patchPlist calls this again so the write
         * goes to the same file that was read.
         */
        private fun getInfoPlistPath(bundlePath: File): File = bundlePath.div(STRINGS[30])

        @Suppress("SameParameterValue")
        private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
            // LinkedHashMap keeps the order in which keys were first found; a later match of the
            // same text replaces the element but keeps its position, so each key maps to its last
            // occurrence in document order.
            val map = LinkedHashMap<String, Element>()

            // getElementsByTagName returns all descendants in document order, not just direct
            // children, so nested dicts are visited too; their keys are also reached through the
            // outer dict and land on the same map entry.
            val dicts = doc.documentElement.getElementsByTagName(STRINGS[7])
            for (i in 0 until dicts.length) {
                val dict = dicts.item(i)
                if (dict !is Element) continue
                val children = dict.getElementsByTagName(STRINGS[6])
                for (j in 0 until children.length) {
                    val child = children.item(j)
                    if (child !is Element) continue
                    val content = child.textContent
                    // Matching is exact on the full text content, surrounding whitespace included.
                    if (content in keysToFind) {
                        map[content] = child
                    }
                }
            }

            return map
        }

        /**
         * Patches PList information (key, value pairs) in the application bundle located at provided [path].
         * @param path: Path to Mac bundle.
         * @param parsed: Loosely typed PList specification to write into bundle file.
         */
        fun patchPlist(path: File, parsed: PListUpdate) {
            // Parsing comes first so that a missing or malformed plist fails before anything is
            // written.
            val doc = openInfoPlist(path)
            val sortedKeys = setOf(
                    STRINGS[20],
                    STRINGS[35],
                    STRINGS[21],
                    STRINGS[27],
                    STRINGS[28],
                    STRINGS[45],
                    STRINGS[14]
            )
            // Each found key is removed together with the first following sibling tagged
            // STRINGS[10], so re-patching does not stack duplicate pairs for these keys; only the
            // element that findKeys kept for each key is removed.
            findKeys(doc, sortedKeys).forEach { (_, key) ->
                with(key.parentNode) {
                    // The value goes first because nextSiblingElement walks forward from the key;
                    // once the key is detached its nextSibling is null.
                    removeChild(nextSiblingElement(key, STRINGS[10]))
                    removeChild(key)
                }
            }

            // Appends to the last direct child of the root tagged STRINGS[44]; when there is none,
            // a new STRINGS[7] element is created under the root and used instead.
            val dict = lastChildElement(doc.documentElement, STRINGS[44]) ?: doc.documentElement
                    .appendChild(doc.createElement(STRINGS[7])) as Element

            // Each pair is appended as a name element followed by a value element tagged
            // STRINGS[24], which is the sibling order that readPlist and resolveExecutablePath
            // rely on through nextSiblingElement.
            with (dict) {
                (appendChild(doc.createElement(STRINGS[41])) as Element).apply {
                    appendChild(doc.createTextNode(STRINGS[9]))
                }
                (appendChild(doc.createElement(STRINGS[24])) as Element).apply {
                    appendChild(doc.createTextNode(parsed.bundleName))
                }

                (appendChild(doc.createElement(STRINGS[6])) as Element).apply {
                    appendChild(doc.createTextNode(STRINGS[26]))
                }
                (appendChild(doc.createElement(STRINGS[24])) as Element).apply {
                    // The identifier is written with the fixed prefix STRINGS[31] in front of
                    // parsed.bundleIdentifier.
                    appendChild(doc.createTextNode(STRINGS[31] + parsed.bundleIdentifier))
                }

                (appendChild(doc.createElement(STRINGS[6])) as Element).apply {
                    appendChild(doc.createTextNode(STRINGS[19]))
                }
                (appendChild(doc.createElement(STRINGS[24])) as Element).apply {
                    // parsed.version is written as the value of three separate keys: STRINGS[19],
                    // STRINGS[12] and STRINGS[46].
                    appendChild(doc.createTextNode(parsed.version))
                }

                (appendChild(doc.createElement(STRINGS[6])) as Element).apply {
                    appendChild(doc.createTextNode(STRINGS[12]))
                }
                (appendChild(doc.createElement(STRINGS[24])) as Element).apply {
                    appendChild(doc.createTextNode(parsed.version))
                }

                (appendChild(doc.createElement(STRINGS[6])) as Element).apply {
                    appendChild(doc.createTextNode(STRINGS[46]))
                }
                (appendChild(doc.createElement(STRINGS[24])) as Element).apply {
                    appendChild(doc.createTextNode(parsed.version))
                }

                (appendChild(doc.createElement(STRINGS[6])) as Element).apply {
                    appendChild(doc.createTextNode(STRINGS[0]))
                }
                (appendChild(doc.createElement(STRINGS[24])) as Element).apply {
                    appendChild(doc.createTextNode(parsed.iconFilePath))
                }

                (appendChild(doc.createElement(STRINGS[6])) as Element).apply {
                    appendChild(doc.createTextNode(STRINGS[36]))
                }
                (appendChild(doc.createElement(STRINGS[24])) as Element).apply {
                    appendChild(doc.createTextNode(parsed.targetLocation))
                }

                // Runs after all appends, writing the whole document to the path that
                // openInfoPlist parsed.
                doc.writeToFile(getInfoPlistPath(path))
            }

        }

        /**
         * Parse .plist file looking for required values.
         * @param path: Mac's application bundle directory.
         */
        fun readPlist(path: File): PListParsed {
            // Result used when no usable entry is found: STRINGS[16] under
            // StandardPaths.applicationDir, independent of the bundle.
            var targetExecutable = StandardPaths.applicationDir.div(STRINGS[16])

            // find keys, that will consequently lead to `targetExecutable`
            val keysToFind = setOf(STRINGS[0])
            val infoPlistDoc = openInfoPlist(path)
            val valueBy = findKeys(infoPlistDoc, keysToFind)
            for ((key, value) in valueBy) {
                // findKeys was asked for this single key, so every entry passes this guard.
                if (key != STRINGS[0]) continue

                // The value is the first STRINGS[24] element at or after the key node; it is null
                // when the dict has none after it.
                val executable = nextSiblingElement(value, STRINGS[24])?.textContent

                // Entries with a missing value or without the STRINGS[1] suffix are logged and
                // skipped, leaving the default in place.
                if (executable == null || !executable.endsWith(STRINGS[1])) {
                    Logger.debug(STRINGS[11] + (executable))
                    continue
                }

                // Resolved inside the bundle with the prefix STRINGS[39]; the first candidate that
                // is an existing regular file wins and ends the loop, otherwise it is logged and
                // the default stays.
                val executableFile = path.div(STRINGS[39] + executable)
                if (executableFile.isFile) {
                    Logger.debug(STRINGS[29] + executableFile)
                    targetExecutable = executableFile
                    break
                }
                Logger.debug(STRINGS[42] + executableFile)
            }

            // Both paths are made absolute; the bundle path fills the first constructor slot and
            // the chosen executable the second.
            val execAbsolutePath = path.absolutePath
            val targetExecutablePath = targetExecutable.absolutePath
            return PListParsed(execAbsolutePath, targetExecutablePath)

        }

        /** Helper to obtain XML documents from arbitrary .xml file (here used to parse .plist file). */
        private fun getDocBuilder(): DocumentBuilder = DocumentBuilderFactory.newInstance().apply {
            // A new factory and builder are created on every call, so no parser state is shared
            // between parses. Features must be set before newDocumentBuilder, since the builder
            // takes the factory's settings at creation.
            isNamespaceAware = true
            setFeature(STRINGS[43], false)
            // Keep external entities from being resolved while parsing
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        }.newDocumentBuilder()

        /**
         * Obtain the executable file named in the bundle's PList.
         * @param appDirectory: Mac application bundle directory.
         * @return: The executable file if it exists and can be executed, or `null`.
         */
        fun resolveExecutablePath(appDirectory: File): File? {
            val docP = openInfoPlist(appDirectory)

            val minerMap = findKeys(docP, setOf(STRINGS[25]))
            val execElement = minerMap[STRINGS[17]] ?: return null

            //  here, we try to pull exectuable path from .plist
            val execRelative:String? = nextSiblingElement(execElement, STRINGS[24])?.textContent
                    ?: return null
            // An empty value also yields null, not just a missing one.
            if (execRelative.isNullOrEmpty()) return null

            // The path is logged before the checks, so rejected candidates still appear in the
            // debug log.
            val execAbsolute = appDirectory.div(STRINGS[38] + execRelative)
            Logger.debug(STRINGS[34] + execAbsolute.absolutePath)
            // Existence is checked before executability; either failure yields null rather than an
            // error.
            if (!execAbsolute.exists()) return null
            if (!execAbsolute.canExecute()) return null
            return execAbsolute
        }

        /** Finds the first element named [name] among [start] and its following siblings. */
        private fun nextSiblingElement(start: Element?, name: String) : Element? {
            // Starts at start itself, so a start already tagged name is returned. Example: key,
            // whitespace text, value element returns the value after two steps. A null start
            // returns null at once.
            var cursor:Node? = start
            while (cursor != null) {
                if ((cursor as? Element)?.tagName == name)
                    return cursor as Element
                cursor = cursor.nextSibling
            }
            return null
        }

        /** Finds the last direct child element of [start] named [name]. */
        private fun lastChildElement(start: Element, name: String) : Element? {
            // Scans only direct children, from the end, skipping non-element nodes. Example:
            // children [A, text, B], both tagged name, returns B at index 2 without examining A.
            // No children gives the empty range -1 downTo 0, so null.
            for (i in (start.childNodes.length - 1) downTo 0) {
                val cur = start.childNodes.item(i) as? Element ?: continue
                if (cur.tagName == name)
                    return cur
            }
            return null
        }
    }

    /**
     * Holds the pair of absolute path strings returned by readPlist; equals and hashCode use both
     * fields, so equal values always hash alike.
     */
    data class PListParsed (
        val targetLocation:String,

        val iconFilePath: String) {
        /**
         * Uses the nested STRINGS table, not the outer one, so the same indices name different
         * entries here.
         */
        override fun toString () = STRINGS[3] + targetLocation + STRINGS[0] + iconFilePath
        /**
         * Example: field hashes 2 and 5 give 2 * 31 + 5 = 67; Int overflow wraps silently.
         */
        override fun hashCode(): Int = targetLocation.hashCode() * 31 + iconFilePath.hashCode()
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PListParsed) return false

            if (targetLocation != other.targetLocation) return false
            if (iconFilePath != other.iconFilePath) return false

            return true
        }

        private companion object {
            /**
             * Decoded once, when this companion is first used.
             */
            private val STRINGS: Array<String> = decodeStringTable(
                    "", 15, 75,
                    "", 12, 109,
                    0x54, intArrayOf(57, 81, 40, 98, 10, 120, 84)
            )
        }
    }

    /**
     * Loosely typed PList specification to write into bundle file.
     */
    data class PListUpdate (
            val bundleName:String,
            val bundleIdentifier:String,
            val version:String,
            val targetLocation:String,
            val iconFilePath: String
    ) {

        /**
         * Joins the labeled fields in declaration order using this class's own STRINGS table.
         */
        override fun toString () = STRINGS[1] + bundleName +
                    STRINGS[14] + bundleIdentifier +
                    STRINGS[3] + version +
                    STRINGS[0] + targetLocation +
                    STRINGS[5] + iconFilePath
        /**
         * Folds the five field hashes with multiplier 31 in declaration order; hashes 1, 0, 0, 0,
         * 0 give 31^4 = 923521.
         */
        override fun hashCode(): Int = (((bundleName.hashCode() * 31 + bundleIdentifier.hashCode()) * 31 +
                version.hashCode()) * 31 + targetLocation.hashCode()) * 31 + iconFilePath.hashCode()
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PListUpdate) return false

            if (bundleName != other.bundleName) return false
            if (bundleIdentifier != other.bundleIdentifier) return false
            if (version != other.version) return false
            if (targetLocation != other.targetLocation) return false
            if (iconFilePath != other.iconFilePath) return false

            return true
        }

        private companion object {
            private val STRINGS: Array<String> = decodeStringTable(
                    "", 17, 95,
                    "", 10, 96,
                    0x4f, intArrayOf(1, 108, 97, 17, 80, 114, 79)
            )
        }
    }
}

/** Decodes a string table stored as two encoded segments. */
private fun decodeStringTable(
        first: String, firstLength: Int, firstKey: Int,
        second: String, secondLength: Int, secondKey: Int,
        singleXor: Int, masks: IntArray
): Array<String> {
    // All first-segment entries come before all second-segment entries; singleXor and masks apply
    // to both segments, while each segment has its own key.
    val out = ArrayList<String>()
    decodeSegment(first, firstLength, firstKey, singleXor, masks, out)
    decodeSegment(second, secondLength, secondKey, singleXor, masks, out)
    return out.toTypedArray()
}

/** Each entry is followed by a char holding the length of the next entry. */
private fun decodeSegment(data: String, firstLength: Int, key: Int, singleXor: Int, masks: IntArray,
                          out: MutableList<String>) {
    var index = 0
    var length = firstLength
    // Example: with a first length of 16, the entry spans indices 0 to 15, the char at 16 gives
    // the next length n, and the next entry starts at 17. The loop ends once an entry reaches the
    // end of data, so no length char follows the last entry.
    while (true) {
        out.add(decodeString(data.substring(index, index + length), key, singleXor, masks))
        index += length
        if (index >= data.length) return
        length = data[index].code
        index++
    }
}

private fun decodeString(encoded: String, key: Int, singleXor: Int, masks: IntArray): String {
    val chars = encoded.toCharArray()
    // Single-char entries get an extra XOR with singleXor before the common step.
    if (chars.size < 2) chars[0] = (chars[0].code xor singleXor).toChar()
    for (i in chars.indices) {
        // Each char is XORed with key xor masks[i % 7], so the mask pattern repeats every seven
        // chars; index 9 uses masks[2].
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
    }
    // intern makes equal decoded entries share one String instance across all tables.
    return String(chars).intern()
}
