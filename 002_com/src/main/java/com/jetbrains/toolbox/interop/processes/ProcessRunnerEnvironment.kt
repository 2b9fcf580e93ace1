/*
 * Builds a child process's environment inside its ProcessBuilder, depending on the platform. On
 * Windows the inherited variables are replaced by the current user's environment when it can be
 * read. On Linux, variables saved under the prefix are restored. On every platform TOOLBOX_VERSION
 * is then set and the caller's extra variables are applied last, so they override anything set
 * earlier.
 */
package com.jetbrains.toolbox.interop.processes

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Integration
import java.util.concurrent.CancellationException
import org.tinylog.kotlin.Logger

internal object ProcessRunnerEnvironment {
  private const val prefix = "JETBRAINS_TOOLBOX_"
  private const val UNSET_ENV_VAR_MAGIC_VALUE = "toolboxvarunset0a732ef1e2b11070e7ee9dfcb89ee6e34"

  /**
   * For each prefixed key, such as JETBRAINS_TOOLBOX_PATH=/usr/bin, the prefixed key is dropped
   * and PATH is set to /usr/bin, or PATH is removed if the value equals the sentinel.
   */
  private fun unsetCustomizedEnvironmentVariables(environment: MutableMap<String, String>) {
    /**
     * Restore environment variables that were customized
     */
    environment.keys.toList().forEach { key ->
      if (key.startsWith(prefix)) {
        val value = environment[key] ?: ""
        environment.remove(key)
        val originalKey = key.removePrefix(prefix)
        if (value == UNSET_ENV_VAR_MAGIC_VALUE) {
          Logger.info("Unsetting environment variable $originalKey")
          environment.remove(originalKey)
        }
        else {
          Logger.info("Restoring environment variable $originalKey to its original value $value")
          environment[originalKey] = value
        }
      }
    }
  }

  fun prepareUserEnvironment(
    builder: ProcessBuilder,
    os: OS.Type,
    additionalEnvironment: Map<String, String>,
  ): MutableMap<String, String> {
    val environment = builder.environment()

    if (os == OS.Type.Windows) {
      val result = try {
        /**
         * On Windows we might be running without "User" environment variables which are needed when we want to call other processes.
         */
        Result.success(Win32Integration.getCurrentUserEnvironment())
      }
      catch (e: CancellationException) {
        // Cancellation is rethrown rather than wrapped as a failure, so only other errors fall
        // back to the inherited environment with a logged error.
        throw e
      }
      catch (t: Throwable) {
        Result.failure(t)
      }
      result.onSuccess {
        // Keys that the user environment lacks are removed before its values are copied in, so
        // only the user's variables remain.
        environment.keys.minus(it.keys).forEach { key -> environment.remove(key) }
        it.forEach { (key, value) -> environment[key] = value }
        environment.putAll(it)
      }.getOrElse {
        Logger.error(it, "Win32Integration::getCurrentUserEnvironment: ${it.message}")
      }
    }
    else if (os == OS.Type.Linux) {
      unsetCustomizedEnvironmentVariables(environment)
    }

    environment["TOOLBOX_VERSION"] = Build.buildNumber.value

    environment.putAll(additionalEnvironment)

    return environment
  }
}
