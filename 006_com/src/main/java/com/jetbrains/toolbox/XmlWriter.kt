/*
 * Writes a DOM Document to a file through one shared, lazily built default Transformer.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

/**
 * Built on the first write and reused by all later writes.
 */
private val transformer: Transformer by lazy { TransformerFactory.newInstance().newTransformer() }

fun Document.writeDocument(file: File) {
  // The stream is closed even if transform throws.
  FileOutputStream(file).use { stream ->
    transformer.transform(DOMSource(this), StreamResult(stream))
  }
}
