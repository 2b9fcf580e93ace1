/*
 * Writes a DOM Document to a file through one Transformer, which is created on first use from
 * XmlTransformerProvider and reused after that.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import javax.xml.transform.Transformer
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

object XmlWriter {
    @JvmStatic
    fun writeDocument(document: Document, file: File) {
        // The output stream truncates any existing file and is closed even if the transform
        // throws.
        FileOutputStream(file).use { stream ->
            transformer.transform(DOMSource(document), StreamResult(stream))
        }
    }

    private val transformerLazy: Lazy<*> = lazy(XmlTransformerProvider)
    private val transformer: Transformer
        get() = transformerLazy.value as Transformer

}
