package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File

// Handles reading and writing config document files
object FileDocumentStore {
    // Reads a file as a config document, or returns a new one if the file is missing
    fun readDocument(file: File): Zga {
        if (!file.exists()) {
            return buildObject()
        }
        return MessageCodec.fromString(file.readText())
    }

    // Writes a config document to file
    fun writeDocument(file: File, document: Zga) {
        file.writeText(MessageCodec.toText(document))
    }

    // Writes a config document to file using the compact text form
    fun writeDocumentFormatted(file: File, document: Zga) {
        file.writeText(MessageCodec.toCompactText(document))
    }
}
