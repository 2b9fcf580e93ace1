/*
 * Serializes a DOM Document to a file or a string. Both paths share one lazily built Transformer
 * set for indented UTF-8 XML, marked standalone, with "roles.dtd" as the DOCTYPE system ID.
 */
package com.jetbrains.toolbox.interop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

private val xmlTransformer: Transformer by lazy {
    TransformerFactory.newInstance().newTransformer().apply {
        setOutputProperty(OutputKeys.INDENT, "yes")
        setOutputProperty(OutputKeys.STANDALONE, "yes")
        setOutputProperty(OutputKeys.METHOD, "xml")
        setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "roles.dtd")
        // This key is honored by the JDK's built-in Xalan-based transformer and sets two spaces
        // per nesting level.
        setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
    }
}

fun Document.writeToFile(file: File) {
    // FileOutputStream truncates an existing file, and `use` closes the stream even if transform
    // throws.
    FileOutputStream(file).use { stream ->
        val result = StreamResult(stream)
        xmlTransformer.transform(DOMSource(this), result)
    }
}

fun Document.writeToString(): String {
    val output = ByteArrayOutputStream()
    val result = StreamResult(output)
    xmlTransformer.transform(DOMSource(this), result)
    // Decoding as UTF-8 matches the ENCODING property, so non-ASCII text round-trips intact.
    return output.toString(Charsets.UTF_8)
}
