/*
 * Turns the raw start arguments into typed options. A flag is true when its exact token appears
 * anywhere in the array. Options that take a value go through getArgumentValue, which finds the
 * first matching key and hands its value to a converter chosen per option. Most properties are
 * getters that rescan the array on every read, so conversion errors and the graphics-api warning
 * recur on each access. commandOrigin and type are lazy and computed once; type is derived from
 * commandOrigin, and isMinimize from enterpriseAuthRequest.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthRequest
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.settings.GraphicsApi
import okio.Path
import okio.Path.Companion.toPath

class CommandLine(override val arguments: Array<String>) : ApplicationStartInfo {

    override val isTrace: Boolean
        get() = arguments.contains("--trace")
    /**
     * --trace on its own also turns on debug.
     */
    override val isDebug: Boolean
        get() = isTrace || arguments.contains("--debug")
    /**
     * Also true whenever a complete enterprise auth request is present, so an auth start opens
     * minimized.
     */
    val isMinimize: Boolean
        get() = arguments.contains("--minimize") || enterpriseAuthRequest != null
    val isUpdateFailed: Boolean
        get() = arguments.contains("--update-failed")
    val isForceAutostartIntegration: Boolean
        get() = arguments.contains("--force-autostart-integration")
    val isUninstallMode: Boolean
        get() = arguments.contains("--uninstall")
    val isInstallMode: Boolean
        get() = arguments.contains("--install")
    val isIntegrateIntoSystem: Boolean
        get() = arguments.contains("--integrate-into-system")
    val isSelfCheck: Boolean
        get() = arguments.contains("--self-check")
    val isOnboardingFinished: Boolean
        get() = arguments.contains("--onboarding-finished")
    val copySettingsToDev: Boolean
        get() = arguments.contains("--copy-settings-to-dev")
    val isStatisticsAllowed: Boolean
        get() = arguments.contains("--statistics-allowed")
    val disableStdioLogging: Boolean
        get() = arguments.contains("--disable-stdio-logging")

    /**
     * A blank value counts as absent, so "--install-target=" yields null rather than an empty
     * path.
     */
    val installTarget: Path?
        get() = getArgumentValue(arguments, "--install-target")?.nullIfBlank?.toPath()

    val installSource: Path?
        get() = getArgumentValue(arguments, "--install-source")?.nullIfBlank?.toPath()

    /**
     * A missing option gives 0, and a value that is not a number throws NumberFormatException.
     */
    val waitForPid: Long
        get() = getArgumentValue(arguments, "--wait-for-pid") { it?.toLong() } ?: 0L

    val installCommand: String?
        get() = getArgumentValue(arguments, "--install-command")

    val euaVersionAccepted: BuildNumber?
        get() = getArgumentValue(arguments, "--eua-version-accepted") { BuildNumber(it ?: "0") }

    /**
     * Null when the option is absent; "true" in any letter case gives true, and every other value
     * gives false.
     */
    val autoUpdate: Boolean?
        get() = getArgumentValue(arguments, "--auto-update") { it?.toBoolean() }

    /**
     * The pid of the IDE this start serves as a daemon for (`--daemon-for-ide PID`); a value that is
     * no number throws NumberFormatException.
     */
    val ideDaemonPid: Long?
        get() = getArgumentValue(arguments, "--daemon-for-ide") { it?.toLong() }

    val offlineMode: Boolean
        get() = arguments.contains("--offline-mode")

    val skipEmbeddedFeed: Boolean
        get() = arguments.contains("--skip-embedded-feed")

    /**
     * A blank value gives null, and a name that matches no ApplicationStartType constant exactly
     * becomes UNKNOWN.
     */
    val installType: ApplicationStartType?
        get() = getArgumentValue(arguments, "--install-type")?.nullIfBlank
            ?.let { parseApplicationStartType(it) }

    /**
     * Lazy, so the array is scanned only once. Unlike installType, a blank value reaches the
     * parser here and becomes UNKNOWN.
     */
    val commandOrigin: ApplicationStartType? by
    lazy { getArgumentValue(arguments, "--command-origin")?.let { parseApplicationStartType(it) } }

    /**
     * valueOf is case-sensitive, so "agent" becomes UNKNOWN while "AGENT" parses.
     */
    private fun parseApplicationStartType(value: String): ApplicationStartType = try {
        ApplicationStartType.valueOf(value)
    } catch (e: Exception) {
        ApplicationStartType.UNKNOWN
    }

    /**
     * Built only when the token, the callback and the callback token are all given, and null if
     * any one is missing. The require-new-token flag is optional and defaults to false.
     */
    val enterpriseAuthRequest: EnterpriseIntelliJAuthRequest?
        get() = getArgumentValue(
            arguments, "--enterprise-auth-token"
        )?.let { token ->
            getArgumentValue(
                arguments, "--enterprise-auth-callback"
            )?.let { callbackUrl ->
                getArgumentValue(arguments, "--enterprise-auth-callback-token")?.let { callbackToken ->
                    EnterpriseIntelliJAuthRequest(
                        token,
                        callbackUrl,
                        callbackToken,
                        arguments.contains("--enterprise-require-new-token")
                    )
                }
            }
        }

    /**
     * Matches names case-insensitively against GraphicsApi.AVAILABLE. An unknown value prints the
     * list of valid names to stdout on every read and yields null.
     */
    val graphicsApi: GraphicsApi?
        get() = getArgumentValue(arguments, "--graphics-api") { arg ->
            GraphicsApi.AVAILABLE.firstOrNull { it.name.equals(arg, true) }
                .also {
                    if (arg != null && it == null) {
                        println("Ignoring invalid --graphics-api value: $arg")
                        println("Valid values are:")
                        GraphicsApi.AVAILABLE.forEach { println("  ${it.name}") }
                    }
                }
        }

    private fun getArgumentValue(arguments: Array<String>, key: String): String? =
        getArgumentValue(arguments, key) { it }

    // Accepts both "--key value" and "--key=value"; a key given last without a value yields null
    private fun <T> getArgumentValue(
        arguments: Array<String>, key: String, convert: (String?) -> T): T? {

        // The first matching occurrence wins, and later repeats are ignored.
        for (idx in arguments.indices) {
            val argument = arguments[idx]
            // A key in last position has no value. Otherwise the next argument is taken, even if
            // it is itself a flag.
            if (argument == key) {
                return if (idx >= arguments.lastIndex) null else convert(arguments[idx + 1])
            }
            // startsWith alone would also accept "--install-targetX=v", so the part before the
            // first '=' must equal the key. For example, "--k=a=b" yields "a=b".
            if (argument.startsWith(key)) {
                val split = argument.split('=', limit = 2)
                if (split.size >= 2 && split[0] == key) return convert(split[1])
            }
        }
        return null
    }

    override fun toString(): String = arguments.contentToString()

    companion object {}

    override val type: ApplicationStartType by lazy { detectApplicationType() }

    private fun detectApplicationType(): ApplicationStartType {
        // Only an AGENT origin yields AGENT; a missing, unknown or other origin means APP.
        return when (commandOrigin) {
            ApplicationStartType.AGENT -> ApplicationStartType.AGENT
            else -> ApplicationStartType.APP
        }
    }
}
