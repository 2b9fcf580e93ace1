/*
 * Writes a DOM Document to a file through one identity Transformer, created lazily and reused by
 * later calls.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

private val transformerHolder: Lazy<Transformer> = lazy { TransformerFactory.newInstance().newTransformer() }

private val transformer: Transformer
    get() = transformerHolder.value

fun Document.saveDocument(file: File) {
    val src = DOMSource(this)
    // use closes the stream even when transform throws; opening it creates or truncates the file.
    FileOutputStream(file).use { stream ->
        val destination: StreamResult = StreamResult(stream)
        transformer.transform(src, destination)
    }
}
