package com.jetbrains.toolbox

import java.io.File
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Document

/**
 * Lazily created shared Transformer.
 */
private val transformer: Transformer by lazy { TransformerFactory.newInstance().newTransformer() }

/**
 * Writes this document to the given file using XML serialization.
 */
fun Document.writeDocument(file: File) =
    file.outputStream().use { transformer.transform(DOMSource(this), StreamResult(it)) }
