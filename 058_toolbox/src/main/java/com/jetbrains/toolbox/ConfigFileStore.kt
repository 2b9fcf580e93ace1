/*
 * Reads a file's whole text with Kotlin's default UTF-8 and parses it through TreeSerializer,
 * returning JsonHelper.buildObject() when the file is missing; both writers overwrite the entire
 * file.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import java.io.File

object ConfigFileStore {

    fun readTree(file: File): fR {
        if (!file.exists()) {
            return JsonHelper.buildObject()
        }

        val json = file.readText()
        return TreeSerializer.parseString(json)
    }

    fun writeTree(file: File, obj: fR) {
        file.writeText(TreeSerializer.writeString(obj))
    }

    fun writeAltTree(file: File, obj: fR) {
        file.writeText(TreeSerializer.writeAltString(obj))
    }
}
