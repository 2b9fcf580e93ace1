/*
 * Reads and edits an XML configuration file that is resolved from a given file, treating it as
 * label elements each followed by a value sibling. A companion table of strings, filled once when
 * the class loads, supplies the tag names, labels and log messages used here. loadDocument parses
 * the resolved file and rejects an unexpected root tag. findElementsByText maps label text to its
 * element, and findNextSiblingByTag walks forward to the paired value. writeConfig replaces
 * selected pairs with ones built from a BundleInfo and writes the file back, while findBundlePaths
 * and findExecutable only read it.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * The constructor is private, so instances can only be created from inside this class.
 */
class ConfigXmlEditor private constructor() {
    companion object {
        /**
         * Entries are assigned by position as the two init loops run, so every strings[n] lookup
         * depends on chunk order.
         */
        private val strings = Array(51) {""}

        // Decodes the string table: each chunk is prefixed by its length, the first length is given.
        init {
            // c holds the current chunk length and j the current read position; j starts at -1
            // because each pass increments it before reading, which also skips the length char.
            // With a first length of 3, chars 0 to 2 form the chunk, char 3 is the next length,
            // and the next chunk starts at 4.
            var c = 3.toChar()
            var i = 0
            var j = -1
            var s = ""
            var n3 = s.length
            while (true) {
                j++
                strings[i++] = decryptString(121, toXorChars(s.substring(j, j + c.code)))
                j += c.code
                if (j >= n3) {
                    break
                }
                c = s[j]
            }

            // The second pass keeps i running, so its entries follow the first table's, and it
            // uses its own seed and first length.
            s = ""
            n3 = s.length
            c = 6.toChar()
            j = -1
            while (true) {
                j++
                strings[i++] = decryptString(62, toXorChars(s.substring(j, j + c.code)))
                j += c.code
                if (j >= n3) {
                    break
                }
                c = s[j]
            }
        }

        /**
         * Only single-char chunks get an extra xor with 6; longer chunks are passed on unchanged.
         */
        private fun toXorChars(s: String) = s.toCharArray().also {
            if (it.size < 2) {
                it[0] = (it[0].code xor 6).toChar()
            }
        }

        /**
         * Each char is xored with the seed combined with a key picked by position modulo 7; for
         * example, position 8 uses the second key because 8 % 7 is 1.
         */
        private fun decryptString(i: Int, cs: CharArray): String {
            var ii = i
            var index0 = 0
            val n2 = cs.size
            while (index0 < n2) {
                val c = cs[index0]
                val i4 = when (index0 % 7) {
                    0 -> 51
                    1 -> 50
                    2 -> 63
                    3 -> 78
                    4 -> 5
                    5 -> 25
                    else -> 6
                }

                // The postfix increment yields the old index, so the write lands on the char just
                // read before the position advances.
                val index = index0++
                cs[index] = (c.code xor (ii xor i4)).toChar()
            }

            // Interning returns the canonical instance, so equal table entries share one String.
            return String(cs).intern()
        }
    }

    fun writeConfig(file: File, p: BundleInfo) {
        val doc = loadDocument(file)
        // Strip the existing entries, then write all of the metadata anew.
        val elementsMap = findElementsByText(
            doc,
            setOf(
                strings[24],
                strings[41],
                strings[2],
                strings[12],
                strings[47],
                strings[22],
                strings[44]
            )
        )
        // For each matched label, the first sibling with the given tag, searched from the label
        // itself, is removed from the same parent, and then the label is removed.
        elementsMap.values.forEach {
            val parent = it.parentNode
            val pad = findNextSiblingByTag(it, strings[27])
            parent.removeChild(pad)
            parent.removeChild(it)
        }

        // findChildByTag scans from the end, so the last matching child of the root is reused;
        // otherwise a new container is appended to the root.
        val descriptor = findChildByTag(doc.documentElement, strings[16]) ?: doc.documentElement.appendChild(doc.createElement(strings[8])) as Element
        val item = descriptor.appendChild(doc.createElement(strings[0])) as Element
        item.appendChild(doc.createTextNode(strings[13]))
        // Appending each label and then its value makes the value the label's next sibling, which
        // is the pairing that findNextSiblingByTag depends on when reading.
        val displayName = descriptor.appendChild(doc.createElement(strings[49])) as Element
        displayName.appendChild(doc.createTextNode(p.bundleName))
        val desc = descriptor.appendChild(doc.createElement(strings[17])) as Element
        desc.appendChild(doc.createTextNode(strings[20]))
        val fullDescription = descriptor.appendChild(doc.createElement(strings[49])) as Element
        // The value is a fixed prefix followed by the bundle identifier.
        fullDescription.appendChild(doc.createTextNode(strings[32]+p.bundleIdentifier))
        val ver = descriptor.appendChild(doc.createElement(strings[17])) as Element
        ver.appendChild(doc.createTextNode(strings[42]))
        val version = descriptor.appendChild(doc.createElement(strings[49])) as Element
        version.appendChild(doc.createTextNode(p.version))
        val mVer = descriptor.appendChild(doc.createElement(strings[17])) as Element
        mVer.appendChild(doc.createTextNode(strings[26]))
        val majorVersion = descriptor.appendChild(doc.createElement(strings[49])) as Element
        // The same p.version is written under three different labels.
        majorVersion.appendChild(doc.createTextNode(p.version))
        val sVer = descriptor.appendChild(doc.createElement(strings[17])) as Element
        sVer.appendChild(doc.createTextNode(strings[29]))
        val snapshotVersion = descriptor.appendChild(doc.createElement(strings[49])) as Element
        snapshotVersion.appendChild(doc.createTextNode(p.version))
        val icn = descriptor.appendChild(doc.createElement(strings[17])) as Element
        icn.appendChild(doc.createTextNode(strings[35]))
        val icon = descriptor.appendChild(doc.createElement(strings[49])) as Element
        icon.appendChild(doc.createTextNode(p.iconFilePath))
        val uuid = descriptor.appendChild(doc.createElement(strings[17])) as Element
        uuid.appendChild(doc.createTextNode(strings[34]))
        val xid = descriptor.appendChild(doc.createElement(strings[49])) as Element
        xid.appendChild(doc.createTextNode(p.targetLocation))

        // The result overwrites the same resolved file that loadDocument read.
        XmlWriter.writeDocument(doc, resolveConfigFile(file))
    }

    fun findBundlePaths(file: File): ShortcutInfo {
        // This default is kept unless a listed icon value passes both checks below.
        var iconPath = FileUtils.resolve(AppPaths.getRootDir(), strings[23]).absolutePath
        val doc = loadDocument(file)
        val elementsMap = findElementsByText(doc, setOf(strings[35]))
        // The filter set has one label, so the map holds at most one entry.
        elementsMap.keys.forEach {
            when(it) {
                strings[35] -> {
                    val icon = findNextSiblingByTag(elementsMap[it], strings[49])?.textContent
                    // A missing value or one without the expected suffix is only logged, and the
                    // default path stays.
                    if(icon == null || !icon.endsWith(strings[5])) {
                        Logger.info(strings[33]+icon)
                    }
                    else {
                        // The value is resolved against the given file after a fixed prefix is
                        // prepended, and it is used only if it names an existing regular file.
                        val ip = FileUtils.resolve(file, strings[10]+icon)
                        if(!ip.isFile) {
                            Logger.info(strings[18]+ip)
                        }
                        else {
                            Logger.info(strings[45]+ip)
                            iconPath = ip.absolutePath
                        }
                    }
                }
            }
        }
        return ShortcutInfo(file.absolutePath, iconPath)
    }

    fun findExecutable(file: File): File? {
        val doc = loadDocument(file)
        val elementsMap = findElementsByText(doc, setOf(strings[21]))
        // Returns null when no label matching this text was found.
        val executableEntry = elementsMap[strings[6]] ?: return null

        val execPath = findNextSiblingByTag(executableEntry, strings[49])?.textContent
        if(execPath.isNullOrEmpty()) {
            return null
        }
        val resolvedPath = FileUtils.resolve(file, strings[3]+execPath)
        // The candidate path is logged before the checks, so a rejected path is logged as well.
        Logger.info(strings[40]+resolvedPath.absolutePath)
        // The path must exist and be executable; otherwise the result is null.
        if(!resolvedPath.exists()) {
            return null
        }
        if(!resolvedPath.canExecute()) {
            return null
        }
        return resolvedPath
    }

    @Throws(ParserConfigurationException::class)
    private fun createDocumentBuilder() = DocumentBuilderFactory.newInstance().apply {
        isNamespaceAware = true
        setFeature(/* feature = */ strings[1], /* value = */ false)
    }.newDocumentBuilder()

    private fun resolveConfigFile(file: File): File {
        return FileUtils.resolve(file, strings[14])
    }

    private fun loadDocument(file: File) = resolveConfigFile(file).let { f ->
        val errorMessage = strings[25] + f
        try {
            // Any parse failure, including a missing file, is passed to ThrowUtils with the path
            // and the cause's message.
            ApplicationFeedHolder.documentBuilder.parse(f)
        } catch (e: Throwable) {
            ThrowUtils.throwWrapped(errorMessage + strings[28] + e.message,e)
        }
        . also { xml ->
            xml.documentElement.tagName.also {
                // A document whose root tag differs from the expected one is passed to ThrowUtils
                // with that tag.
                if(it != strings[9]){
                    ThrowUtils.throwWrapped(strings[39] +it)
                }
            }
        }
    }!!



    /**
     * Finds the text elements inside every element with the list tag whose text content equals one of the given texts.
     * @param filterText The texts to look for.
     * @return The matching elements, keyed by their text.
     */
    private fun findElementsByText(document: Document, filterText: Set<String>): Map<String, Element> {
        val map = mutableMapOf<String,Element>()
        val items = document.documentElement.getElementsByTagName(strings[8])
        for (i in 0 until items.length) {
            val item =
                    items.item(i) as? Element
                            ?: continue
            // getElementsByTagName searches all descendants of the container, not only its direct
            // children.
            val textTag = item.getElementsByTagName(strings[17])
            for (index in 0 until textTag.length) {
                val textElement = textTag.item(index) as? Element ?: continue
                val text = textElement.textContent
                if (filterText.contains(text)) {
                    // When the same text appears again, the later element replaces the earlier
                    // one, so the last match in document order wins.
                    map[text] = textElement
                }
            }
        }
        return map
    }


    /**
     * The search starts with the element itself, so a matching element returns itself, and a null
     * start returns null.
     */
    private fun findNextSiblingByTag(element: Element?, tag: String): Element? {
        var sibling: Node? = element
        while (sibling != null) {
            // Non-element nodes such as text give a null tag name, which never equals a non-null
            // tag, so they are skipped.
            val tagName = (sibling as? Element)?.tagName
            if (tagName.equals(tag)) {
                return sibling as Element
            }
            sibling = sibling.nextSibling
        }
        return null
    }

    private fun findChildByTag(element: Element, tag: String): Element? {
        val childNodes = element.childNodes
        // Scanning backwards returns the last matching direct child.
        for (i in childNodes.length-1 downTo 0) {
            val child = element.childNodes.item(i) as? Element
            if (child?.tagName.equals(tag)) {
                return child
            }
        }
        return null
    }
}
