/*
 * Links files to ConfigCodec: reading decodes the file's text, and writing stores the output of
 * one of its two encoders.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import kotlin.h.vg

public object ConfigFileStore {
    public fun readFile(file: File): fR {
        // A missing file is never opened; the caller gets a fresh JsonDsl.buildObject() instead.
        return if (!file.exists()) JsonDsl.buildObject() else ConfigCodec.decodeText(vg.a(file))
    }

    public fun writeFile(file: File, obj: fR) {
        vg.a(file, ConfigCodec.encodeToString(obj))
    }

    public fun writeFilePretty(file: File, obj: fR) {
        vg.a(file, ConfigCodec.encodeToPrettyString(obj))
    }
}
