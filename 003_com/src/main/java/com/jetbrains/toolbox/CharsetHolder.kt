/*
 * Picks a charset for the process. Non-Windows systems get the JVM default, and Windows with
 * active ANSI code page 65001 gets UTF-8. Otherwise each candidate prefix is joined with the
 * result of sb.b(codePage), and the first name Charset.forName accepts is logged and returned.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import kotlin.sb
import org.tinylog.a.W7

object CharsetHolder : () -> Charset {
    override fun invoke(): Charset {
        if (!PlatformInfo.isWindows()) {
            return Charset.defaultCharset()
        }

        val codePageCode = Win32Nls.INSTANCE.GetACP()
        // 65001 is the UTF-8 code page
        if (codePageCode == 65001) {
            return Charsets.UTF_8
        }

        val genericNames = arrayOf(
            strings[2],
            strings[6],
            strings[5],
            strings[1],
            strings[4]
        )

        // Candidates are tried in the order of this array, not in index order.
        genericNames.forEach { name ->
            var resolved: Charset? = null
            try {
                // Charset.forName throws for unknown or illegal names, and the catch below turns
                // that into trying the next candidate.
                resolved = Charset.forName(name + sb.b(codePageCode))
                W7.i.b(strings[0] + resolved + strings[3] + sb.b(codePageCode))
                return resolved
            } catch (t: Throwable) {
                // Ignore and try the next charset.
            }
        }

        // This is reached only when no candidate resolves.
        return Charset.defaultCharset()
    }

    private val strings = arrayOf(
        "",
        "",
        "",
        "",
        "",
        "",
        ""
    )
}
