/*
 * Parses bytes, text or streams through the shared factory and turns trees back into strings.
 * parseString and parseStream pass their result through asObjectNode, while parseBytes returns the
 * raw fN.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.io.InputStream

object ReportFileStore {
    fun parseBytes(bytes: ByteArray): fN {
        return factory.a(bytes)
    }

    fun parseString(text: String): fR {
        return asObjectNode(factory.a(text))
    }

    fun parseStream(stream: InputStream): fR {
        return asObjectNode(factory.a(stream))
    }

    fun serialize(root: fR): String {
        return factory.f().a(root)
    }

    fun serializePretty(root: fR): String {
        return factory.g().a(root)
    }
}
