/*
 * Lists and launches macOS terminal applications through a MacApplicationWorkspace. Each discover
 * or launch call rebuilds the terminal set: handlers for every MacTerminalContentType are gathered
 * and merged, matched to installed applications by normalized bundle id, then resolved into
 * MacTerminals. Automatic launches try each automatic candidate in order and stop at the first
 * hand-off, otherwise falling back to Apple's Terminal. Selected launches use the matching
 * selectable terminal, and custom targets are reported as unavailable.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalApplication
import com.jetbrains.toolbox.interop.TerminalId
import com.jetbrains.toolbox.interop.TerminalLaunchFailureReason
import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import com.jetbrains.toolbox.interop.TerminalLaunchResult
import com.jetbrains.toolbox.interop.TerminalLaunchTarget

internal class MacTerminalBackend(
    private val workspace: MacApplicationWorkspace = FoundationMacApplicationWorkspace(),
) : TerminalBackend {
    override fun discover(): List<TerminalApplication> =
        loadTerminals().selectable.map(MacTerminal::application)

    override suspend fun launch(
        request: TerminalLaunchRequest,
        target: TerminalLaunchTarget,
    ): TerminalLaunchResult {
        val terminals = loadTerminals()
        // Custom targets are not handled by this backend and fail with
        // SELECTED_TERMINAL_UNAVAILABLE, the same reason as an unknown selected id.
        return when (target) {
            TerminalLaunchTarget.Automatic -> terminals.launchAutomatic(request)
            is TerminalLaunchTarget.Selected -> {
                // Only selectable terminals can be chosen, matched by application id; the launch
                // then uses the terminal's first listed content type.
                val terminal = terminals.selectable.find { it.application.id == target.terminalId }
                if (terminal == null) {
                    TerminalLaunchResult.Failed(TerminalLaunchFailureReason.SELECTED_TERMINAL_UNAVAILABLE)
                } else {
                    handOffToMacTerminal(
                        workspace,
                        MacTerminalLaunch(terminal, terminal.contentTypes.first()),
                        request,
                    )
                }
            }
            is TerminalLaunchTarget.Custom ->
                TerminalLaunchResult.Failed(TerminalLaunchFailureReason.SELECTED_TERMINAL_UNAVAILABLE)
        }
    }

    private suspend fun MacTerminals.launchAutomatic(
        request: TerminalLaunchRequest,
    ): TerminalLaunchResult {
        val failures = mutableListOf<TerminalLaunchResult.Failed>()
        // Records every application id tried, so the Apple Terminal fallback is not launched a
        // second time.
        val attemptedApplications = hashSetOf<TerminalId>()
        for (launch in automatic) {
            attemptedApplications += launch.terminal.application.id
            when (val result = handOffToMacTerminal(workspace, launch, request)) {
                is TerminalLaunchResult.HandedOff -> return result
                is TerminalLaunchResult.Failed -> failures += result
            }
        }
        // Fall back to Apple's Terminal unless it was already tried above.
        val fallback = appleTerminalFallback() ?: return failures.lastOrNull()
            ?: TerminalLaunchResult.Failed(TerminalLaunchFailureReason.TERMINAL_UNAVAILABLE)
        // An id is recorded only for an attempt that failed, so reaching this branch means
        // failures holds that attempt's result and its last entry is returned.
        if (fallback.terminal.application.id in attemptedApplications) {
            return failures.lastOrNull()
                ?: TerminalLaunchResult.Failed(TerminalLaunchFailureReason.TERMINAL_UNAVAILABLE)
        }
        return handOffToMacTerminal(workspace, fallback, request)
    }

    /**
     * Builds a Terminal launch straight from the workspace lookup, independent of handler
     * registration, using the shell-script content type; a missing or blank display name falls
     * back to the bundle id.
     */
    private fun appleTerminalFallback(): MacTerminalLaunch? {
        val apple = workspace.findApplication(APPLE_TERMINAL_BUNDLE_ID) ?: return null
        val application = TerminalApplication(
            id = macTerminalId(apple.bundleId),
            productName = apple.displayName?.takeIf(String::isNotBlank) ?: apple.bundleId,
        )
        val terminal = MacTerminal(
            bundleId = apple.bundleId,
            application = application,
            contentTypes = listOf(MacTerminalContentType.SHELL_SCRIPT),
        )
        return MacTerminalLaunch(terminal, MacTerminalContentType.SHELL_SCRIPT)
    }

    private fun loadTerminals(): MacTerminals {
        val handlerGroups = MacTerminalContentType.entries.map(workspace::findHandlers)
        val handlers = mergeMacTerminalHandlers(handlerGroups)
        // Looks up each distinct normalized bundle id only once; handlers whose application is not
        // found get no entry in the map.
        val applications = buildMap {
            handlers.handlers
                .map(MacTerminalHandler::bundleId)
                .distinctBy { normalizedBundleId(it) }
                .forEach { bundleId ->
                    workspace.findApplication(bundleId)?.let { put(normalizedBundleId(bundleId), it) }
                }
        }
        return resolveMacTerminals(handlers, applications)
    }
}
