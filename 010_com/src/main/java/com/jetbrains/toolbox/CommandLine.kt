/*
 * Parses the process's argument array on demand: each property rescans the array whenever it is
 * read, either checking whether a flag is present or taking the element right after a flag as that
 * flag's value through the generic getArgumentValue. Nothing is cached, so reading graphicsApi
 * twice with a bad value prints its warning twice.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.extensions.getNullIfBlank
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import com.jetbrains.toolbox.settings.GraphicsApi
import okio.Path
import okio.Path.Companion.toPath

class CommandLine(val arguments: Array<String>) {
    val isDebug: Boolean
        get() = arguments.contains("--debug")

    val isMinimize: Boolean
        get() = arguments.contains("--minimize") || enterpriseAuthRequest != null

    val isUpdateFailed: Boolean
        get() = arguments.contains("--update-failed")

    val isUninstallMode: Boolean
        get() = arguments.contains("--uninstall")

    val isInstallMode: Boolean
        get() = arguments.contains("--install")

    val shouldCleanTempDirectory: Boolean
        get() = arguments.contains("--clean-temp-directory")

    val isIntegrateIntoSystem: Boolean
        get() = arguments.contains("--integrate-into-system")

    val installTarget: Path?
        get() = getArgumentValue(arguments, "--install-target")?.getNullIfBlank()?.let { it.toPath() }

    val waitForPid: Long
        get() = getArgumentValue(arguments, "--wait-for-pid") { it?.toLong() } ?: 0L

    val isSelfCheck: Boolean
        get() = arguments.contains("--self-check")

    val enterpriseAuthRequest: EnterpriseIntelliJAuthRequest?
        get() = getArgumentValue(arguments, "--enterprise-auth-token")?.let { token ->
            getArgumentValue(arguments, "--enterprise-auth-callback")?.let { callback ->
                getArgumentValue(arguments, "--enterprise-auth-callback-token")?.let { callbackToken ->
                    EnterpriseIntelliJAuthRequest(token, callback, callbackToken)
                }
            }
        }

    val graphicsApi: GraphicsApi?
        get() = getArgumentValue(arguments, "--graphics-api") { name ->
            GraphicsApi.AVAILABLE
                .firstOrNull { it.name.lowercase() == name?.lowercase() }
                .also { if (name != null && it == null) {
                    println("Ignoring invalid --graphics-api value: $name")
                    println("Valid values are:")
                    GraphicsApi.AVAILABLE.forEach { a ->
                        println("  ${a.name}")
                    }
                } }
        }

    private fun getArgumentValue(arguments: Array<String>, arg: String): String? =
        getArgumentValue(arguments, arg) { it }

    // Converts the argument that follows the given flag, if there is one.
    private fun <T> getArgumentValue(arguments: Array<String>, arg: String, convert: (String?) -> T): T? {
        // indexOf finds only the first occurrence and returns -1 when the flag is absent, which
        // fails the indices check.
        val idx = arguments.indexOf(arg)
        // The flag must not be the last element: for ["--install-target"], idx is 0 and size is 1,
        // so the result is null. The following element is taken as is, even if it is another flag.
        return if (idx in arguments.indices && idx < arguments.size -1) {
            convert(arguments[idx+1])
        } else {
            null
        }
    }
}
