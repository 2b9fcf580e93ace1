package com.jetbrains.toolbox.fileAssociationsWindows

import okio.Path
import org.tinylog.kotlin.Logger

/** The registry name under which a tool's channel is registered as an application (see [generateProgId]). */
typealias ProgId = String

/**
 * The per-user registry entries that make a tool an "Open with" application and a handler of its
 * file extensions.
 */
interface WindowsAssociations {
    fun registerOpenableApp(progId: ProgId, exePath: Path, args: List<String>?, friendlyAppName: String)

    fun checkOpenableApp(progId: ProgId, exePath: Path, args: List<String>?, friendlyAppName: String): OpenableAppRegistration

    fun deregisterOpenableApp(progId: ProgId)

    fun addAppToExtensionHandlers(progId: ProgId, extensionWithoutDot: String)

    fun checkExtensionHandler(progId: ProgId, extensionWithoutDot: String): Boolean

    fun removeAppFromExtensionHandlers(progId: ProgId, extensionWithoutDot: String)

    fun notifyShellAboutChangedAssociations()
}

/**
 * Registers the tool as an application unless it is registered exactly so already, and adds it to
 * the handlers of its extensions that lack it: always when [shouldRegisterAssociations], else only
 * when [askUserToAssociate] says so. A relative [launchCommand] is taken under [installDir]; without
 * one nothing is registered. The shell is told when anything changed; a failure goes to
 * [registrationFailuresHandler].
 */
fun WindowsAssociations.ensureAppAndAssociationsRegistered(
    shouldRegisterAssociations: Boolean,
    progId: ProgId,
    launchCommand: Path?,
    installDir: Path,
    hasAssociations: Boolean,
    associatedExtensions: Collection<String>?,
    customArgs: List<String>?,
    name: String,
    registrationFailuresHandler: (Throwable) -> Unit,
    askUserToAssociate: () -> Boolean,
) {
    if (launchCommand == null) {
        Logger.warn("No launch command in '$installDir', skipping the registration of $progId")
        return
    }
    val exePath = installDir.resolve(launchCommand)
    try {
        var changed = false
        if (checkOpenableApp(progId, exePath, customArgs, name) != OpenableAppRegistration.FULL) {
            registerOpenableApp(progId, exePath, customArgs, name)
            changed = true
        }
        val missing = (if (hasAssociations) associatedExtensions.orEmpty() else emptyList())
            .filterNot { checkExtensionHandler(progId, it) }
        if (missing.isNotEmpty() && (shouldRegisterAssociations || askUserToAssociate())) {
            missing.forEach { addAppToExtensionHandlers(progId, it) }
            changed = true
        }
        if (changed) notifyShellAboutChangedAssociations()
    } catch (e: Exception) {
        Logger.warn(e, "Failed to register $progId for '$installDir'")
        registrationFailuresHandler(e)
    }
}

/**
 * Removes the tool from the handlers of [extensions] and its application registration, then tells
 * the shell; a failure goes to [deregistrationFailuresHandler].
 */
fun WindowsAssociations.deregisterAppAndAssociations(
    progId: ProgId,
    installDir: Path,
    extensions: Collection<String>,
    deregistrationFailuresHandler: (Throwable) -> Unit,
) {
    try {
        extensions.forEach { removeAppFromExtensionHandlers(progId, it) }
        deregisterOpenableApp(progId)
        notifyShellAboutChangedAssociations()
    } catch (e: Exception) {
        Logger.warn(e, "Failed to deregister $progId of '$installDir'")
        deregistrationFailuresHandler(e)
    }
}
