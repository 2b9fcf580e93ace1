/*
 * Builds the environment a child process starts with by editing the ProcessBuilder's map in place.
 * On Windows, unless inheritance is switched on, the inherited variables are replaced with the
 * current user's environment. On Linux, variables backed up under the prefix are restored. Toolbox
 * markers are then added, and the caller's extra variables are applied last, so they override
 * everything else.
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
   * Variables prefixed with [prefix] hold the original values of customized variables.
   * This method restores those originals, or unsets them when the stored value is [UNSET_ENV_VAR_MAGIC_VALUE].
   */
  private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
    // Loops over a copy of the keys because the loop removes and adds map entries. Example:
    // JETBRAINS_TOOLBOX_PATH=/usr/bin becomes PATH=/usr/bin, and the prefixed entry is dropped.
    for (environmentVariable in environment.keys.toList()) {
      if (environmentVariable.startsWith(prefix)) {
        val mappedEnvValue = environment[environmentVariable] ?: ""
        environment.remove(environmentVariable)

        val originalName = environmentVariable.removePrefix(prefix)
        if (mappedEnvValue == UNSET_ENV_VAR_MAGIC_VALUE) {
          Logger.info("Unsetting environment variable $originalName")
          environment.remove(originalName)
        } else {
          Logger.info("Restoring environment variable $originalName to its original value $mappedEnvValue")
          environment[originalName] = mappedEnvValue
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

    // Skipped when JETBRAINS_TOOLBOX_INHERIT_ENV is switched on, so the child keeps the
    // environment this JVM inherited.
    if (os == Os.Windows && !shouldInheritEnvironment(environment)) {
      val userEnvironment = try {
        Win32Integration.getCurrentUserEnvironment()
      } catch (e: CancellationException) {
        throw e
      } catch (t: Throwable) {
        Logger.error(t, "Win32Integration::getCurrentUserEnvironment: ${t.message}")
        null
      }

      if (userEnvironment != null) {
        // drop variables that are absent from the user environment
        for (obsolete in environment.keys - userEnvironment.keys) {
          environment.remove(obsolete)
        }

        for ((name, value) in userEnvironment) {
          environment.put(name, value)
        }
        environment.putAll(userEnvironment)
      }
    }

    if (os == Os.Linux) {
      unsetCustomizedEnvironmentVariables(environment)
    }

    // add Toolbox-related env variables to the user environment
    environment.put("TOOLBOX_VERSION", "3.7.2.87231")
    // The agent marker is added only in agent builds.
    if (Build.isAgent) {
      environment.put(JETBRAINS_TOOLBOX_AGENT, "true")
    }

    // Applied last so the caller's values override both the user environment and the Toolbox
    // markers.
    environment.putAll(additionalEnvironment)
    return environment
  }

  companion object {
    private const val prefix = "JETBRAINS_TOOLBOX_"

    private const val JETBRAINS_TOOLBOX_INHERIT_ENV = "JETBRAINS_TOOLBOX_INHERIT_ENV"
    private const val JETBRAINS_TOOLBOX_AGENT = "JETBRAINS_TOOLBOX_AGENT"

    // marks a backed-up variable that has to be unset instead of restored
    private const val UNSET_ENV_VAR_MAGIC_VALUE = "toolboxvarunset0a732ef1e2b11070e7ee9dfcb89ee6e34"

    @VisibleForTesting
    fun shouldInheritEnvironment(environment: MutableMap<String, String>): Boolean {
      // An absent variable, a blank value, "0" or "false" in any case all mean off. Any other
      // value, such as "1" or "yes", turns inheritance on.
      return environment[JETBRAINS_TOOLBOX_INHERIT_ENV]?.let {
        it.isNotBlank() && it != "0" && !it.equals("false", ignoreCase = true)
      } ?: false
    }
  }
}
