/*
 * Finds the executable inside a macOS app bundle by reading CFBundleExecutable from
 * Contents/Info.plist, then checking that Contents/MacOS/<name> exists and is executable. Many
 * failures end in null rather than an exception: a missing bundle, unparsable XML, a non-plist
 * root, a missing key or string, or an empty name.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.io.div
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

internal class PlistResolverImpl : PlistResolver {

  override fun resolveExecutablePath(appDirectory: Path): Path? {
    if (!Files.exists(appDirectory)) {
      return null
    }

    val doc = openInfoPlist(appDirectory.toFile()) ?: return null
    val found = doc.findKeys(setOf("CFBundleExecutable"))
    val exec = found["CFBundleExecutable"] ?: return null
    val executableName = exec.nextSiblingElement("string")?.textContent ?: return null
    if (executableName.isEmpty()) {
      return null
    }

    val exePath = appDirectory.resolve("Contents").resolve("MacOS").resolve(executableName)

    Logger.debug("Resolved bundle executable path $exePath")

    return if (Files.exists(exePath) && Files.isExecutable(exePath)) { exePath } else { null }
  }

  private fun openInfoPlist(bundlePath: File): Document? {
    val plist = getInfoPlistPath(bundlePath)

    val doc = try {
      getDocBuilder().parse(plist)
    } catch (e: Exception) {
      return null
    }

    val rootTagName = doc.documentElement.tagName
    if (rootTagName != "plist") {
      return null
    }

    return doc
  }

  private fun getDocBuilder(): DocumentBuilder {
    val factory = DocumentBuilderFactory.newInstance()
    factory.isNamespaceAware = true
    // External DTDs and entities are not fetched, so parsing needs no network or outside files
    // even when a plist declares a DOCTYPE.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    return factory.newDocumentBuilder()
  }

  private fun getInfoPlistPath(bundlePath: File): File {
    return bundlePath / "Contents/Info.plist"
  }

  private fun Document.findKeys(keysToFind: Set<String>): Map<String, Element> {
    val result = mutableMapOf<String, Element>()

    // getElementsByTagName searches all descendants, so keys in nested dicts are found too. If a
    // key repeats, the last one in document order wins.
    val dictElements = documentElement.getElementsByTagName("dict")
    for (dictElementId in 0 until dictElements.length) {
      val dict = dictElements.item(dictElementId) as? Element ?: continue

      val keyElements = dict.getElementsByTagName("key")
      for (keyElementId in 0 until keyElements.length) {
        val keyElement = keyElements.item(keyElementId) as? Element ?: continue

        val key = keyElement.textContent

        if (key in keysToFind) {
          result[key] = keyElement
        }
      }
    }

    return result
  }

  private fun Element.nextSiblingElement(name: String): Element? {
    // Starts from the element itself and walks later siblings until one has the wanted tag,
    // skipping text nodes such as whitespace and any other elements. Returns null when no such
    // sibling exists.
    var elem: Node? = this
    while (elem != null) {
      if ((elem as? Element)?.tagName == name) {
        return elem
      }
      elem = elem.nextSibling
    }

    return null
  }
}
