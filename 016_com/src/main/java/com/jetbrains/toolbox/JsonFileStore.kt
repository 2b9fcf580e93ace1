/*
 * Loads and saves a file's JSON text through JsonSerializer; reading a file that does not exist
 * returns buildObject() rather than failing.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

object JsonFileStore {
    fun readJson(f: File): fR = if (!f.exists()) buildObject() else
        JsonSerializer.parseString(f.readText())

    fun writeJson(f: File, data: fR) {
        f.writeText(JsonSerializer.writeCompact(data))
    }

    fun writePrettyJson(f: File, data: fR) {
        f.writeText(JsonSerializer.writePretty(data))
    }
}
