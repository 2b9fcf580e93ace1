/*
 * Uses the factory from JsonHelper.getFactory() to parse bytes, strings or streams and to write
 * trees as text. String and stream results pass through JsonHelper.asObject, while byte parsing
 * returns the factory's result unconverted.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

import java.io.InputStream

object TreeSerializer {

    fun parseBytes(bytes: ByteArray): fN {
        return JsonHelper.getFactory().a(bytes)
    }

    fun parseString(json: String): fR {
        return JsonHelper.asObject(JsonHelper.getFactory().a(json))
    }

    fun parseStream(stream: InputStream): fR {
        return JsonHelper.asObject(JsonHelper.getFactory().a(stream))
    }

    fun writeString(obj: fR): String {
        return JsonHelper.getFactory().f().a(obj)
    }

    /**
     * Differs from writeString only in using the factory's g() writer instead of f().
     */
    fun writeAltString(obj: fR): String {
        return JsonHelper.getFactory().g().a(obj)
    }
}
