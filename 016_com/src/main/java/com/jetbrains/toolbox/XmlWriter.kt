/*
 * Serializes a DOM document into a file through one shared Transformer, which is created on first
 * use.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import javax.xml.transform.Transformer
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

fun writeXml(document: Document, file: File) {
  // FileOutputStream replaces any existing contents, and use closes the stream even if transform
  // throws.
  FileOutputStream(file).use { stream ->
    transformer.transform(DOMSource(document), StreamResult(stream))
  }
}

/**
 * The default lazy mode is synchronized, so the Transformer is built only once.
 */
private val transformer: Transformer by lazy(TransformerSupplier)
