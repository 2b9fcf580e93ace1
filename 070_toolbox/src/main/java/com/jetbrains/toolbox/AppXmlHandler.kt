/*
 * Reads the XML descriptor file inside an application directory, checks its root tag, and looks up
 * entries stored as a key element followed by a value element among its siblings. parseDocument
 * loads and validates the file, findValueElements maps key text to key elements, and
 * findSiblingByTag steps from a key to its value. saveInfo removes a fixed set of entries and
 * appends new key/value pairs from a ProductInfo2 before writing the file back, while
 * loadLaunchInfo and findExecutable only read. Every tag, key and message comes from the shared
 * strings table, built once when the companion is initialised.
 */
package com.jetbrains.toolbox

import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import kotlin.text.StringsKt
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Reads and rewrites the XML descriptor of an application directory.
 */
class AppXmlHandler private constructor() {

  companion object {
    /**
     * Fills 51 slots in order from two segment loops; index is not reset between loops, so entries
     * from the second table follow those of the first.
     */
    private val strings: Array<String> = run {
      val size = 51
      val array = arrayOfNulls<String>(size)
      var index = 0
      var data: String = ""
      var maxLength = "".length
      var bufferIndex = -1
      // offset is the length of the next segment; after each segment the char at bufferIndex gives
      // the following length, and the bufferIndex++ at the top of the loop skips over that length
      // char.
      var offset = '\u0011'.toInt()
      var key: Int
      var temp: String

      // First table, decrypted with key 81; the char after each segment holds the next segment's length
      while (true) {
        key = 81
        bufferIndex++
        temp = data.substring(bufferIndex, bufferIndex + offset)

        array[index++] = decryptString(key, decodeChars(temp))

        bufferIndex += offset
        // The loop ends once the read position reaches maxLength, so the last segment has no
        // trailing length char.
        if (bufferIndex < maxLength) {
          offset = data[bufferIndex].toInt()
          continue
        }
        break
      }

      // Second table, decrypted with key 33
      data = ""
      maxLength = "".length
      offset = '\u0012'.toInt()
      bufferIndex = -1
      while (true) {
        // Same segment walk as above, but each entry of this table is decrypted with key 33.
        key = 33
        bufferIndex++
        temp = data.substring(bufferIndex, bufferIndex + offset)

        array[index++] = decryptString(key, decodeChars(temp))

        bufferIndex += offset
        if (bufferIndex < maxLength) {
          offset = data[bufferIndex].toInt()
          continue
        }
        break
      }
      // The unchecked cast relies on both loops together filling every one of the 51 slots.
      @Suppress("UNCHECKED_CAST")
      array as Array<String>
    }

    /**
     * Returns the chars of [paramString]; a single char is XORed with 0x6c.
     */
    @JvmStatic
    private fun decodeChars(paramString: String): CharArray {
      val arrayOfChar1 = paramString.toCharArray()
      // Only a one-char array is changed, so longer strings are passed on as they are.
      if (arrayOfChar1.size < 2) {
        arrayOfChar1[0] = (arrayOfChar1[0].toInt() xor 0x6c).toChar()
      }
      return arrayOfChar1
    }

    /**
     * XORs each char with [key] and a position-dependent constant and returns the interned string.
     *
     * @param key        the key
     * @param resultChars the chars to decrypt in place
     * @return the decrypted string
     */
    @JvmStatic
    private fun decryptString(key: Int, resultChars: CharArray): String {
      var index = 0
      var i = key
      while (index < resultChars.size) {
        val v0 = i
        val v1 = index
        val value: Int = resultChars[v1].toInt()
        // This local key shadows the parameter, which is read through v0; each char is XORed with
        // (parameter key xor a constant chosen by position mod 7). For example, with key 81, index
        // 8 gives 8 % 7 = 1, constant 36, and a mask of 81 xor 36 = 117.
        val key: Int = when (index % 7) {
          0 -> 64
          1 -> 36
          2 -> 79
          3 -> 31
          4 -> 57
          5 -> 22
          else -> 108
        }
        resultChars[v1] = (value xor (v0 xor key)).toChar()
        index++
      }
      // Interning makes equal decrypted strings share one instance.
      return String(resultChars).intern()
    }
  }

  /**
   * Parses the descriptor of [bundlePath] and checks its root tag; fails otherwise.
   */
  private fun parseDocument(bundlePath: File): Document {
    val descriptorFile = getDescriptorFile(bundlePath)
    val failLog = strings[9] + descriptorFile
    val document: Document
    try {
      // Any parse error, including a missing file, is reported through failWith with the file path
      // and the cause message. Because document is assigned only here, failWith must never return
      // normally.
      document = DmgMounter.parserHolder.createBuilder().parse(descriptorFile)
    } catch (t: Throwable) {
      Failures.failWith(failLog + strings[7] + t.message, t)
    }

    val element = document.documentElement

    val tag = element.tagName
    // Only a document whose root tag matches is returned; any other root tag fails with that tag
    // in the message.
    if (tag == strings[36]) {
      return document
    }
    Failures.failWith(strings[22] + tag)
  }

  private fun getDescriptorFile(bundlePath: File): File {
    return FileUtil.resolveFile(bundlePath, strings[27])
  }

  /**
   * For the given keys, returns a map of each key found in the document to the element holding that key.
   */
  private fun findValueElements(doc: Document, keysToFind: Set<String>): Map<String, Element> {
    // The linked map keeps document order. If two elements carry the same key text, the later
    // element replaces the value but the key keeps its first position.
    val results = linkedMapOf<String, Element>()
    val docElement = doc.documentElement
    // getElementsByTagName searches all descendants, so nested matches are found at both levels,
    // and the map holds the key-text elements rather than their values.
    val keyElements = docElement.getElementsByTagName(strings[13])

    for (i in 0..keyElements.length - 1) {
      val node = keyElements.item(i)
      val keyElement = node as? Element ?: continue
      val stringElements = keyElement.getElementsByTagName(strings[18])

      for (j in 0..stringElements.length - 1) {
        val node = stringElements.item(j)
        val stringElement = node as? Element ?: continue
        val key = stringElement.textContent
        if (keysToFind.contains(key)) results.put(key, stringElement)
      }
    }

    return results
  }

  /**
   * Replaces the descriptor's entries for the handled keys with values taken from [parsed] and writes the file back.
   */
  public fun saveInfo(path: File, parsed: ProductInfo2) {
    val document = parseDocument(path)
    val keysToRemove = setOf(strings[37], strings[39], strings[4], strings[50], strings[32], strings[8], strings[26])
    val oldValues = findValueElements(document, keysToRemove)

    // The value is located from the key before the key is removed, because the search walks
    // nextSibling links from the key element.
    for (oldValue in oldValues.values) {
      val element = oldValue.parentNode
      element.removeChild(findSiblingByTag(oldValue, strings[14]))
      element.removeChild(oldValue)
    }

    // The last matching direct child of the root is reused; if none exists, a new element is
    // appended to the root.
    val existing = findChildByTag(document.documentElement, strings[48])
    val root = existing ?: (document.documentElement.appendChild(document.createElement(strings[48])) as Element)

    (root.appendChild(document.createElement(strings[16])) as Element).appendChild(document.createTextNode(strings[34]))
    (root.appendChild(document.createElement(strings[14])) as Element).appendChild(document.createTextNode(parsed.productCode))

    (root.appendChild(document.createElement(strings[16])) as Element).appendChild(document.createTextNode(strings[21]))
    (root.appendChild(document.createElement(strings[14])) as Element).appendChild(document.createTextNode(strings[38] + parsed.productName))

    (root.appendChild(document.createElement(strings[16])) as Element).appendChild(document.createTextNode(strings[47]))
    (root.appendChild(document.createElement(strings[14])) as Element).appendChild(document.createTextNode(parsed.version))

    (root.appendChild(document.createElement(strings[16])) as Element).appendChild(document.createTextNode(strings[30]))
    (root.appendChild(document.createElement(strings[14])) as Element).appendChild(document.createTextNode(parsed.version))

    (root.appendChild(document.createElement(strings[16])) as Element).appendChild(document.createTextNode(strings[17]))
    (root.appendChild(document.createElement(strings[14])) as Element).appendChild(document.createTextNode(parsed.version))

    (root.appendChild(document.createElement(strings[16])) as Element).appendChild(document.createTextNode(strings[8]))
    (root.appendChild(document.createElement(strings[14])) as Element).appendChild(document.createTextNode(parsed.channel))

    (root.appendChild(document.createElement(strings[16])) as Element).appendChild(document.createTextNode(strings[2]))
    (root.appendChild(document.createElement(strings[14])) as Element).appendChild(document.createTextNode(parsed.buildNumber))

    // The edited document overwrites the same descriptor file it was read from.
    XmlWriter.writeDocument(document, getDescriptorFile(path))
  }

  public fun loadLaunchInfo(path: File): KeyValuePair {
    // This default path under the app root is returned unless the descriptor names an icon file
    // that exists.
    var shortVersion: String = FileUtil.resolveFile(ToolboxPaths2.instance.getAppRootDir(), strings[43]).absolutePath
    val document = parseDocument(path)
    val keysToFind = setOf(strings[11])
    val results = findValueElements(document, keysToFind)

    for (key in results.keys) {
      // Only a key equal to strings[8] is handled; any other key found is skipped.
      if (key != strings[8]) continue
      val elementToSearchFrom = results[key]
      val iconNameElement = findSiblingByTag(elementToSearchFrom, strings[28])
      val iconName = iconNameElement?.textContent
      // The icon is used only when its name is present and StringsKt.b accepts it; each rejected
      // case is logged with the name or file.
      if (iconName != null && StringsKt.b(iconName, strings[45])) {

        val iconFile = FileUtil.resolveFile(path, strings[40] + iconName)
        if (iconFile.isFile) {
          Logger.a(strings[44] + iconFile)
          shortVersion = iconFile.absolutePath
          // A later matching key can still replace the path chosen here.
          continue
        } else Logger.a(strings[46] + iconFile)
      } else Logger.a(strings[6] + iconName)

    }

    // This shadows the parameter with its absolute path, which becomes the first value of the
    // returned pair.
    val path = path.absolutePath

    return KeyValuePair(path, shortVersion)
  }

  /**
   * Creates a namespace-aware document builder with one parser feature turned off.
   *
   * @return the document builder
   */
  @Throws(ParserConfigurationException::class)
  private fun createBuilder(): DocumentBuilder {
    val factory = DocumentBuilderFactory.newInstance()
    factory.isNamespaceAware = true
    // The builder is namespace-aware, and the named parser feature is switched off before the
    // builder is created.
    factory.setFeature(strings[15], false)
    return factory.newDocumentBuilder()
  }

  fun findExecutable(appDirectory: File): File? {
    val document = parseDocument(appDirectory)
    val values = findValueElements(document, setOf(strings[49]))
    // Returns null, with nothing logged, when the descriptor has no matching entry.
    val firstElement = values[strings[41]] ?: return null
    val stringElement = findSiblingByTag(firstElement, strings[14])
    val fileName: String = stringElement?.textContent ?: return null
    // The path joins the directory, a fixed prefix and the descriptor's file name. It is logged
    // before the checks, so a path is logged even when null is returned for a missing or
    // non-executable file.
    if (fileName.isNullOrEmpty()) return null
    val executablePath: File = FileUtil.resolveFile(appDirectory, strings[24] + fileName)
    Logger.a(strings[31] + executablePath.absolutePath)
    if (!executablePath.exists()) return null
    if (!executablePath.canExecute()) return null
    return executablePath
  }

  /**
   * Returns the first element with tag [name], starting at [element] itself and moving through its following siblings.
   */
  private fun findSiblingByTag(element: Element?, name: String): Element? {
    // The search begins with element itself, so a matching element is returned unchanged. Text and
    // other non-element nodes are skipped, and a null start returns null.
    var node: Node? = element
    while (true) {
      if (node == null) break
      val element = node as? Element
      if (element?.tagName == name) return node as Element
      node = node.nextSibling
    }
    return null
  }

  /**
   * Returns the last child element of [element] with tag [name].
   */
  private fun findChildByTag(element: Element, name: String): Element? {
    // Scanning from the end returns the last match, and only direct children are checked, not
    // deeper descendants.
    for (i in element.childNodes.length - 1 downTo 0) {
      val childNode = element.childNodes.item(i)
      val childElement = childNode as? Element
      if (childElement?.tagName == name) {
        return childElement
      }
    }

    return null
  }
}
