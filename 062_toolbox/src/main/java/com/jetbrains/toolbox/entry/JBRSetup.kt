/*
 * Adds a coroutine dump to JBR jstack output, only for snapshot builds or when test access is
 * enabled.
 */
package com.jetbrains.toolbox.entry

import com.intellij.diagnostic.dumpCoroutines
import com.intellij.diagnostic.enableCoroutineDump
import com.jetbrains.JBR
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import org.tinylog.kotlin.Logger

object JBRSetup {

  fun setupJBR() {
    if (Build.isSNAPSHOT || isTbeTestAccessEnabled()) {
      enableCoroutinesDump()
    }
  }

  private fun enableCoroutinesDump() {
    try {
      enableCoroutineDump()
      // If getJstack returns null, no dump is attached; a runtime lacking these classes raises
      // NoClassDefFoundError, which is only logged.
      JBR.getJstack()?.includeInfoFrom {
        "\n---------- Coroutine dump ----------\n" + dumpCoroutines() + "\n"
      }

    }
    catch (e: NoClassDefFoundError) {
      Logger.warn(e, "JBR doesn't support coroutines dump")
    }
  }
}
