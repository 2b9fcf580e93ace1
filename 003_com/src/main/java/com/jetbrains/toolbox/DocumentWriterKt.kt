/*
 * Writes a DOM document to a file through one Transformer, which is created on first use and
 * shared by every later call.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import javax.xml.transform.Transformer
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

private val transformerProvider: Lazy<Transformer> = lazy(TransformerProvider)

private val transformer: Transformer
   get() {
      return transformerProvider.value;
   }

public fun writeDocument(document: Document, file: File) {
   // The use block closes the stream even if transform throws. Opening the file this way
   // overwrites any existing content.
   FileOutputStream(file).use { output ->
      transformer.transform(DOMSource(document), StreamResult(output));
   }
}
