/*
 * Builds the environment for a process started through a ProcessBuilder, editing
 * builder.environment() in place and returning that same map. On Windows, unless inheritance is
 * switched on, the inherited variables are replaced by the current user's environment from
 * Win32Integration. On Linux, prefixed override entries are applied instead. The Toolbox variables
 * come next and the caller's additional entries last.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.interop.Win32Integration
import java.util.concurrent.CancellationException
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

class ToolboxProcessRunnerEnvironment : ProcessRunnerEnvironment {

  /**
   * Each prefixed key is removed, and then its unprefixed variable is either deleted (sentinel
   * value) or set to the stored value, e.g. JETBRAINS_TOOLBOX_FOO=bar yields FOO=bar.
   */
  private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
    // Copies the keys first, because entries are removed while iterating.
    val keys = environment.keys.toList()

    keys.forEach {
      if (it.startsWith(prefix)) {
        val prefixedQuotedValue = environment[it].orEmpty()
        environment.remove(it)

        val unprefixed = it.removePrefix(prefix)
        if (prefixedQuotedValue == UNSET_ENV_VAR_MAGIC_VALUE) {
          Logger.info("Unsetting environment variable $unprefixed")
          environment.remove(unprefixed)
        }
        else {
          Logger.info("Restoring environment variable $unprefixed to its original value $prefixedQuotedValue")
          environment[unprefixed] = prefixedQuotedValue
        }
      }
    }
  }

  override fun prepareUserEnvironment(
    builder: ProcessBuilder,
    os: Os,
    additionalEnvironment: Map<String, String>
  ): Map<String, String> {
    val environment = builder.environment()
    if (os == Os.Windows && !shouldInheritEnvironment(environment)) {
      val env = try {
        Win32Integration.getCurrentUserEnvironment()
      }
      catch (c: CancellationException) {
        throw c
      }
      catch (t: Throwable) {
        Logger.error(t, "Win32Integration::getCurrentUserEnvironment: ${t.message}")
        // A null result leaves the inherited environment untouched.
        null
      }

      env?.let { envVariables ->
        val keysToRemove = environment.keys - envVariables.keys
        keysToRemove.forEach { environment.remove(it) }
        envVariables.forEach {
          environment[it.key] = it.value
        }

        environment.putAll(envVariables)
      }
    }
    else if (os == Os.Linux) {
      unsetCustomizedEnvironmentVariables(environment)
    }

    environment["TOOLBOX_VERSION"] = "3.9.1.89198"
    if (Build.isAgent) {
      environment[JETBRAINS_TOOLBOX_AGENT] = "true"
    }

    // Goes last, so the caller's entries override everything set above.
    environment.putAll(additionalEnvironment)

    return environment
  }

  companion object {
    private const val prefix = "JETBRAINS_TOOLBOX_"
    private const val JETBRAINS_TOOLBOX_INHERIT_ENV = "${prefix}INHERIT_ENV"
    private const val JETBRAINS_TOOLBOX_AGENT = "${prefix}AGENT"

    /**
     * Sentinel value that marks an environment variable for removal.
     *
     * To unset a variable (e.g. XDG_CONFIG_HOME), set:
     *   JETBRAINS_TOOLBOX_XDG_CONFIG_HOME = toolboxvarunset0a732ef1e2b11070e7ee9dfcb89ee6e34
     *
     * This will cause XDG_CONFIG_HOME to be removed for IDEs launched by Toolbox.
     * Any variable prefixed with JETBRAINS_TOOLBOX_ and set to this magic value
     * will be treated as a removal request rather than restoration.
     */
    private const val UNSET_ENV_VAR_MAGIC_VALUE = "toolboxvarunset0a732ef1e2b11070e7ee9dfcb89ee6e34"


    @VisibleForTesting
    fun shouldInheritEnvironment(environment: Map<String, String>): Boolean {
      val value = environment[JETBRAINS_TOOLBOX_INHERIT_ENV]
      // "1" or "yes" gives true; a missing or blank value, "0" or "FALSE" gives false.
      return value != null && value.isNotBlank() && value != "0" && !value.equals("false", ignoreCase = true)
    }
  }
}
