/*
 * Keeps a local daemon running and reachable over a Unix socket. A lazily started coroutine
 * watches the connection state. While Disconnected it keeps launching the installed daemon
 * executable, falling back to extracting and launching a bundled one, and moves to Connected only
 * once /status answers. While Connected it polls every few seconds and drops back to Disconnected
 * when the daemon stops answering, which restarts the launch loop through collectLatest. Two HTTP
 * clients share one engine, and the launch fields feed the event reporters within each
 * Disconnected period.
 */
package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.client.ktor.model.StatusResponse
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.daemon.shared.StatusCheck
import com.jetbrains.app.daemon.shared.checkDaemonResponding
import com.jetbrains.app.daemon.shared.isConnectionError
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.trace
import com.jetbrains.app.logger.warn
import com.jetbrains.daemon.client.DaemonConnectionState
import com.jetbrains.daemon.client.main.DaemonConnectionResult
import com.jetbrains.daemon.client.main.DaemonEventReporter
import com.jetbrains.daemon.client.main.DaemonEventReporter.LaunchSource
import com.jetbrains.daemon.client.main.DaemonProcessInfo
import com.jetbrains.daemon.client.main.ExitCode
import com.jetbrains.daemon.client.main.LaunchResult
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.unixSocket
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.pingInterval
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlin.io.path.createDirectories
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Runs every launch step and state change on the single job coroutine started from init, so the
 * mutable launch and iteration fields below are written from one place at a time.
 */
@OptIn(ExperimentalUuidApi::class)
class DaemonClientImpl(
  private val daemonLogger: Logger,
  private val jvmDebug: Boolean,
  private val extractor: DaemonExtractor,
  private val cs: CoroutineScope,
  private val eventReporters: List<DaemonEventReporter> = emptyList(),
) : DaemonClient {
  /**
   * Passed to the installed executable as the required version, and reported in start-up,
   * Unresponsive and log messages.
   */
  private val requiredVersion: String = "0.5.2142"

  /**
   * Launch retry delay is 1s for the first 10 attempts, then rises linearly to 1min at attempt 50
   * (see launchRetryDelay).
   */
  private val minLaunchRetryDelay: Duration = 1.seconds
  private val maxLaunchRetryDelay: Duration = 1.minutes
  internal val minLaunchRetryDelayAttempts = 10
  private val maxLaunchRetryDelayAttempts = 50

  private val pingDelay: Duration = 5.seconds // check daemon responsiveness

  /**
   * Starts as Disconnected, so the job's first collected value immediately begins the launch loop.
   */
  private val _state = MutableStateFlow<DaemonConnectionState>(DaemonConnectionState.Disconnected)

  override val connectionState: StateFlow<DaemonConnectionState> = _state.asStateFlow()

  // The current Disconnected period (iteration) and its launch attempts, for the event reporters.
  private var iteration = 0
  /**
   * Regenerated at the start of each Disconnected period so reporters can group that period's
   * attempts.
   */
  private var iterationId = Uuid.random()
  private var iterationStart = TimeSource.Monotonic.markNow()
  /**
   * Marked when the state turns Connected; reportDisconnected uses it to give how long the
   * connection lasted.
   */
  private var connectedAt = TimeSource.Monotonic.markNow()

  /**
   * Shared by both clients, so close() shuts down both of them at once.
   */
  private val engine: HttpClientEngine = CIO.create()

  /**
   * Used only for the client's own status checks; it installs no retry plugin, so a failed check
   * returns quickly and counts as not responding.
   */
  private val httpClient = HttpClient(engine) {
    defaultRequest {
      unixSocket(DaemonSocket.socketPath)
    }
    install(ContentNegotiation) { json() }
    install(Logging) {
      level = LogLevel.INFO
      logger = KtorLogger(daemonLogger.tag("Service HttpClient"))
    }
  }

  /**
   * Client for callers. noRetry() clears the retry conditions first, then retryOnExceptionIf
   * allows up to 10 retries on connection errors only. Instead of a timed backoff, each retry
   * suspends until the state is Connected again.
   */
  override val apiHttpClient = HttpClient(engine) {
    defaultRequest {
      unixSocket(DaemonSocket.socketPath)
    }
    install(ContentNegotiation) {
      json(Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
      })
    }
    install(WebSockets) {
      pingInterval = 5.seconds
    }
    install(Logging) {
      level = LogLevel.INFO
      logger = KtorLogger(daemonLogger.tag("HttpClient"))
    }
    install(HttpRequestRetry) {
      noRetry()

      delayMillis { 0 }

      maxRetries = 10

      retryOnExceptionIf { _, cause ->
        cause.isConnectionError()
      }

      // wait for the daemon connection instead of a fixed delay
      delay { awaitConnected() }
    }
  }

  /**
   * collectLatest cancels the running branch whenever the state changes. A switch to Connected
   * therefore stops the launch loop, and a switch to Disconnected stops the ping loop and starts a
   * new iteration.
   */
  private val job = cs.launch(CoroutineName("daemon-client"), start = CoroutineStart.LAZY) {
    daemonLogger.info("JetBrains Daemon client v$requiredVersion\n${DaemonPaths.debugInfo()}")
    eventReporters.forEach { it.onDaemonClientStarted(requiredVersion) }

    // Counts launches across all iterations, whereas the retryForever attempt number restarts at 1
    // in each Disconnected period.
    var totalAttempts = 0
    _state.collectLatest { state ->
      when (state) {
        is DaemonConnectionState.Disconnected -> {
          iteration++
          iterationId = Uuid.random()
          iterationStart = TimeSource.Monotonic.markNow()
          // Starting from SUCCESS means the first failing launch differs from the previous result,
          // so its full output is logged.
          var lastExitCode = DaemonExitCode.SUCCESS
          // Never returns normally; the branch ends only when collectLatest cancels it after the
          // state becomes Connected.
          retryForever(::launchRetryDelay) { attempt ->
            totalAttempts++
            var source = LaunchSource.CURRENT_INSTALLED
            var launchExitCode = tryLaunchCurrentlyInstalled(totalAttempts, lastExitCode, attempt)
            if (launchExitCode != DaemonExitCode.SUCCESS) {
              // the installed daemon could not be launched, fall back to the bundled one
              source = LaunchSource.BUNDLED
              launchExitCode = tryUnpackAndLaunchBundled(totalAttempts, lastExitCode, attempt)
            }
            lastExitCode = launchExitCode
            if (launchExitCode == DaemonExitCode.SUCCESS) {
              // A successful exit only means the launcher finished; whether the attempt counts as
              // connected is decided, and reported, by the status check.
              checkDaemonRespondingAfterLaunch(attempt, source)
            }
          }
        }

        is DaemonConnectionState.Connected -> {
          // Ends only through cancellation. If checkDaemonResponding sets Disconnected,
          // collectLatest cancels this loop and re-enters the Disconnected branch.
          while (true) {
            delay(pingDelay)
            checkDaemonResponding()
          }
        }
      }
    }
  }

  /**
   * Serializes the post-launch check and the periodic check so their reads and writes of the state
   * cannot interleave.
   */
  private val statusCheckMutex = Mutex()

  override fun close() {
    job.cancel()
    engine.close()
  }

  /**
   * Example: attempts 1..10 give 1s. Attempt 30 gives a portion of (30-10)/(50-10)=0.5, so 1s +
   * 59s*0.5 = 30.5s. Attempt 50 and above gives 60s. Attempt 0 or below throws.
   */
  internal fun launchRetryDelay(attempt: Int): Duration {
    if (attempt <= 0) throw IllegalArgumentException("Unexpected attempt number $attempt")
    return if (attempt <= minLaunchRetryDelayAttempts) {
      minLaunchRetryDelay
    } else if (attempt < maxLaunchRetryDelayAttempts) {
      val totalRise = maxLaunchRetryDelay - minLaunchRetryDelay
      val currentPortionOfTotalRise = (attempt - minLaunchRetryDelayAttempts).toDouble() /
                                      (maxLaunchRetryDelayAttempts - minLaunchRetryDelayAttempts).toDouble()
      minLaunchRetryDelay + totalRise * currentPortionOfTotalRise
    } else {
      maxLaunchRetryDelay
    }
  }

  /**
   * Numbers attempts from 1 and waits delayDuration(attempt) after every attempt, successful or
   * not. Exceptions are logged and swallowed, but ensureActive rethrows once the coroutine is
   * cancelled, so collectLatest can still stop the loop.
   */
  private suspend fun retryForever(delayDuration: (Int) -> Duration, block: suspend (Int) -> Unit): Nothing {
    var attempt = 0
    while (true) {
      try {
        block(++attempt)
      } catch (t: Throwable) {
        currentCoroutineContext().ensureActive()
        daemonLogger.error(t)
      }
      delay(delayDuration(attempt))
    }
  }

  /**
   * Each sub-attempt is reported separately with its 1..3 number, but only the final one's output
   * is logged. Any exit code other than CONNECTION_TIMEOUT ends the loop at once.
   */
  private suspend fun tryLaunchCurrentlyInstalled(
    attemptNumber: Int,
    lastExitCode: DaemonExitCode,
    attempt: Int,
  ): DaemonExitCode {
    // Launch the current daemon version up to three times, 1 second apart, while it times out.
    var launchCurrentAttemptNumber = 0
    while (true) {
      launchCurrentAttemptNumber++
      val debugPrefix = "current (attempt $attemptNumber $launchCurrentAttemptNumber/3)"
      val launchOutput = mutableListOf<String>()
      val attemptStart = TimeSource.Monotonic.markNow()

      val launchExitCode = tryLaunch(
        launchOutputWriter = { launchOutput.add(it) },
        daemonProcessBuilder = {
          ProcessBuilder(
            DaemonPaths.currentDaemonExecutable.toString(),
            "--require-version", requiredVersion,
          )
        }
      )
      reportLaunch(attempt, LaunchSource.CURRENT_INSTALLED, launchCurrentAttemptNumber, attemptStart, launchExitCode, launchOutput)
      if (launchExitCode == DaemonExitCode.CONNECTION_TIMEOUT && launchCurrentAttemptNumber < 3) {
        delay(minLaunchRetryDelay)
      } else {
        logLaunchOutput(debugPrefix, lastExitCode, launchExitCode, launchOutput)
        return launchExitCode
      }
    }
  }

  /**
   * Extraction runs inside the builder lambda, so an extraction error is caught by tryLaunch and
   * becomes FAILURE with lastLaunchError set. This path is always reported as sub-attempt 1.
   */
  private suspend fun tryUnpackAndLaunchBundled(
    attemptNumber: Int,
    lastExitCode: DaemonExitCode,
    attempt: Int,
  ): DaemonExitCode {
    val debugPrefix = "bundled (attempt $attemptNumber)"
    val launchOutput = mutableListOf<String>()
    val attemptStart = TimeSource.Monotonic.markNow()

    val launchExitCode = tryLaunch(
      launchOutputWriter = { launchOutput.add(it) },
      daemonProcessBuilder = {
        val ownDaemonPath = extractor.extract()
        val daemonPath = ownDaemonPath.resolve(DaemonPaths.relativeExecutablePath)

        ProcessBuilder(
          daemonPath.toString(),
        )
      }
    )
    logLaunchOutput(debugPrefix, lastExitCode, launchExitCode, launchOutput)
    reportLaunch(attempt, LaunchSource.BUNDLED, 1, attemptStart, launchExitCode, launchOutput)

    return launchExitCode
  }

  /**
   * Tells the reporters how a launch that did not succeed ended; a successful launch is reported
   * once the daemon has answered (or not) in [checkDaemonRespondingAfterLaunch].
   */
  private fun reportLaunch(
    attempt: Int,
    source: LaunchSource,
    subAttempt: Int,
    attemptStart: TimeSource.Monotonic.ValueTimeMark,
    exitCode: DaemonExitCode,
    output: List<String>,
  ) {
    // Recorded even on success, because checkDaemonRespondingAfterLaunch later reports the Success
    // or Unresponsive result using this launch and its start mark.
    lastLaunch = LaunchResult(lastLaunchCommand, ExitCode(exitCode.code), output, emptyList())
    lastLaunchStart = attemptStart
    if (exitCode == DaemonExitCode.SUCCESS) return
    val error = lastLaunchError
    // A thrown exception during the launch is reported as Failure; otherwise the process ran and
    // returned a non-success code.
    val result = if (error != null) DaemonConnectionResult.Failure(error, null)
    else DaemonConnectionResult.NonZeroExitCode(lastLaunch!!, null)
    reportAttempt(attempt, source, subAttempt, attemptStart, result)
  }

  /**
   * Describe only the most recent launch; tryLaunch and reportLaunch overwrite them on every
   * attempt.
   */
  private var lastLaunch: LaunchResult? = null
  private var lastLaunchError: Throwable? = null
  private var lastLaunchCommand = ""
  private var lastLaunchStart = TimeSource.Monotonic.markNow()

  private fun reportAttempt(
    attempt: Int,
    source: LaunchSource,
    subAttempt: Int,
    attemptStart: TimeSource.Monotonic.ValueTimeMark,
    result: DaemonConnectionResult,
  ) {
    // Offset of this attempt from the start of its iteration. The two elapsed values are taken at
    // report time, so they include the launch's own duration.
    val beforeAttempt = attemptStart - iterationStart
    eventReporters.forEach {
      it.reportConnectionAttempt(
        iteration, iterationId, attempt, source, subAttempt,
        beforeAttempt, attemptStart.elapsedNow(), iterationStart.elapsedNow(), result,
      )
    }
  }

  /**
   * Always writes at least one output line before returning, which logLaunchOutput relies on when
   * it takes the last line. Clearing lastLaunchError first keeps an earlier launch's exception
   * from being reported for this one.
   */
  private suspend fun tryLaunch(
    launchOutputWriter: (String) -> Unit,
    daemonProcessBuilder: suspend () -> ProcessBuilder,
  ): DaemonExitCode {
    lastLaunchError = null
    val pb = try {
      daemonProcessBuilder()
    } catch (t: Throwable) {
      currentCoroutineContext().ensureActive()
      lastLaunchError = t
      launchOutputWriter("Launch failed: ${t.message}")
      return DaemonExitCode.FAILURE
    }

    // Each argument is wrapped in double quotes and joined with spaces, for logging and reporting
    // only.
    val cmdString = pb.command().joinToString(" ") { "\"$it\"" }
    lastLaunchCommand = cmdString

    launchOutputWriter("Launching '$cmdString'...")

    try {
      val cwd = DaemonPaths.dataDirectory.createDirectories()

      // Runs on the IO dispatcher because reading the output and waitFor block. stderr is merged
      // into stdout, and waitFor is reached only after the output stream closes.
      val exitCode = withContext(Dispatchers.IO) {
        setupDebug(pb)
        val process = pb.directory(cwd.toFile()).redirectErrorStream(true).start()
        process.inputStream.bufferedReader().useLines { lines ->
          lines.forEach { launchOutputWriter(it) }
        }
        DaemonExitCode(process.waitFor())
      }

      launchOutputWriter("Launch $cmdString exited with $exitCode")

      return exitCode
    } catch (t: Throwable) {
      // Rethrows cancellation instead of turning it into a FAILURE result.
      currentCoroutineContext().ensureActive()
      lastLaunchError = t
      launchOutputWriter("Launch $cmdString failed: ${t.message}")
      return DaemonExitCode.FAILURE
    }
  }

  /**
   * Sets the variable in the launched process's environment only when jvmDebug is true.
   */
  private fun setupDebug(builder: ProcessBuilder) {
    if (jvmDebug) {
      builder.environment()["JETBRAINSD_DEBUG_PORT"] = "0"
    }
  }

  private fun logLaunchOutput(
    debugPrefix: String,
    lastExitCode: DaemonExitCode,
    launchExitCode: DaemonExitCode,
    launchOutput: List<String>,
  ) {
    // Full output when a failure differs from the previous result. Example: SUCCESS then
    // CONNECTION_TIMEOUT logs everything. A repeated CONNECTION_TIMEOUT, or a SUCCESS, logs only
    // the last line, and a repeated FAILURE logs nothing.
    if (launchExitCode != DaemonExitCode.SUCCESS && launchExitCode != lastExitCode) {
      daemonLogger.info("$debugPrefix:\n${launchOutput.joinToString("\n")}")
    } else if (launchExitCode != DaemonExitCode.FAILURE) {
      // same result as before or success: log only the last output line
      daemonLogger.info("$debugPrefix ${launchOutput.last()}")
    }
  }

  private suspend fun checkDaemonRespondingAfterLaunch(attempt: Int, source: LaunchSource) {
    statusCheckMutex.withLock {
      // Throws if already connected; retryForever logs that exception and retries after the usual
      // delay.
      check(_state.value is DaemonConnectionState.Disconnected)
      val launch = lastLaunch ?: LaunchResult("", ExitCode(0), emptyList(), emptyList())

      // The version is requested only after the status check passes; a failure at either step
      // yields null and counts as unresponsive.
      val version = if (checkDaemonRespondingInner()) daemonVersion() else null
      if (version == null) {
        // success, but not responding?
        daemonLogger.warn("Daemon does not respond after successful launcher execution")
        reportAttempt(attempt, source, 1, lastLaunchStart, DaemonConnectionResult.Unresponsive(launch, requiredVersion))
      } else {
        daemonLogger.info("Daemon state Disconnected -> Connected")
        reportAttempt(attempt, source, 1, lastLaunchStart, DaemonConnectionResult.Success(launch, version))
        // Measured before the state changes, so downtime covers the whole Disconnected period up
        // to now.
        val downtime = iterationStart.elapsedNow()
        connectedAt = TimeSource.Monotonic.markNow()
        // This triggers cancellation of the launch loop, but cancellation takes effect only at the
        // next suspension point, so the reporter calls below still run.
        _state.value = DaemonConnectionState.Connected(version)
        eventReporters.forEach { it.reportConnected(iteration, iterationId, downtime, attempt, DaemonProcessInfo(version)) }
      }
    }
  }

  /** The version the running daemon reports on /status, or null when it does not answer. */
  private suspend fun daemonVersion(): String? = try {
    httpClient.get("/status").body<StatusResponse>().version
  } catch (t: Throwable) {
    currentCoroutineContext().ensureActive()
    daemonLogger.trace("GET /status failed: ${t.message}")
    null
  }

  private suspend fun checkDaemonResponding() {
    statusCheckMutex.withLock {
      // Does nothing unless Connected, for example when a tick races with a state change.
      val connected = _state.value as? DaemonConnectionState.Connected ?: return@withLock

      if (!checkDaemonRespondingInner()) {
        daemonLogger.info("Daemon state Connected -> Disconnected")
        _state.value = DaemonConnectionState.Disconnected
        eventReporters.forEach {
          it.reportDisconnected(iteration, iterationId, connectedAt.elapsedNow(), DaemonProcessInfo(connected.version))
        }
      }
    }
  }

  /**
   * Any StatusCheck result other than OK counts as not responding.
   */
  private suspend fun checkDaemonRespondingInner(): Boolean =
    httpClient.checkDaemonResponding { daemonLogger.trace(it) } == StatusCheck.OK

  /**
   * Returns at once if already connected; otherwise it suspends with no timeout until a Connected
   * state is set.
   */
  override suspend fun awaitConnected() {
    _state.first { it is DaemonConnectionState.Connected }
  }

  init {
    // Started only after every property above has been initialized.
    job.start()
  }
}
