/*
 * Connects the running application to its command-line and native window-activation entry points.
 * Each dependency is fetched once from the Koin root scope at construction. The UI initializer is
 * wrapped in a lazy job, which starts when allowGeneralUi emits true or when a window is opened,
 * whichever comes first. Command lines are dispatched in a fixed order: enterprise auth request,
 * install command, IDE daemon PID, then protocol links. Slow work is launched on the shared
 * coroutine scope.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.common.blurTokens
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import com.jetbrains.toolbox.ui.window.WindowActivationService
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.tinylog.kotlin.Logger

class ToolboxApplicationImpl(
    override val koin: Koin,
    private val uiInit: () -> Unit
) : ToolboxApplication {
    internal val enterpriseIntelliJAuthManager = koin.scopeRegistry.rootScope.get<EnterpriseIntelliJAuthManager>()
    internal val protocolHandler: JetBrainsProtocolHandler = koin.scopeRegistry.rootScope.get()
    private val installCommandFactory: InstallCommandFactory = koin.scopeRegistry.rootScope.get()
    private val installCommandHandlers: InstallCommandHandlers = koin.scopeRegistry.rootScope.get()
    private val windowActivationService: WindowActivationService = koin.scopeRegistry.rootScope.get()
    private val coroutineScope: CoroutineScope = koin.scopeRegistry.rootScope.get()
    internal val lifecycleTracker = koin.scopeRegistry.rootScope.get<AppLifecycleTracker>()

    /**
     * LAZY makes uiInit run at most once, because start() on an already started job does nothing.
     * That is why both the collector in init and openWindow can call it freely.
     */
    internal val uiInitTask: Job = coroutineScope.launch(start = CoroutineStart.LAZY) {
        uiInit()
    }

    init {
        // Native activation is ignored in daemon install mode. Otherwise the UI launch is recorded
        // before the window is activated.
        JBRSetup.setupOpenWindowEventListener {
            when {
                lifecycleTracker.isDaemonModeInstall.value -> {
                    Logger.warn("Received native app activation in daemon install mode, ignoring")
                }

                else -> coroutineScope.launch {
                    lifecycleTracker.uiLaunch()
                    openWindow()
                }
            }
        }

        // This collects for as long as coroutineScope lives, but only the first true value has an
        // effect, since the job can start only once.
        coroutineScope.launch {
            lifecycleTracker.allowGeneralUi.collect {
                if (it) {
                    uiInitTask.start()
                }
            }
        }
    }

    /**
     * Handles a command line from a second instance of this executable.
     * @param isAgent whether this cli invocation is coming from Toolbox agent or not
     * @param args command line arguments from the second invocation
     * @return an instance of [CommandLineResult] which allows to return an exit code (if any) further to the second process
     */
    override fun handleMessageFromSecondInstance(isAgent: Boolean, vararg args: String): CommandLineResult {
        Logger.info("Message from a second instance: ${args.blurTokens()}")

        // Agent invocations are answered with exit code 54 and empty output, and nothing is
        // dispatched.
        return if (isAgent) {
            Logger.warn("Cannot handle cli command coming from agent")
            CommandLineResult(54, "", "")
        } else {
            val commandLine = CommandLine(arrayOf(*args))
            // Headless launches, meaning an IDE daemon PID or an enterprise auth request, do not
            // record a UI launch.
            if (!isHeadlessLaunch(commandLine)) {
                coroutineScope.launch {
                    lifecycleTracker.uiLaunch()
                }
            }

            // handle command line; opens the Toolbox window when there are no protocol links to handle
            handleCommandLineArguments(commandLine, true)
        }
    }

    internal fun openWindow() {
        // let's make sure we've initialized the UI before activating the window
        uiInitTask.start()
        coroutineScope.launch {
            windowActivationService.activateToolboxWindow()
        }
    }

    fun isHeadlessLaunch(commandLine: CommandLine): Boolean =
        commandLine.ideDaemonPid != null || commandLine.enterpriseAuthRequest != null

    /**
     * The auth request returns code 1 at once, so install commands and links in the same command
     * line are never looked at. The auth itself runs asynchronously, and its outcome does not
     * affect the returned code.
     */
    fun handleCommandLineArguments(commandLine: CommandLine, fromSecondInstance: Boolean): CommandLineResult {
        // We met a Toolbox Enterprise authorization request.
        commandLine.enterpriseAuthRequest?.let { request ->
            coroutineScope.launch {
                lifecycleTracker.withActivity("TBE auth request") {
                    enterpriseIntelliJAuthManager.handleCommand(request)
                }
            }

            return CommandLineResult(1, "", "")
        }

        commandLine.installCommand?.let { ic ->
            val c = installCommandFactory.create(ic)
            // A null from the factory is only logged, and processing continues with the exit code
            // unaffected.
            if (c == null) {
                Logger.error("Provided malformed install command: $ic")
            } else {
                installCommandHandlers.handle(c, daemonMode = false)
            }
        }

        commandLine.ideDaemonPid?.let { pid ->
            val process = ProcessHandle.of(pid).getOrNull()
            if (process != null) {
                lifecycleTracker.registerProcessHandle(process)
            } else {
                // If no live process has this PID, the call returns 2 with a message, and link
                // handling is skipped.
                return CommandLineResult(2, "", "Can't find process with ID $pid, won't serve as a daemon for it")
            }
        }

        val jetbrainsProtocolHandlerLinks = commandLine.arguments.filter { !(it.isEmpty() || it == "\"\"" || it.startsWith("-")) }
        // With --minimize and no links, nothing is launched and no window is opened.
        if(jetbrainsProtocolHandlerLinks.size > 1 || commandLine.arguments.contains("--minimize")) {
            jetbrainsProtocolHandlerLinks.drop(1).forEach { upl ->
                coroutineScope.launch {
                    lifecycleTracker.withActivity("Handling protocol link $upl") {
                        val result = protocolHandler.handle(upl.replace("\"", "").replace(" ", "%20"))
                        if (result.shouldAllowUi) {
                            lifecycleTracker.uiLaunch()
                        }
                    }
                }
            }
        } else if (fromSecondInstance) {
            // The window opens only for a second-instance call with no links and no --minimize.
            openWindow()
        }

        return CommandLineResult(0, "", "")
    }
}
