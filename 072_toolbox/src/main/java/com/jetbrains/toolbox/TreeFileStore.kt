/*
 * Reads and writes an fR tree as text in a file through TreeSerializer; a missing file yields
 * buildObject() instead, and each save replaces the file's whole content.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

object TreeFileStore {
    fun load(file: File): fR {
        if (!file.exists()) {
            return buildObject()
        }
        return TreeSerializer.parseString(file.readText())
    }

    fun save(file: File, tree: fR) {
        file.writeText(TreeSerializer.serialize(tree))
    }

    fun savePretty(file: File, tree: fR) {
        file.writeText(TreeSerializer.serializePretty(tree))
    }
}
