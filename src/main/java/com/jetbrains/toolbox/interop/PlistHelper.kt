/*
 * Reads, rewrites and inspects the Info.plist inside a macOS app bundle, working on it as a DOM
 * document. Each public entry point starts with openInfoPlist, which parses Contents/Info.plist
 * and rejects any document whose root is not plist. findKeys then collects the wanted key
 * elements, and each value is read from the string element that follows its key. patchPlist
 * removes the old key/string pairs, appends new ones to the last top-level dict and writes the
 * file back; the other entry points only read. No state is kept between calls, so every call
 * parses the file again.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.div
import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

object PlistHelper : PlistResolver {
  /**
   * Prepended to the identifier by patchPlist; isToolboxLinkApp accepts either this prefix or the
   * older one below.
   */
  private const val ID_PREFIX = "com.jetbrains.toolbox.linkapp.p"
  // Older ID prefix, still recognized
  private const val ID_PREFIX_OLD = "com.jetbrains.apps.activator.linkapp.p"

  /**
   * Result of readPlist: the bundle's absolute path and an icon path, which is the bundle's own
   * .icns file or the fallback icon.
   */
  data class PListParsed(val targetLocation: String, val iconFilePath: String)
  /**
   * Input to patchPlist; version fills three version keys, and bundleIdentifier has ID_PREFIX
   * prepended before it is written.
   */
  data class PListUpdate(
    val bundleName: String,
    val bundleIdentifier: String,
    val version: String,
    val targetLocation: String,
    val iconFilePath: String
  )

  private fun openInfoPlist(bundlePath: File): Document? {
    val plist = getInfoPlistPath(bundlePath)
    /**
     * Any failure while building the parser or parsing, such as a missing file or malformed XML,
     * gives null rather than an exception.
     */
    val doc = try {
      getDocBuilder().parse(plist)
    } catch (e: Exception) {
      // Could not read plist
      return null
    }
    /**
     * Only the root tag name is checked; the dict structure is not validated here.
     */
    val rootTagName = doc.documentElement.tagName
    if (rootTagName != "plist") {
      // Not a plist document
      return null
    }
    return doc
  }

  private fun getInfoPlistPath(bundlePath: File): File {
    return bundlePath / "Contents/Info.plist"
  }

  /**
   * Searches every dict at any depth under the root, not just the top one. If the same key text
   * occurs more than once, the later occurrence in document order replaces the earlier one in the
   * map. Keys that are not found are simply absent from the result.
   */
  private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
    val result = mutableMapOf<String, Element>()
    val dictElements = doc.documentElement.getElementsByTagName("dict")
    (0 until dictElements.length).forEach { dictIndex ->
      val dictNode = dictElements.item(dictIndex)
      (dictNode as? Element)?.let { dict ->
        val keyElements = dict.getElementsByTagName("key")
        (0 until keyElements.length).forEach { keyIndex ->
          val keyNode = keyElements.item(keyIndex)
          (keyNode as? Element)?.let { keyElement ->
            val key = keyElement.textContent
            if (key in keysToFind) {
              result[key] = keyElement
            }
          }
        }
      }
    }
    return result
  }

  fun patchPlist(path: File, parsed: PListUpdate) {
    val doc = openInfoPlist(path) ?: throw IllegalStateException("Cannot open $path as PList")
    val keysToReplace = arrayOf(
      "CFBundleName",
      "CFBundleIdentifier",
      "CFBundleVersion",
      "CFBundleLongVersionString",
      "CFBundleShortVersionString",
      "CFBundleIconFile",
      "JetBrainsToolboxApp"
    )
    val found = findKeys(doc, keysToReplace.toSet())

    // Each found key is removed together with the first string element at or after it, so the
    // pairs appended below do not create duplicate keys.
    found.values.forEach {
      val parent = it.parentNode
      parent.removeChild(it.nextSiblingElement("string"))
      parent.removeChild(it)
    }

    // New pairs go into the last direct dict child of the root, and a dict is created if the root
    // has none. Example: a bundleIdentifier of "42" is written as ID_PREFIX followed by 42.
    val dictElements = doc.documentElement.lastChildElement("dict")
      ?: (doc.documentElement.appendChild(doc.createElement("dict")) as Element)

    (dictElements.appendChild(doc.createElement("key")) as Element).appendChild(doc.createTextNode("CFBundleName"))
    (dictElements.appendChild(doc.createElement("string")) as Element).appendChild(doc.createTextNode(parsed.bundleName))

    (dictElements.appendChild(doc.createElement("key")) as Element).appendChild(doc.createTextNode("CFBundleIdentifier"))
    (dictElements.appendChild(doc.createElement("string")) as Element).appendChild(doc.createTextNode("$ID_PREFIX${parsed.bundleIdentifier}"))

    (dictElements.appendChild(doc.createElement("key")) as Element).appendChild(doc.createTextNode("CFBundleVersion"))
    (dictElements.appendChild(doc.createElement("string")) as Element).appendChild(doc.createTextNode(parsed.version))

    (dictElements.appendChild(doc.createElement("key")) as Element).appendChild(doc.createTextNode("CFBundleLongVersionString"))
    (dictElements.appendChild(doc.createElement("string")) as Element).appendChild(doc.createTextNode(parsed.version))

    (dictElements.appendChild(doc.createElement("key")) as Element).appendChild(doc.createTextNode("CFBundleShortVersionString"))
    (dictElements.appendChild(doc.createElement("string")) as Element).appendChild(doc.createTextNode(parsed.version))

    (dictElements.appendChild(doc.createElement("key")) as Element).appendChild(doc.createTextNode("CFBundleIconFile"))
    (dictElements.appendChild(doc.createElement("string")) as Element).appendChild(doc.createTextNode(parsed.iconFilePath))

    (dictElements.appendChild(doc.createElement("key")) as Element).appendChild(doc.createTextNode("JetBrainsToolboxApp"))
    (dictElements.appendChild(doc.createElement("string")) as Element).appendChild(doc.createTextNode(parsed.targetLocation))

    // Overwrites the same Contents/Info.plist that was parsed.
    doc.writeToFile(getInfoPlistPath(path))
  }

  fun readPlist(path: File): PListParsed {
    // Fallback icon, resolved relative to the application directory, used whenever the bundle's
    // own icon cannot be found.
    val toolboxIcon = (StandardPaths.applicationDir / "../Resources/JB_256.icns").toFile().absolutePath

    val doc = openInfoPlist(path) ?: throw IllegalStateException("Cannot open $path as PList")

    val keysToFind = arrayOf(
      "CFBundleIconFile"
    )
    val found = findKeys(doc, keysToFind.toSet())

    // Only the icon entry is ever stored here.
    val decoded: MutableMap<String, Any> = mutableMapOf()
    found.keys.forEach { key ->
      when (key) {
        "CFBundleIconFile" -> {
          val iconPath = found[key].nextSiblingElement("string")?.textContent
          // Example: a value of app.icns is looked up as <bundle>/Contents/Resources/app.icns. A
          // value without the .icns ending, or a file that does not exist, leaves decoded empty,
          // and the fallback icon is returned.
          if (iconPath?.endsWith(".icns") == true) {
            val iconFullPath = path / "Contents/Resources/$iconPath"
            if (iconFullPath.isFile) {
              Logger.debug("Found icon file $iconFullPath")
              decoded.putIfAbsent("CFBundleIconFile", iconFullPath.absolutePath)
            } else {
              Logger.debug("CFBundleIconFile value was incorrect: No file found $iconFullPath")
            }
          } else {
            Logger.debug("CFBundleIconFile value was incorrect: $iconPath")
          }
        }
      }
    }
    return PListParsed(
      targetLocation = path.absolutePath,
      iconFilePath = decoded["CFBundleIconFile"]?.toString() ?: toolboxIcon
    )
  }

  @Throws(ParserConfigurationException::class)
  private fun getDocBuilder(): DocumentBuilder {
    val factory = DocumentBuilderFactory.newInstance().also {
      it.isNamespaceAware = true
      // Turns off loading of the external DTD and of external general and parameter entities while
      // parsing.
      it.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      it.setFeature("http://xml.org/sax/features/external-general-entities", false)
      it.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    }
    return factory.newDocumentBuilder()
  }

  /**
   * Bridges java.nio paths to the File overload; a null result passes through unchanged.
   */
  override fun resolveExecutablePath(appDirectory: java.nio.file.Path): java.nio.file.Path? {
    return resolveExecutablePath(appDirectory.toFile())?.toPath()
  }

  fun resolveExecutablePath(appDirectory: File): File? {
    val doc = openInfoPlist(appDirectory) ?: return null
    val found = findKeys(doc, setOf("CFBundleExecutable"))
    val exec = found["CFBundleExecutable"] ?: return null
    // A missing string sibling and empty text are both turned into null below.
    val executableName = exec.nextSiblingElement("string")?.textContent ?: ""
    if (executableName.isEmpty()) return null
    val file = appDirectory / "Contents/MacOS/$executableName"
    Logger.debug("Resolved bundle executable path ${file.absolutePath}")
    // Returns null unless the file exists and is executable; the debug line above is logged before
    // these checks, so it may name a path that is then rejected.
    if (!file.exists()) return null
    if (!file.canExecute()) return null
    return file
  }

  fun isToolboxLinkApp(appDirectory: File): Boolean {
    val doc = openInfoPlist(appDirectory) ?: return false
    val id = "CFBundleIdentifier"
    val exe = "CFBundleExecutable"
    val found = findKeys(doc, setOf(exe, id))
    // If a key is missing, found[exe] is null; nextSiblingElement on a null receiver returns null,
    // so the method returns false instead of throwing.
    val exeValue: String = found[exe].nextSiblingElement("string")?.textContent ?: return false
    if (exeValue != "jetbrains-toolbox-launcher") return false
    val idValue: String = found[id].nextSiblingElement("string")?.textContent ?: return false
    // Either identifier prefix is accepted.
    return (idValue.startsWith(ID_PREFIX) || idValue.startsWith(ID_PREFIX_OLD))
  }

  // Scans forward from this node itself through its following siblings
  private fun Element?.nextSiblingElement(name: String): Element? {
    // A null receiver ends the loop at once and gives null; text and other non-element siblings
    // are skipped.
    var elem: Node? = this
    while (elem != null) {
      if ((elem as? Element)?.tagName == name) {
        return elem
      }
      elem = elem.nextSibling
    }
    return null
  }

  private fun Element.lastChildElement(name: String): Element? {
    // Walks childNodes backward, so only direct children are considered and the last matching one
    // wins.
    for (i in (childNodes.length - 1) downTo 0) {
      if ((childNodes.item(i) as? Element)?.tagName == name) {
        return childNodes.item(i) as Element
      }
    }
    return null
  }
}
