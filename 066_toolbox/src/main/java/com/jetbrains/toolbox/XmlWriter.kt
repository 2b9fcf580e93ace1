/*
 * Writes a DOM document to a file through one transformer, created on first write and reused
 * after.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

private val transformerFactory = lazy { TransformerFactory.newInstance().newTransformer() }
private val transformer get() = transformerFactory.value

fun Document.writeDocument(file: File) {
    // Overwrites the file, and the stream is closed even when the transform throws.
    FileOutputStream(file).use { transformer.transform(DOMSource(this), StreamResult(it)) }
}
