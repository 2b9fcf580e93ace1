/*
 * Serialises a DOM Document to a file through one Transformer that is created on first use and
 * reused by later calls. A two-slot label table is also built at load time with the same
 * length-prefixed XOR scheme as the other files, here with seed 28.
 */
@file:JvmName("XmlWriter")

package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

// Decodes a table of length-prefixed, XOR-encoded chunks.
private val paramNames: Array<String?> = run {
    val names = arrayOfNulls<String>(2)
    var count = 0
    val source = ""
    var chunkLength = 4
    var position = 0
    while (true) {
        names[count++] = decodeString(28, source.substring(position, position + chunkLength).toCharBuffer())
        position += chunkLength
        if (position >= source.length) break
        chunkLength = source[position].code
        position++
    }
    names
}

/**
 * Kotlin's lazy synchronises initialisation by default, so only one Transformer is created even
 * when first calls run concurrently, and every writeDocument call then gets that same instance.
 */
private val transformerFactory: Lazy<Transformer> =
    lazy { TransformerFactory.newInstance().newTransformer() }

private val transformer: Transformer
    get() = transformerFactory.value

fun writeDocument(document: Document, file: File) {
    val xmlTransformer = transformer
    // use closes the stream whether transform returns or throws, and FileOutputStream truncates an
    // existing file before writing.
    FileOutputStream(file).use { output ->
        xmlTransformer.transform(DOMSource(document), StreamResult(output))
    }
}

private fun String.toCharBuffer(): CharArray {
    val chars = toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 'v'.code).toChar()
    }
    return chars
}

private fun decodeString(seed: Int, chars: CharArray): String {
    var index = 0
    var keySeed = seed
    var buffer = chars
    while (index < buffer.size) {
        buffer[index] = (buffer[index].code xor (keySeed xor when (index % 7) {
            0 -> 7
            1 -> 4
            2 -> 23
            3 -> 104
            4 -> 19
            5 -> 28
            else -> 118
        })).toChar()
        index += 1
    }
    return String(buffer).intern()
}
