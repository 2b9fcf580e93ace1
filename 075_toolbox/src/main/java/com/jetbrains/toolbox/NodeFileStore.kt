package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

object NodeFileStore {
    /**
     * Reads the JSON tree from [file], or returns a new object node if the file does not exist.
     */
    fun readTree(file: File): fR {
        return if (file.exists()) {
            ReportFileStore.parseString(file.readText())
        } else {
            objectNode()
        }
    }

    /**
     * Writes [root] as JSON to [file] using [ReportFileStore.serialize].
     */
    fun writeFile(file: File, root: fR) {
        file.writeText(ReportFileStore.serialize(root))
    }

    /**
     * Writes [root] as JSON to [file] using [ReportFileStore.serializePretty].
     */
    fun writePrettyFile(file: File, root: fR) {
        file.writeText(ReportFileStore.serializePretty(root))
    }
}
