/*
 * Writes a DOM Document as XML either to a file or to a UTF-8 string, both through one shared
 * Transformer that XmlTransformerProvider creates on first use. The private four-entry string
 * table is built once when the file's class loads, from packed chunks decoded with key 84 for the
 * first part and 15 for the second.
 */
@file:JvmName("XmlKt")

package com.jetbrains.toolbox

import java.io.ByteArrayOutputStream
import java.io.File
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

// Packed table: length-prefixed chunks, the first part decoded with one key, the second part with another
@Suppress("UNCHECKED_CAST")
private val decodedStrings: Array<String> = run {
    // The first part starts with a 6-char chunk; the second part starts with a 31-char chunk from
    // the other data string.
    val strings = arrayOfNulls<String>(4)
    var count = 0
    var data = ""
    var dataLength = data.length
    var chunkLength = 6
    var position = -1
    var key = 84
    position++
    var chunk = data.substring(position, position + chunkLength)
    var secondPart = false
    while (true) {
        val decoded = decrypt(key, toCharArray(chunk))
        if (secondPart) {
            strings[count++] = decoded
            position += chunkLength
            if (position < dataLength) {
                chunkLength = data[position].code
            } else {
                break
            }
        }
        else {
            strings[count++] = decoded
            position += chunkLength
            if (position < dataLength) {
                chunkLength = data[position].code
                key = 84
                position++
                chunk = data.substring(position, position + chunkLength)
                continue
            }
            else {
                data = ""
                dataLength = data.length
                chunkLength = 31
                position = -1
            }
        }
        key = 15
        position++
        chunk = data.substring(position, position + chunkLength)
        secondPart = true
    }
    strings as Array<String>
}

/**
 * lazy(XmlTransformerProvider) calls the provider's invoke on first access only, in the default
 * synchronized mode, so every later write reuses that one Transformer and its output properties.
 */
private val xmlTransformer by lazy(XmlTransformerProvider)

/**
 * File.outputStream opens a FileOutputStream in overwrite mode, so any earlier content of the file
 * is replaced by the whole document.
 */
fun Document.writeToFile(file: File) = xmlTransformer.transform(DOMSource(this), StreamResult(file.outputStream()))

fun Document.writeToString(): String {
  val outputStream = ByteArrayOutputStream()
  xmlTransformer.transform(DOMSource(this), StreamResult(outputStream))
  return outputStream.toString(Charsets.UTF_8)
}

private fun toCharArray(s: String): CharArray {
  val charArry = s.toCharArray()
  if (charArry.size < 2) { charArry[0] = (charArry[0].code xor 45).toChar() }
  return charArry
}

/**
 * XORs each char in place with key ^ a value chosen by index % 7, then interns the result so equal
 * strings share one instance.
 */
private fun decrypt(key: Int, arry: CharArray): String {
  val size = arry.size
  var result: Char
  var index = 0
  while (index < size) {
    val charValue = arry[index]
    val index_7 = index % 7
    val encryptKey = when(index_7) {
      0 -> 118
      1 -> 88
      2 -> 103
      3 -> 94
      4 -> 32
      5 -> 111
      else -> 45
    }
    result = (charValue.code xor (key xor encryptKey)).toChar()
    arry[index] = result
    ++index
  }

  return String(arry).intern()
}
