/*
 * Reports the Windows system charset by reading the code page from Kernel32's GetACP and mapping
 * it to a Java Charset.
 */
package com.jetbrains.toolbox.platform.os.systemInfo.internal

import com.jetbrains.toolbox.platform.os.systemInfo.WindowsInfo
import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.nio.charset.Charset
import kotlin.text.Charsets
import org.tinylog.kotlin.Logger

internal object WindowsInfoProvider {
  fun getWindowsInfo(): WindowsInfo {
    return WindowsInfo(getSystemCharset())
  }

  @Suppress("FunctionName")
  private fun getSystemCharset(): Charset {
    val acp = Win32Nls.INSTANCE.GetACP()
    if (acp == 65001) return Charsets.UTF_8
    // The code page number is appended to each prefix in turn, e.g. 1252 tries windows-1252 first;
    // unsupported names throw and the next prefix is tried, ending at the JVM default.
    val prefixes = arrayOf("windows-", "x-windows-", "x-mswin-", "IBM", "x-IBM")
    for (prefix in prefixes) {
      try {
        val charset = Charset.forName("$prefix$acp")
        Logger.info("Using charset $charset for ACP $acp")
        return charset
      }
      catch (_: Exception) {
      }
    }
    return Charset.defaultCharset();
  }

  @Suppress("FunctionName")
  private interface Win32Nls : StdCallLibrary {
    fun GetACP(): Int

    companion object {
      /**
       * If loading yields null, a stub returning 0 is used instead.
       */
      val INSTANCE: Win32Nls = Native.load("Kernel32", Win32Nls::class.java, W32APIOptions.UNICODE_OPTIONS) ?:
        object : Win32Nls {
          override fun GetACP() = 0
        }
    }
  }
}
