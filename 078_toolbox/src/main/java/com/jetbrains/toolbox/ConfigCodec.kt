/*
 * Routes every decode and encode through JsonDsl.mapper(), so a change to that mapper affects all
 * five conversions.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.io.InputStream

public object ConfigCodec {
    public fun decodeBytes(data: ByteArray): fN {
        // Unlike the text and stream readers, this skips JsonDsl.asObject and returns the mapper's
        // result directly.
        return JsonDsl.mapper().a(data)
    }

    public fun decodeText(text: String): fR {
        return JsonDsl.asObject(JsonDsl.mapper().a(text))
    }

    public fun decodeStream(stream: InputStream): fR {
        return JsonDsl.asObject(JsonDsl.mapper().a(stream))
    }

    public fun encodeToString(obj: fR): String {
        return JsonDsl.mapper().f().a(obj)
    }

    public fun encodeToPrettyString(obj: fR): String {
        return JsonDsl.mapper().g().a(obj)
    }
}
