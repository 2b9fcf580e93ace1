/*
 * Reads and rewrites an XML manifest stored at a fixed relative path inside a bundle directory.
 * Each read parses the file with the shared ArchiveManager.documentBuilder, checks the root tag,
 * and collects key elements by their text so that the value element following each key can be read
 * or replaced. writeManifest drops existing key/value pairs, appends fresh pairs built from an
 * AppInfo and saves the same file again. getLaunchPaths and findExecutable each parse the manifest
 * again and turn one value into a file under the bundle. Every tag name and text literal comes
 * from a lookup table decoded once when the companion object is initialised.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

class ArchiveReader private constructor() {

  private fun loadDocument(bundlePath: File): Document {
    val file = resolveManifestFile(bundlePath)
    // The message prefix is built before parsing so that a parse failure is reported together with
    // the manifest path.
    val s = strings[10] + file
    val document: Document = try {
      ArchiveManager.documentBuilder.parse(file)
    } catch (e: Throwable) {
      ErrorLogger.log(s + strings[34] + e.message, e)
    }
    val documentElement = document.getDocumentElement()
    val tagName = documentElement.tagName
    // A root tag other than strings[1] is reported through ErrorLogger together with the actual
    // tag name.
    if (tagName != strings[1]) {
      ErrorLogger.log(strings[14] + tagName)
    }
    return document
  }

  /**
   * loadDocument and writeManifest both go through this, so the write lands on the file that was
   * read.
   */
  private fun resolveManifestFile(bundlePath: File): File {
    return resolveFile(bundlePath, strings[31])
  }

  /**
   * getElementsByTagName searches all descendants in document order, so nested containers are
   * searched too. A key is matched only when the element's whole textContent equals it. When a key
   * occurs more than once, the later element replaces the earlier value, while LinkedHashMap keeps
   * the key's first insertion position. Keys with no match are simply absent.
   */
  private fun findElementsByKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
    val map = LinkedHashMap<String, Element>()
    val documentElement: Element = doc.getDocumentElement()
    val elementsByTagName = documentElement.getElementsByTagName(strings[19])
    var i = 0

    val length: Int = elementsByTagName.getLength()
    while (i < length) {
      val element = elementsByTagName.item(i) as? Element
      if (element != null) {
        val elementsByTagName2 = element.getElementsByTagName(strings[25])
        var i2 = 0
        val length2: Int = elementsByTagName2.getLength()
        while (i2 < length2) {
          val element2 = elementsByTagName2.item(i2) as? Element
          if (element2 != null) {
            val tx = element2.textContent
            if (keysToFind.contains(tx)) {
              map.put(tx, element2)
            }
          }
          i2++
        }
      }
      i++
    }

    return map
  }

  fun writeManifest(path: File, parsed: AppInfo) {
    val doc = loadDocument(path)
    // Drop the existing key entries together with their value elements before writing fresh ones
    val entries = findElementsByKeys(doc, setOf(strings[49], strings[29], strings[50], strings[48], strings[13], strings[15], strings[37]))
    // Each key element is removed together with the first strings[11] element that follows it.
    // Because the map holds one element per key, only the last occurrence of a repeated key is
    // removed.
    for (element in entries.values) {
      val parent = element.parentNode
      val elementSibling = element.findNextSibling(strings[11])
      parent.removeChild(elementSibling)
      parent.removeChild(element)
    }
    // Only direct children of the root are searched, from the end, so the last matching child
    // receives the new entries; otherwise a new strings[19] element is appended to the root.
    var osList = doc.getDocumentElement().findLastChild(strings[47])
    if (osList == null) {
      val osListCreated: Element = doc.getDocumentElement().appendChild(doc.createElement(strings[19])) as Element
      osList = osListCreated
    }
    // Entries are appended as alternating pairs of a key element followed by a strings[11] value
    // element. This order is what findNextSibling relies on when the file is read back.
    val osEntry = osList.appendChild(doc.createElement(strings[41])) as Element
    osEntry.appendChild(doc.createTextNode(strings[12]))
    var entryPart1 = osList.appendChild(doc.createElement(strings[11])) as Element
    entryPart1.appendChild(doc.createTextNode(parsed.getId()))
    var entry = osList.appendChild(doc.createElement(strings[25])) as Element
    entry.appendChild(doc.createTextNode(strings[3]))
    entryPart1 = osList.appendChild(doc.createElement(strings[11])) as Element
    // The version value is prefixed with strings[39]. The path value is written under three
    // different keys.
    entryPart1.appendChild(doc.createTextNode(strings[39] + parsed.getVersion()))
    entry = osList.appendChild(doc.createElement(strings[25])) as Element
    entry.appendChild(doc.createTextNode(strings[7]))
    entryPart1 = osList.appendChild(doc.createElement(strings[11])) as Element
    entryPart1.appendChild(doc.createTextNode(parsed.getPath()))
    entry = osList.appendChild(doc.createElement(strings[25])) as Element
    entry.appendChild(doc.createTextNode(strings[0]))
    entryPart1 = osList.appendChild(doc.createElement(strings[11])) as Element
    entryPart1.appendChild(doc.createTextNode(parsed.getPath()))
    entry = osList.appendChild(doc.createElement(strings[25])) as Element
    entry.appendChild(doc.createTextNode(strings[4]))
    entryPart1 = osList.appendChild(doc.createElement(strings[11])) as Element
    entryPart1.appendChild(doc.createTextNode(parsed.getPath()))
    entry = osList.appendChild(doc.createElement(strings[25])) as Element
    entry.appendChild(doc.createTextNode(strings[43]))
    entryPart1 = osList.appendChild(doc.createElement(strings[11])) as Element
    entryPart1.appendChild(doc.createTextNode(parsed.getArch()))
    entry = osList.appendChild(doc.createElement(strings[25])) as Element
    entry.appendChild(doc.createTextNode(strings[30]))
    entryPart1 = osList.appendChild(doc.createElement(strings[11])) as Element
    entryPart1.appendChild(doc.createTextNode(parsed.getPlatform()))

    XmlWriter.write(doc, resolveManifestFile(path))
  }

  /**
   * The default launch path is strings[42] under AppPaths.parentDir. It is replaced only when the
   * value of key strings[43] starts with strings[2] and resolves under the bundle to an existing
   * regular file. Since the map holds at most one entry, the loop runs at most once.
   */
  fun getLaunchPaths(path: File): ArchiveEntry {
    var relativeLaunchPath: String = resolveFile(AppPaths.parentDir, strings[42]).absolutePath
    val doc = loadDocument(path)
    val entries = findElementsByKeys(doc, setOf<String>(strings[43]))
    for (key in entries.keys) {
      if (key == strings[43]) {
        val element = entries.get(key)
        val elementSibling = element.findNextSibling(strings[11])
        val value = elementSibling?.textContent
        // The value is null when no strings[11] element follows the key.
        if (value == null || !value.startsWith(strings[2])) {
          Logger.a(strings[26] + value)
          continue
        }
        val file = resolveFile(path, strings[38] + value)
        if (!file.isFile) {
          Logger.a(strings[18] + file)
          continue
        }
        Logger.a(strings[16] + file)
        relativeLaunchPath = file.absolutePath
      }
    }
    return ArchiveEntry(path.absolutePath, relativeLaunchPath)
  }

  /**
   * The factory is namespace-aware and has the feature named strings[20] turned off. If the parser
   * does not support that feature, setFeature throws ParserConfigurationException.
   */
  @Throws(ParserConfigurationException::class)
  private fun createDocumentBuilder(): DocumentBuilder {
    val docFactory = DocumentBuilderFactory.newInstance()
    docFactory.setNamespaceAware(true)
    docFactory.setFeature(strings[20], false)
    return docFactory.newDocumentBuilder()
  }

  /**
   * A file is returned only if the value of key strings[44] is non-empty and the resolved file
   * exists and is executable; every other case gives null.
   */
  fun findExecutable(appDirectory: File): File? {
    val doc = loadDocument(appDirectory)
    val entries = findElementsByKeys(doc, setOf(strings[8]))
    val element = entries.get(strings[44])
    if (element != null) {
      val xmlValue = element.findNextSibling(strings[6])?.textContent
      if (xmlValue.isNullOrEmpty()) return null
      val file = resolveFile(appDirectory, strings[5] + xmlValue)
      Logger.a(strings[17] + file.absolutePath)
      if (!file.exists()) return null
      if (!file.canExecute()) return null
      return file
    }
    return null
  }

  // Walks from this node (inclusive) through its following siblings
  private fun Element?.findNextSibling(name: String): Element? {
    var node: Node? = this
    while (node != null) {
      if ((if (node is Element) node else null)?.tagName == name) {
        return node as Element
      }
      val nvim: Node? = node.nextSibling
      node = nvim
    }
    return null
  }

  private fun Element.findLastChild(name: String): Element? {
    for (i in childNodes.length - 1 downTo 0) {
      val element = getChildNodes().item(i) as? Element
      if (element?.tagName == name) {
        return element
      }
    }
    return null
  }

  companion object {
    /**
     * Initialised once per class load; every strings[n] lookup in this class indexes this table of
     * 51 entries.
     */
    private val strings: Array<String> = decodeStrings()

    // Strings are stored XOR-encoded in two blocks of length-prefixed chunks
    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(51)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 25
      var index = -1
      var key = 7
      var secondBlock = false
      while (true) {
        // The first chunk of each block uses the preset length. After that, the character just
        // past each chunk gives the next chunk's length and is skipped. With length 25, the first
        // chunk spans characters 0 to 24, character 25 holds the next length, and that chunk
        // starts at 26.
        index++
        decoded[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < dataLength) {
          chunkLength = data[index].code
          continue
        }
        // When the first block is used up, the second block starts with preset length 12 and key
        // 63. The loop ends once that block is used up too.
        if (secondBlock) break
        data = ""
        dataLength = data.length
        chunkLength = 12
        index = -1
        key = 63
        secondBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // A one-character chunk gets an extra XOR with 0x1a before the regular decode.
        chars[0] = (chars[0].code xor 0x1a).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask cycles through seven values by position. For example, i = 8 gives 8 % 7 = 1, so
        // mask 77, and with key 7 each such character is XORed with 7 xor 77 = 74.
        val mask = when (i % 7) {
          0 -> 82
          1 -> 77
          2 -> 124
          3 -> 113
          4 -> 99
          5 -> 104
          else -> 26
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      // Interning returns the canonical instance, so equal decoded strings share one object.
      return String(chars).intern()
    }
  }
}
