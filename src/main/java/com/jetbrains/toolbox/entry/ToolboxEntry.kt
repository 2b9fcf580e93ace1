/*
 * Starts the Toolbox App process. It sets up system properties and the JBR, reads the command
 * line, build metadata and early settings to configure a bootstrap logger, then takes an IPC start
 * lock to decide whether this process is the main instance or a secondary one. A secondary
 * forwards its command line to the main instance and exits with the returned code. The exception
 * is result 54 in a non-headless run, where a Swing dialog offers to terminate the running Agent
 * and relaunch the app through OSIntegrationManager. The main instance checks the expiry window of
 * time-bombed builds, may copy settings into the dev data folder, creates the application and
 * hands it to IPC.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.app.os.CpuArch
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildMetadata
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.CommonApplicationSetup
import com.jetbrains.toolbox.StandardPathsBase
import com.jetbrains.toolbox.buildDate
import com.jetbrains.toolbox.common.UnixDomainSocketsUtil
import com.jetbrains.toolbox.defaultLogLevel
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ipc.ApplicationStartLock
import com.jetbrains.toolbox.ipc.IpcInstanceFactory
import com.jetbrains.toolbox.ipc.MainInstance
import com.jetbrains.toolbox.ipc.SecondaryInstance
import com.jetbrains.toolbox.log.BootstrapLogger
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.settings.SettingsStorage
import java.nio.file.Path
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import javax.swing.JOptionPane
import kotlin.io.deleteRecursively
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyToRecursively
import kotlin.jvm.optionals.getOrNull
import kotlin.system.exitProcess
import kotlin.time.toJavaInstant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * Entry point that starts the Toolbox App.
 */
object ToolboxEntry {

  /**
   * Starts the Toolbox App. Returns true if the app should exit after init,
   * false once it is running and null on failure.
   */
  @JvmStatic
  fun startToolboxMain(args: Array<String>, pluginApiClassLoader: ClassLoader): Boolean? {
    // Any Throwable that escapes the inner handlers, including a failed require below, is printed
    // to stderr and turns into a null result.
    return try {
      Build.isAgent = false
      CommonApplicationSetup.setupSystemProperties()
      JBRSetup.setupJBR()

      val commandLine = CommandLine(args)
      val buildMetaData = BuildMetadata.loadFromDisk()

      // Until defaultLogLevel is assigned from the settings further down, this logger runs at
      // whatever level it starts with.
      val bootstrapLogger = AppBootstrapLogger(
        commandLine = commandLine,
        logsDirectory = logsDirectory,
        buildMetadata = buildMetaData,
      )

      // Exceptions on threads without their own handler go to the bootstrap logger with an empty
      // message instead of only the JVM's default printout.
      Thread.setDefaultUncaughtExceptionHandler { _, exception ->
        bootstrapLogger.error(exception, "")
      }

      // Point the thread's context classloader at the loader of this class while the application is set up.
      Thread.currentThread().contextClassLoader = this.javaClass.classLoader;

      val bootstrapDependencies = defaultBootstrapDependencies

      // The log level is read from the settings early, falling back to the build's default.
      val settingsStorage = SettingsStorage(
        filePath = bootstrapDependencies.pathToSettings,
        filesystem = bootstrapDependencies.fileSystem,
      )

      val earlySettingsSnapshot = settingsStorage.readSettings(false)

      // A null logLevel in the settings means none was chosen, so the build's default level
      // applies.
      val logLevel = earlySettingsSnapshot.advanced.logLevel ?: Build.defaultLogLevel
      bootstrapLogger.defaultLogLevel = logLevel

      val pid = ProcessHandle.current().pid()

      bootstrapLogger.info("pid: $pid")
      bootstrapLogger.info("cwd: ${getCurrentWorkingDirectory(logger = bootstrapLogger)}")

      // Every process that runs this code derives the socket from the same "Toolbox" base and
      // "ipc" name, so main and secondary instances meet on one path.
      val ipcStartFactory = IpcInstanceFactory(
        logger = bootstrapLogger,
        currentPid = pid,
        ipcServiceSocketPath = with(UnixDomainSocketsUtil) { StandardPathsBase("Toolbox").getSocketPath("ipc") }
      )

      // The lock result is either a SecondaryInstance, handled next, or a MainInstance, enforced
      // by the require below; a failure here returns null without exiting.
      val ipcStartResult = try {
        runBlocking {
          ApplicationStartLock.tryLockOrHandleSecondary(
            logger = bootstrapLogger,
            ipcFactory = ipcStartFactory
          )
        }
      } catch (t: Throwable) {
        bootstrapLogger.error(t, "Failed to determine instance type or ensure the IPC")
        return null
      }

      if (ipcStartResult is SecondaryInstance) {
        // If the main instance cannot be reached, the process exits with code 52.
        val commandLineResult = try {
          runBlocking {
            ipcStartFactory.secondary().sendToMain(false, commandLine)
          }
        } catch (t: Throwable) {
          Logger.error(t, "Failed to send message to the main instance")
          exitProcess(52)
        }

        // Result 54 with a GUI available fetches the main instance's pid and shows the Agent
        // dialog. Returning false leaves the exit to the dialog coroutine. In headless mode a 54
        // falls through and the process simply exits with 54.
        if (commandLineResult.result == 54 && !commandLine.isHeadless()) {
          val agentPid = runBlocking {
            ipcStartFactory.secondary().getMainInstancePid(Level.INFO)
          }

          showRunningAgentWindow(
            commandLine = commandLine,
            bootstrapDependencies = bootstrapDependencies,
            buildMetaData = buildMetaData,
            agentPid = agentPid,
            commandLineResult = commandLineResult
          )
          return false
        }

        // The main instance's output and error are echoed, and its result becomes this process's
        // exit code.
        println(commandLineResult.output)
        System.err.println(commandLineResult.error)
        exitProcess(commandLineResult.result)
      }

      require(ipcStartResult is MainInstance) {
        "Expected MainInstance, got ${ipcStartResult.javaClass.name}"
      }

      if (CpuArch.isUnderEmulation) {
        Logger.warn("Running under emulation")
      }

      if (Build.isTimeBombEnabled) {
        // 30 * 24 * 60 * 60 = 2,592,000 seconds.
        val thirtyDays = 30 * 24 * 60 * 60 // 30 days in seconds

        // The test override is clamped to 0..2,592,000, and a missing or non-numeric value falls
        // back to 30 days. For example "-5" becomes 0, which expires the build as soon as its
        // build date has passed, and "9999999" becomes 2,592,000.
        val timeBombSeconds = System.getenv(
          "TOOLBOX_TIMEBOMB_TEST_SECONDS"
        )
          ?.toIntOrNull()?.coerceAtLeast(0)?.coerceAtMost(thirtyDays)
          ?: thirtyDays

        // Expired when now is later than the build date plus the allowed seconds; the process then
        // exits with 911.
        if (Instant.now() > buildMetaData.buildDate.toJavaInstant()
            .plus(timeBombSeconds.toLong(), ChronoUnit.SECONDS)
        ) {
          Logger.error("The build is expired. Please use newer dev build")
          exitProcess(911)
        }
      }

      // This mode only copies settings and exits with 0; a copy failure reaches the outer catch
      // and yields null.
      if (commandLine.copySettingsToDev) {
        copySettingsFromProdToDev()
        Logger.info("Successfully copied settings to Dev folder")
        exitProcess(0)
      }

      val toolboxStatus = try {
        createToolboxApplication(
          commandLine = commandLine,
          bootstrapDependencies = bootstrapDependencies,
          buildMetadata = buildMetaData,
          pluginApiClassLoader = pluginApiClassLoader,
        )
      } catch (throwable: Throwable) {
        Logger.error(throwable, "Failed to create services: ${throwable.message}")
        return null
      }

      // ShouldExit reports true to the caller. Success passes the created application to the
      // MainInstance's IPC and reports false, or null if starting IPC throws.
      when (toolboxStatus) {
        ToolboxApplicationCreationResult.ShouldExit -> {
          Logger.info("Should exit after init")
          return true
        }

        is ToolboxApplicationCreationResult.Success -> {
          Logger.info("Toolbox App initialized!")

          return try {
            ipcStartResult.startIpc(toolboxStatus.toolboxApplication)
            false
          } catch (t: Throwable) {
            Logger.error(t, "Failed to start IPC")
            null
          }
        }
      }
    } catch (t: Throwable) {
      t.printStackTrace()
      null
    }
  }

  /**
   * Resolving the empty path against the working directory yields the cwd. If that throws, the
   * user.dir property is used, then "N/A".
   */
  private fun getCurrentWorkingDirectory(logger: BootstrapLogger): String {
    try {
      return Path.of("").toAbsolutePath().normalize().toString()
    }
    catch (e: Exception) {
      logger.warn(e, "Failed to resolve current working directory via java.nio.file.Path API")
    }
    return System.getProperty("user.dir") ?: "N/A"
  }

  /**
   * The whole prod data location replaces the one under the "Toolbox-Dev" base.
   */
  private fun copySettingsFromProdToDev() {
      val prodWellKnownPaths = StandardPathsBase("Toolbox")
      val devWellKnownPaths = StandardPathsBase("Toolbox-Dev")
      copyFileTree(prodWellKnownPaths.toolboxDataLocation, devWellKnownPaths.toolboxDataLocation)
  }

  // Asks the user whether the running Toolbox Agent should be terminated and the Toolbox App restarted.
  // The dialog is shown on the Default dispatcher.
  private fun showRunningAgentWindow(
    commandLine: CommandLine,
    bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
    buildMetaData: BuildMetadata,
    agentPid: Long,
    commandLineResult: CommandLineResult
  ) {

    Logger.info("The Toolbox Agent process (PID: $agentPid) has to be terminated before launching Toolbox App")

    // The container built for this case supplies both the OSIntegrationManager used for the
    // relaunch and the scope the dialog runs in.
    val bootstrapKoinContainer = createKoinWhenAgentRunning(
      commandLine = commandLine,
      bootstrapDependencies = bootstrapDependencies,
      buildMetadata = buildMetaData
    )

    val osIntegrationManager = bootstrapKoinContainer.get<OSIntegrationManager>()

    // Long-running application scope taken from the container
    val longRunningAppScope = bootstrapKoinContainer.get<CoroutineScope>()

    // showConfirmDialog blocks a Default worker thread until the user answers. The caller has
    // already returned false by then.
    longRunningAppScope.launch(context = Dispatchers.Default) {
      val userDecision = try {
        JOptionPane.showConfirmDialog(null,
                                      "The Toolbox App cannot start while the Toolbox Agent is running.\n" +
                                      "To continue, the Toolbox Agent process (PID: $agentPid) has to be terminated first.\n\n" +
                                      "Do you want to terminate the Toolbox Agent and restart Toolbox App?", "Toolbox Agent Is Already Running",
                                      JOptionPane.YES_NO_OPTION)
      } catch (ce: CancellationException) {
        // Cancellation is rethrown rather than treated as a dialog failure; invokeOnCompletion
        // below then exits the process.
        throw ce
      }
      catch (t: Throwable) {
        // quitToolboxApp ends the process, so userDecision only ever holds a dialog answer.
        Logger.error(t, "Failed to show Toolbox Agent termination dialog")
        quitToolboxApp(commandLineResult)
      }

      // Only YES proceeds; NO or closing the dialog quits. The relaunch is tried only after the
      // kill succeeds, and either outcome ends this process with the forwarded result.
      if (userDecision == JOptionPane.YES_OPTION) {
        if (killAgentWithMessages(agentPid = agentPid) &&
            restartToolboxAppWithMessages(osIntegrationManager = osIntegrationManager)) {
          Logger.info("Shutting down this Toolbox App instance in order to restart")
          quitToolboxApp(commandLineResult)
        } else {
          Logger.error("Failed to start the Toolbox App due to the running Toolbox Agent. Quitting the Toolbox App")
          quitToolboxApp(commandLineResult)
        }
      } else {
        quitToolboxApp(commandLineResult)
      }
    }.invokeOnCompletion {
      // If the scope is cancelled before the dialog completes, the process still exits with the
      // main instance's result code.
      if (it is CancellationException) {
        quitToolboxApp(commandLineResult)
      }
    }
  }

  /**
   * Exits with the main instance's result code after echoing its error and output, so a secondary
   * never keeps running past the dialog.
   */
  private fun quitToolboxApp(commandLineResult: CommandLineResult) {
    System.err.println(commandLineResult.error)
    println(commandLineResult.output)
    exitProcess(commandLineResult.result)
  }

  /**
   * A failed kill is shown to the user in an error dialog before false is returned.
   */
  private fun killAgentWithMessages(agentPid: Long): Boolean {
    val isAgentKilled = killAgent(agentPid)
    if (isAgentKilled) {
      return true
    } else {
      JOptionPane.showMessageDialog(null, "Failed to kill the Toolbox Agent (pid: $agentPid). Try to kill it manually and restart the Toolbox App",
                                    "Failed to kill the Toolbox Agent", JOptionPane.ERROR_MESSAGE)
      return false
    }
  }

  /**
   * Returns whether OSIntegrationManager reported a launch; on failure an error dialog tells the
   * user the Agent is already gone.
   */
  private fun restartToolboxAppWithMessages(osIntegrationManager: OSIntegrationManager): Boolean {
    val isAppLaunched = osIntegrationManager.runToolboxApp()
    if (isAppLaunched) {
      return true
    } else {
      JOptionPane.showMessageDialog(
        /* parentComponent = */ null,
        /* message = */ "Successfully killed Toolbox Agent but failed to restart Toolbox App. Try to restart the Toolbox App manually",
        /* title = */ "Failed to restart the Toolbox App",
        /* messageType = */ JOptionPane.ERROR_MESSAGE
      )
      return false
    }
  }

  /**
   * Termination escalates in steps. If the pid has no handle at the start, the result is false.
   * Otherwise a graceful destroy and wait follow, then destroyForcibly and a second wait. Before
   * each escalation the pid is looked up again, and an absent process counts as success. False is
   * returned only when the process is still present after the forced wait.
   */
  private fun killAgent(agentPid: Long): Boolean {
    val agentProcessHandle = ProcessHandle.of(agentPid).getOrNull()

    if (agentProcessHandle == null) {
      Logger.error("Failed to kill Toolbox Agent: couldn't get process handle of PID: $agentPid")
      return false
    }

    agentProcessHandle.destroy()

    val isFinishedNormally = runBlocking {
      waitUntilFinishedNormally(agentProcessHandle)
    }

    if (isFinishedNormally) {
      return true
    } else {
      val secondHandle = ProcessHandle.of(agentPid).getOrNull()

      if (secondHandle == null) {
        return true
      }

      Logger.warn("Process with PID: $agentPid hasn't finished normally. Killing forcibly")
      secondHandle.destroyForcibly()
      val isFinishedForcibly = runBlocking {
        waitUntilFinishedForcibly(secondHandle)
      }
      if (!isFinishedForcibly) {
        val thirdHandle = ProcessHandle.of(agentPid).getOrNull()
        if (thirdHandle == null) {
          return true
        }
        Logger.warn("Process with PID: $agentPid hasn't finished forcibly. Couldn't stop Agent automatically")
        return false
      }
    }
    return true
  }

  @OptIn(ExperimentalPathApi::class)
  private fun copyFileTree(source: okio.Path, target: okio.Path) {
    // Deleting the target first keeps files that are absent from the source from surviving the
    // copy. Links are copied as links, and the first copy error aborts by being rethrown.
    target.toFile().deleteRecursively()
    source.toNioPath().copyToRecursively(
      target = target.toNioPath(),
      onError = { _, _, exception -> throw exception },
      followLinks = false,
      overwrite = true
    )
  }
}
