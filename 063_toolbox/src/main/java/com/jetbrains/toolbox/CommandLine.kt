/*
 * Answers startup questions by scanning a raw argument array each time one is asked. Flags count
 * only as exact elements. A keyed value is taken either from the element after the key or from the
 * text after '=' in a "key=value" element. Values are converted to paths, numbers, build numbers,
 * enums or a graphics API, and a missing key gives null or a default. The command origin and the
 * start type are worked out lazily, once. The type depends on the origin.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.extensions.getNullIfBlank
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.settings.GraphicsApi
import okio.Path
import okio.Path.Companion.toPath

class CommandLine(override val arguments: Array<String>) : ApplicationStartInfo {

    /**
     * Parsed once on first use. It is null when the key is absent, and unrecognised names become
     * UNKNOWN.
     */
    private val commandOrigin: ApplicationStartType? by lazy {
        arguments.getArgumentValue("--command-origin")?.let {
            parseApplicationStartType(it)
        }
    }

    override fun isTrace(): Boolean {
        // A form such as "--trace=1" is not the same element, so it does not count as the flag.
        return arguments.contains("--trace")
    }

    fun isDebug(): Boolean {
        return isTrace() || arguments.contains("--debug")
    }

    fun isMinimize(): Boolean {
        // Also true whenever all three enterprise auth values are present, because only then is
        // the request non-null.
        return arguments.contains("--minimize") || getEnterpriseAuthRequest() != null
    }

    fun isUpdateFailed(): Boolean {
        return arguments.contains("--update-failed")
    }

    fun isForceAutostartIntegration(): Boolean {
        return arguments.contains("--force-autostart-integration")
    }

    fun isUninstallMode(): Boolean {
        return arguments.contains("--uninstall")
    }

    fun isInstallMode(): Boolean {
        return arguments.contains("--install")
    }

    fun isIntegrateIntoSystem(): Boolean {
        return arguments.contains("--integrate-into-system")
    }

    fun isSelfCheck(): Boolean {
        return arguments.contains("--self-check")
    }

    fun isOnboardingFinished(): Boolean {
        return arguments.contains("--onboarding-finished")
    }

    fun getCopySettingsToDev(): Boolean {
        return arguments.contains("--copy-settings-to-dev")
    }

    fun isStatisticsAllowed(): Boolean {
        return arguments.contains("--statistics-allowed")
    }

    fun getDisableStdioLogging(): Boolean {
        return arguments.contains("--disable-stdio-logging")
    }

    fun getInstallTarget(): Path? {
        // A blank value such as "--install-target=" is treated like an absent key and gives null.
        return arguments.getArgumentValue("--install-target")?.getNullIfBlank()?.toPath()
    }

    fun getInstallSource(): Path? {
        return arguments.getArgumentValue("--install-source")?.getNullIfBlank()?.toPath()
    }

    fun getWaitForPid(): Long {
        // Absent gives 0. A non-numeric value makes toLong throw a NumberFormatException to the
        // caller.
        return arguments.getArgumentValue("--wait-for-pid") { it.toLong() } ?: 0L
    }

    fun getInstallCommand(): String? {
        return arguments.getArgumentValue("--install-command")
    }

    fun getEuaVersionAccepted(): BuildNumber? {
        return arguments.getArgumentValue("--eua-version-accepted") {
            BuildNumber(it)
        }
    }

    fun getAutoUpdate(): Boolean? {
        return arguments.getArgumentValue("--auto-update") {
            // toBoolean is true only for "true" in any letter case, so "yes" gives false. A
            // missing key gives null.
            it.toBoolean()
        }
    }

    fun getIdeDaemonPid(): Long? {
        return arguments.getArgumentValue("--daemon-for-ide") {
            it.toLong()
        }
    }

    fun getOfflineMode(): Boolean {
        return arguments.contains("--offline-mode")
    }

    fun getSkipEmbeddedFeed(): Boolean {
        return arguments.contains("--skip-embedded-feed")
    }

    /**
     * Cached after first access, so later changes cannot alter it.
     */
    override val type: ApplicationStartType by lazy {
        detectApplicationType()
    }

    fun getInstallType(): ApplicationStartType? {
        return arguments.getArgumentValue("--install-type")?.getNullIfBlank()?.let {
            parseApplicationStartType(it)
        }
    }

    fun getCommandOrigin(): ApplicationStartType? {
        return commandOrigin
    }

    private fun parseApplicationStartType(value: String): ApplicationStartType {
        return try {
            // valueOf needs the exact constant name, so "agent" in lower case maps to UNKNOWN.
            ApplicationStartType.valueOf(value)
        } catch (_: Exception) {
            //using unknown so the arguments don't crash the application startup by specifying nonexistent type
            ApplicationStartType.UNKNOWN
        }
    }

    fun getEnterpriseAuthRequest(): EnterpriseIntelliJAuthRequest? {
        // All three values are required, and any one missing yields null. The require-new part is
        // only flag presence.
        val token = arguments.getArgumentValue("--enterprise-auth-token") ?: return null
        val callbackUrl = arguments.getArgumentValue("--enterprise-auth-callback") ?: return null
        val callbackToken = arguments.getArgumentValue("--enterprise-auth-callback-token") ?: return null
        val requireNew = arguments.contains("--enterprise-require-new-token")

        return EnterpriseIntelliJAuthRequest(
            token,
            callbackUrl,
            callbackToken,
            requireNew,
        )
    }

    fun getGateway(): Boolean {
        return arguments.contains("--enable-gateway")
    }

    fun getGraphicsApi(): GraphicsApi? {
        // An unknown name prints the valid choices and yields null, the same result as an absent
        // key.
        return arguments.getArgumentValue("--graphics-api", ::parseGraphicsApi)
    }

    private fun Array<String>.getArgumentValue(key: String): String? {
        return getArgumentValue(key) { it }
    }

    /**
     * The first matching element wins. An exact key takes the next element as is, so
     * ["--install-command", "--trace"] gives "--trace". For "--wait-for-pid=42" the split gives
     * ["--wait-for-pid", "42"] and then 42. Limit 2 keeps later '=' signs, so
     * "--install-command=a=b" gives "a=b". Checking split[0] against the key stops
     * "--install-type-x=1" from matching "--install-type". Such elements are skipped and the scan
     * goes on.
     */
    private fun <T> Array<String>.getArgumentValue(key: String, convert: (String) -> T): T? {
        for (i in indices) {
            val argument = this[i]

            if (argument == key) {
                // A key in the last position ends the search with null, even if a "key=value" form
                // appears earlier.
                return if (i < this.lastIndex) convert(this[i + 1]) else null
            }

            if (argument.startsWith(key)) {
                val split = argument.split('=', limit = 2)
                if (split.size >= 2) {
                    if (split[0] == key) {
                        return convert(split[1])
                    }
                }

            }
        }

        return null
    }

    override fun toString(): String {
        return arguments.contentToString()
    }

    /**
     * AGENT only when --command-origin names it. Every other case, including UNKNOWN or no origin,
     * is APP.
     */
    private fun detectApplicationType(): ApplicationStartType {
        val commandOrigin = getCommandOrigin()
        if (commandOrigin == ApplicationStartType.AGENT) {
            return commandOrigin
        }

        return ApplicationStartType.APP
    }

    private fun parseGraphicsApi(name: String): GraphicsApi? {
        // Matching ignores letter case and takes the first name found in AVAILABLE order.
        val res = GraphicsApi.AVAILABLE.firstOrNull { it.name.equals(name, true) }
        if (res == null) {
            println("Ignoring invalid --graphics-api value: $name")
            println("Valid values are:")
            GraphicsApi.AVAILABLE.forEach { println("  ${it.name}") }
        }
        return res
    }

    companion object {

    }
}
