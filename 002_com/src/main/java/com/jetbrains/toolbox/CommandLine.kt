/*
 * Answers queries about the launch arguments by scanning the stored array every time a property is
 * read, with nothing cached. Flags are plain presence checks, while valued options read the token
 * right after the flag through getArgumentValue, optionally converted.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import com.jetbrains.toolbox.settings.GraphicsApi
import okio.Path
import okio.Path.Companion.toPath

class CommandLine(val arguments: Array<String>) {
    val isTrace get() = contains("--trace")
    val isDebug get() = isTrace || contains("--debug")
    /**
     * Also true whenever all three enterprise auth options have values.
     */
    val isMinimize get() = contains("--minimize") || getEnterpriseAuthRequest() != null
    val isUpdateFailed get() = contains("--update-failed")
    val isUninstallMode get() = contains("--uninstall")
    val isInstallMode get() = contains("--install")
    val isIntegrateIntoSystem get() = contains("--integrate-into-system")
    val installTarget: Path? get() = getArgumentValue("--install-target")?.nullIfBlank?.toPath()
    /**
     * A missing flag or missing value gives 0, and a non-numeric value makes toLong throw
     * NumberFormatException.
     */
    val waitForPid: Long get() = getArgumentValue("--wait-for-pid") { arg -> arg?.toLong() } ?: 0
    val isSelfCheck get() = contains("--self-check")
    val installCommand get() = getArgumentValue("--install-command")
    val euaVersionAccepted: BuildNumber? get() = getArgumentValue("--eua-version-accepted") { arg -> BuildNumber(arg ?: "0") }
    val isStatisticsAllowed get() = contains("--statistics-allowed")

    fun getEnterpriseAuthRequest(): EnterpriseIntelliJAuthRequest? {
        // If any of the three options is missing, the whole request is null.
        val url = getArgumentValue("--enterprise-auth-token") ?: return null
        val callbackUrl = getArgumentValue("--enterprise-auth-callback") ?: return null
        val callbackToken = getArgumentValue("--enterprise-auth-callback-token") ?: return null

        return EnterpriseIntelliJAuthRequest(url, callbackUrl, callbackToken)
    }

    fun getGraphicsApi() = getArgumentValue("--graphics-api") { name ->
        // Case-insensitive match
        val res = GraphicsApi.AVAILABLE.firstOrNull { api -> api.name.lowercase() == name?.lowercase() }

        // Only a name that is present but unrecognised is reported. The result is then null, the
        // same as when the flag is absent.
        if (name != null && res == null) {
            println("Ignoring invalid --graphics-api value: $name");
            println("Valid values are:")

            for (api in GraphicsApi.AVAILABLE) {
                println("  ${api.name}")
            }
        }

        res
    }

    private fun getArgumentValue(arg: String) = getArgumentValue(arg) { value -> value }

    private fun <T> getArgumentValue(arg: String, convert: (String?) -> T?): T? {
        val idx = arguments.indexOf(arg)
        // Only the first occurrence counts, and the range excludes the last index, so a trailing
        // flag yields null: for ["--debug", "--install-target"] idx is 1, the range is 0..<1, and
        // the result is null.
        return if (idx in 0..<arguments.size - 1) convert(arguments[idx + 1]) else null
    }

    override fun toString() = arguments.contentToString()
    private fun contains(s: String) = arguments.contains(s)
}
