/*
 * Works out the Windows system charset from the ANSI code page that GetACP reports through JNA.
 * Code page 65001 maps straight to UTF-8; otherwise Java charset names built from the page number
 * are tried, and the JVM default is the last resort.
 */
package com.jetbrains.app.os.internal

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.os.WindowsInfo
import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.nio.charset.Charset

internal object WindowsInfoProvider {
    private val LOG = Logger.tag("WindowsInfoProvider")

    fun getWindowsInfo(): WindowsInfo {
        val charset = getSystemCharset()
        return WindowsInfo(
            charset = charset,
        )
    }

    private fun getSystemCharset(): Charset {
        val acp = Win32Nls.instance.GetACP()
        if (acp == 65001) return Charsets.UTF_8

        // Prefixes are tried in order and the first name Charset.forName accepts wins, e.g. ACP
        // 1252 gives windows-1252.
        val prefixes = arrayOf("windows-", "x-windows-", "x-mswin-", "IBM", "x-IBM")
        for (prefix in prefixes) {
            try {
                val charset = prefix + acp
                return Charset.forName(charset)
                    .also { LOG.info("Using charset $it for ACP $acp") }
            } catch (e: Exception) {
                // ignore
            }
        }
        return Charset.defaultCharset()
    }

    private interface Win32Nls : StdCallLibrary {
        fun GetACP(): Int

        companion object {
            /**
             * If loading yields null, an object whose GetACP returns 0 is used instead.
             */
            val instance: Win32Nls = Native.load("Kernel32", Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS)
                ?: object : Win32Nls {
                    override fun GetACP(): Int = 0
                }
        }
    }
}
