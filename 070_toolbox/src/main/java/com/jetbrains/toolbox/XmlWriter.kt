/*
 * Writes a DOM document to a file through one lazily built transformer shared by every call; the
 * stream closes even if transformation fails.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import javax.xml.transform.Transformer
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

private val transformerProvider: Lazy<*> = lazy(XmlTransformerProvider)

private fun getTransformer(): Transformer {
    return transformerProvider.value as Transformer
}

fun Document.writeDocument(file: File) {
    val transformer: Transformer = getTransformer()
    // Opening the stream truncates any existing file.
    FileOutputStream(file).use { stream ->
        transformer.transform(DOMSource(this), StreamResult(stream))
    }
}
