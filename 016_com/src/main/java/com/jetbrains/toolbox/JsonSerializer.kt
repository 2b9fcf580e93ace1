/*
 * Converts between JSON text and parsed values through the shared jsonFactory, with compact and
 * pretty output.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.io.InputStream

object JsonSerializer {
    /**
     * Only this parse skips asObjectOrNew and returns the parse result as is.
     */
    fun parseBytes(b: ByteArray): fN = jsonFactory.a(b)
    fun parseString(s: String): fR = jsonFactory.a(s).asObjectOrNew()
    fun parseStream(s: InputStream): fR = jsonFactory.a(s).asObjectOrNew()
    fun writeCompact(r: fR): String = jsonFactory.f().a(r)
    fun writePretty(r: fR): String = jsonFactory.g().a(r)
}
