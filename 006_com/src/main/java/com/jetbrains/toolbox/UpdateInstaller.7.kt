/*
 * Runs an item's install steps in order for one stage, passing each step and each of its commands
 * through a chain of listeners that may replace them before they run and are told when they
 * finish. For each enabled step it reports progress and creates a fresh temporary directory plus a
 * timestamped step directory under the app's temp root, then runs every command either through the
 * item's installer or as a copy into a target directory. A step's stopOnError flag decides whether
 * a failure ends the whole run or only skips ahead, and the temporary directory is deleted after
 * every step either way.
 */
package com.jetbrains.toolbox

import core.runtime.Lifecycle
import core.runtime.store.SettingsStore
import com.jetbrains.toolbox.auth.ItemDownloader
import com.jetbrains.toolbox.auth.Settings
import com.jetbrains.toolbox.model.Step
import com.jetbrains.toolbox.model.StepSettings
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.Timer

class UpdateInstaller(
  internal val storage: ChannelManager,
  internal val downloader: Downloader,
  private val notifier: Installer,
  internal val installer: CacheStore,
  private val notifier2: AppLauncher,
  private val notifier3: LicenseStore,
  internal val catalog: UserSession,
  private val dialogService: Notifier,
  private val cleaner: ConfigLoader,
  private val config: Analytics,
  private val actionRunner: FeedbackSender,
) : UpdateTask, Lifecycle {

  /**
   * flow of update requests
   */
  private lateinit var eventFlow: CertificateFlowHolder<UpdateRequest>

  /**
   * flow of update events
   */
  private lateinit var eventFlow2: CertificateFlowHolder<UpdateEvent>

  private val checkIntervalMillis: Long = 0L

  private var mutex: SettingsStore? = null

  private lateinit var timer: Timer

  private lateinit var completion: CertificateFlowHolder<Unit>

  /**
   * last execution time
   */
  private var lastRun: Instant? = null

  private var failureCount: Int = 0

  /**
   * the last time we checked for updates
   */
  private var lastCheck: Instant? = null
  private var elapsedMillis: Long = 0L
  private lateinit var itemStore: ProxyResolver
  private lateinit var settings: SettingsManager

  private lateinit var cache: ApiClient

  private lateinit var credentials: Clock

  /**
   * Listeners notified before and after each step and each of its commands.
   */
  private lateinit var listeners: List<UpdateListener>

  private suspend fun runSteps(stage: InstallStage, steps: List<Step>, stepsSettings: Map<String, StepSettings>, progress: ProgressReporter, item: InstalledItem) {
    steps.forEach { s ->
      var step = s
      // A step named in stepsSettings uses the stored flag, otherwise its defaultEnabled; a null
      // value falls back to defaultEnabled.
      if (stepsSettings.containsKey(s.name) || !s.defaultEnabled) {
        val enabled = stepsSettings[s.name]?.value ?: s.defaultEnabled
        if (!enabled) {
          Logger.info("$stage${strings[166]}${s.name}${strings[51]}${if (s.defaultEnabled) strings[72] else strings[35]}")
          return@forEach // step not enabled
        }
      }
      if (s.progress.visible) progress.report(ProgressText(s.progress.text), false)
      val tempDir = Files.createTempDirectory(strings[18]).toFile()
      // Named from strings[15], the reporter's name, a dash, then yyyyMMdd-HHmmss local time; two
      // steps started in the same second get the same directory, which mkdirs accepts, and unlike
      // tempDir it is never deleted here.
      val stepDir = FileUtils.resolveChild(AppEnvironment.tempRoot(), DateTimeFormatterBuilder()
      .appendLiteral(strings[15] + progress.name + '-').run { appendValue(ChronoField.YEAR,4) }.run { appendValue(
        ChronoField.MONTH_OF_YEAR,2)
      }.run { appendValue(ChronoField.DAY_OF_MONTH,2) }.appendLiteral('-').run { appendValue(ChronoField.HOUR_OF_DAY,2) }.run { appendValue(
        ChronoField.MINUTE_OF_HOUR,2)
      }.run { appendValue(ChronoField.SECOND_OF_MINUTE,2) }.toFormatter().format(LocalDateTime.now()))
      stepDir.mkdirs()
      Logger.info("${strings[71]}$stepDir${strings[140]}${s.name}")
      var fatal = false
      // Listeners are chained: each receives the step returned by the previous one. A failure
      // marks the step fatal; with stopOnError the listeners are told the step ended and the
      // exception ends runSteps, otherwise the remaining listeners still run and the step's
      // commands are skipped in the else branch below.
      listeners.forEach { l ->
        try {
          step = l.prepareStep(stage, item, step, tempDir, stepDir)
        } catch (thr: Throwable) {
          Logger.c("${strings[178]}${thr.message}")
          fatal = true
          if (step.stopOnError) {
            listeners.forEach { sl -> sl.onStepExecuted(stage, item, step, tempDir, stepDir) }
            tempDir.deleteRecursively()
            throw thr
          }
        }
      }
      if (!fatal) {
        try {
          step.commands.forEach { c ->
            var command = c
            // This runs outside the inner try, so an exception from prepareCommand skips the
            // command catch and leaves the command loop; the finally still notifies listeners and
            // deletes tempDir.
            listeners.forEach { command = it.prepareCommand(stage, item, step, command, tempDir, stepDir) }
            try {
              val envVars = buildEnvironment(tempDir.path)
              val commandArgs = command.args(envVars)
              val settingsCpy = command.settings.toMutableMap()
              // Only the first setting whose value equals strings[20] is swapped for the path of a
              // file holding the token; the file lives in tempDir and is deleted with it when the
              // step ends.
              val tokenSetting = settingsCpy.entries.firstOrNull { it.value == strings[20] }?.key
              tokenSetting?.let { tlt ->
                // a failed token lookup is logged and the command still runs
                try {
                  val auth = ItemDownloader.download(Settings.getInstance(), HttpFetcher(settings), storage, settings,true)
                  auth?.token?.let { token ->
                    val toolboxTempFile = File.createTempFile(strings[14], strings[84], tempDir).apply {
                      writeText(token)
                    }
                    settingsCpy[tlt] = toolboxTempFile.absolutePath
                    Logger.info("${strings[117]}$command")
                  }
                } catch (thr: Throwable) {
                  Logger.a("${strings[169]}$command${strings[33]}${thr.message}", thr)
                }
              }
              // An empty target installs through the item's installer; a relative target such as
              // "bin" resolves to item.workingDir/bin before copying.
              if (command.target.isEmpty()) installer.forItem(item).install(commandArgs, safeMode = true, createShortcuts = true, settingsCpy)
              else {
                val targetDir = File(command.target).let { if(!it.isAbsolute) item.workingDir.resolve(it) else it }
                FileCopier.execute(targetDir, commandArgs, item.workingDir, settingsCpy)
              }
            } catch (thr: Throwable) {
              Logger.info("${strings[134]}${step.name} ${thr.message}")
              listeners.forEach { l -> l.onCommandExecuted(stage, item, step, command, tempDir, stepDir) }
              if (step.stopOnError) throw thr
              return@forEach
            }
            listeners.forEach { l ->
              l.onCommandExecuted(stage, item, step, command, tempDir, stepDir)
            }
          }
        } finally {
          // Runs whether the commands finished or threw, so listeners always get onStepExecuted
          // and tempDir is always removed.
          listeners.forEach { l -> l.onStepExecuted(stage, item, step, tempDir, stepDir) }
          tempDir.deleteRecursively()
        }
      } else {
        Logger.b("${strings[187]}${step.name}${strings[194]}")
        listeners.forEach { l -> l.onStepExecuted(stage, item, step, tempDir, stepDir) }
        tempDir.deleteRecursively()
      }
    }
  }

  /**
   * Gives command args two variables: the toolbox home's absolute path and this step's temporary
   * directory path.
   */
  private fun buildEnvironment(tempPath: String): Map<String, String> = mapOf(strings[89] to AppPaths.getToolboxHome().absolutePath, strings[126] to tempPath)

  companion object {
    // Every log text and the token marker are read from this array by index; it must be assigned
    // before runSteps runs, or the access throws UninitializedPropertyAccessException.
    private lateinit var strings: Array<String>
  }
}
