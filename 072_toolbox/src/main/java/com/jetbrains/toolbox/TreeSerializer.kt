/*
 * Wraps one shared factory to parse strings, streams or bytes into trees and to write trees back
 * as compact or pretty text; only parseBytes skips the toObject conversion.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.io.InputStream

object TreeSerializer {
    fun parseStream(stream: InputStream): fR {
        return factory.a(stream).toObject()
    }

    fun parseString(text: String): fR {
        return factory.a(text).toObject()
    }

    fun parseBytes(bytes: ByteArray): fN {
        return factory.a(bytes)
    }

    fun serialize(tree: fR): String {
        return factory.f().a(tree)
    }

    fun serializePretty(tree: fR): String {
        return factory.g().a(tree)
    }
}
