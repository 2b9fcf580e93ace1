/*
 * Keeps a running daemon health report in memory and on disk, and sends it to a health service.
 * Each event callback goes through update, which swaps in a changed copy of the report under one
 * lock. It then writes that copy to a temporary file that replaces report.json, so a restart
 * resumes from what load reads. reportPeriodically wakes once per period, takes the current
 * report, leaves a fresh one in its place and posts the taken one. On any failure it folds the
 * taken report back in with joinedWith, so no counts are lost.
 */
package com.jetbrains.daemon.client.health

import com.jetbrains.app.os.Os
import com.jetbrains.daemon.client.main.DaemonConnectionResult
import com.jetbrains.daemon.client.main.DaemonEventReporter
import com.jetbrains.daemon.client.main.DaemonEventReporter.LaunchSource
import com.jetbrains.daemon.client.main.DaemonProcessInfo
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.uuid.Uuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Gathers how the daemon client fares (launch attempts and their outcomes, connections and their
 * durations) and reports it; the gathered report survives restarts in the data directory.
 */
interface DaemonHealthReporter : DaemonEventReporter {
  /** Sends the gathered report at every period, until cancelled. */
  suspend fun reportPeriodically(): Nothing
}

/**
 * A health reporter for [applicationName] [applicationVersion], keeping its report under
 * [dataDirectory] and sending it with a client of [httpClientFactory] to the health service that
 * the `jb.app.daemon.health.url` system property names; without one, the report is only kept.
 */
fun daemonHealthReporter(
  applicationName: String,
  applicationVersion: String,
  httpClientFactory: () -> HttpClient,
  dataDirectory: Path,
): DaemonHealthReporter = DaemonHealthReporterImpl(applicationName, applicationVersion, httpClientFactory, dataDirectory)

/**
 * The form kept in report.json and posted to the service. The defaults let a file that lacks some
 * fields still decode. attempts counts launches under a "source.ResultClass" key.
 */
@Serializable
internal data class DaemonHealthReport(
  val applicationName: String,
  val applicationVersion: String,
  val os: String,
  val requiredDaemonVersion: String? = null,
  val attempts: Map<String, Int> = emptyMap(),
  val connects: Int = 0,
  val disconnects: Int = 0,
  val uptimeMs: Long = 0,
  val downtimeMs: Long = 0,
  val lastDaemonVersion: String? = null,
  val lastFailure: String? = null,
)

/**
 * Adds the counters of both reports and takes the identity fields from later. This report's last
 * version and failure are kept only where later has none. Example: attempts {bundled.Success=1}
 * joined with {bundled.Success=2, current_installed.Failure=1} gives {bundled.Success=3,
 * current_installed.Failure=1}.
 */
private fun DaemonHealthReport.joinedWith(later: DaemonHealthReport) = later.copy(
  attempts = (attempts.keys + later.attempts.keys).associateWith { (attempts[it] ?: 0) + (later.attempts[it] ?: 0) },
  connects = connects + later.connects,
  disconnects = disconnects + later.disconnects,
  uptimeMs = uptimeMs + later.uptimeMs,
  downtimeMs = downtimeMs + later.downtimeMs,
  lastDaemonVersion = later.lastDaemonVersion ?: lastDaemonVersion,
  lastFailure = later.lastFailure ?: lastFailure,
)

/**
 * ignoreUnknownKeys lets a report with extra fields still load. encodeDefaults writes zero counts
 * and nulls too, so every field appears in both the file and the posted body.
 */
private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

private class DaemonHealthReporterImpl(
  private val applicationName: String,
  private val applicationVersion: String,
  private val httpClientFactory: () -> HttpClient,
  dataDirectory: Path,
  private val period: Duration = 1.hours,
) : DaemonHealthReporter {
  private val reportFile = dataDirectory.resolve("daemon-health").resolve("report.json")
  /**
   * Serializes each read-modify-write of report together with the file write that follows it.
   */
  private val lock = Any()
  /**
   * Read once at construction; an absent or unreadable file starts an empty report.
   */
  private var report: DaemonHealthReport = load() ?: empty()

  /**
   * Holds only the identity fields, with the kernel name such as "Linux" as the OS; every counter
   * starts at zero.
   */
  private fun empty() = DaemonHealthReport(applicationName, applicationVersion, Os.current.kernelName)

  /**
   * A read error or malformed JSON yields null instead of throwing, so a bad file does not stop
   * construction.
   */
  private fun load(): DaemonHealthReport? = runCatching {
    if (Files.exists(reportFile)) json.decodeFromString(DaemonHealthReport.serializer(), Files.readString(reportFile)) else null
  }.getOrNull()

  /**
   * The in-memory report is set before the write. A failed write therefore loses only persistence,
   * which is logged at debug, and not the update itself.
   */
  private fun update(change: (DaemonHealthReport) -> DaemonHealthReport) {
    synchronized(lock) {
      val updated = change(report).also { report = it }
      runCatching {
        Files.createDirectories(reportFile.parent)
        // Writing a sibling file and moving it over the real one means a failure while writing
        // leaves the previous report.json as it was.
        val temporary = reportFile.resolveSibling("report.json.tmp")
        Files.writeString(temporary, json.encodeToString(DaemonHealthReport.serializer(), updated))
        Files.move(temporary, reportFile, StandardCopyOption.REPLACE_EXISTING)
      }.onFailure { Logger.debug(it) { "Failed to keep the daemon health report in $reportFile" } }
    }
  }

  /**
   * Only records the version; the counters are untouched, so they keep accumulating onto the
   * loaded report.
   */
  override fun onDaemonClientStarted(requiredVersion: String) {
    update { it.copy(requiredDaemonVersion = requiredVersion) }
  }

  override fun reportConnectionAttempt(
    iteration: Int,
    iterationId: Uuid,
    attempt: Int,
    source: LaunchSource,
    subAttempt: Int,
    beforeAttemptDuration: Duration,
    attemptDuration: Duration,
    elapsedSinceIterationStart: Duration,
    result: DaemonConnectionResult,
  ) {
    // For example, source BUNDLED with a NonZeroExitCode result gives "bundled.NonZeroExitCode".
    val key = "${source.name.lowercase()}.${result::class.simpleName}"
    // Gives a text for every outcome but Success. For Failure it uses the throwable's class and
    // message; a null message appears as "null".
    val failure = when (result) {
      is DaemonConnectionResult.Success -> null
      is DaemonConnectionResult.Unresponsive -> "${result.launchResult.command}: not responding (${result.version})"
      is DaemonConnectionResult.NonZeroExitCode -> "${result.launchResult.command}: exit code ${result.launchResult.exitCode.value}"
      is DaemonConnectionResult.Failure -> "${result.throwable.javaClass.name}: ${result.throwable.message}"
    }
    // Counts the key up from zero. lastFailure changes only when this attempt failed, so a success
    // keeps the previous failure text.
    update { it.copy(attempts = it.attempts + (key to (it.attempts[key] ?: 0) + 1), lastFailure = failure ?: it.lastFailure) }
  }

  override fun reportConnected(iteration: Int, iterationId: Uuid, downtime: Duration, attempts: Int, connectedTo: DaemonProcessInfo) {
    // Adds the downtime in whole milliseconds, dropping any sub-millisecond part.
    // lastDaemonVersion becomes the version last connected to.
    update { it.copy(connects = it.connects + 1, downtimeMs = it.downtimeMs + downtime.inWholeMilliseconds, lastDaemonVersion = connectedTo.version) }
  }

  override fun reportDisconnected(iteration: Int, iterationId: Uuid, uptime: Duration, disconnectedFrom: DaemonProcessInfo) {
    // Adds the uptime in whole milliseconds; lastDaemonVersion stays as reportConnected set it.
    update { it.copy(disconnects = it.disconnects + 1, uptimeMs = it.uptimeMs + uptime.inWholeMilliseconds) }
  }

  override suspend fun reportPeriodically(): Nothing {
    while (true) {
      // The first send comes one full period after the call, not at once.
      delay(period)
      // The property is read on every round, so setting it later takes effect. Without it, nothing
      // is taken and the report keeps accumulating.
      val serviceUrl = System.getProperty("jb.app.daemon.health.url")?.takeIf { it.isNotBlank() } ?: continue
      // The report is taken and started afresh; what arrives meanwhile goes into the next one.
      var sent = empty()
      // Within one locked update, the current report is captured into sent and replaced by an
      // empty one. The empty one keeps requiredDaemonVersion, which none of the other events set.
      update { current -> sent = current; empty().copy(requiredDaemonVersion = current.requiredDaemonVersion) }
      var delivered = false
      try {
        // The post runs on the IO dispatcher, and httpClientFactory is called for each send.
        val response = withContext(Dispatchers.IO) {
          httpClientFactory().post(serviceUrl) {
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(DaemonHealthReport.serializer(), sent))
          }
        }
        // A non-2xx status counts as undelivered, as does any exception.
        delivered = response.status.isSuccess()
        if (!delivered) Logger.info { "The daemon health service answered ${response.status}" }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Logger.info { "Failed to send the daemon health report: ${e.message}" }
      } finally {
        // An undelivered report is kept, joined with what arrived meanwhile.
        if (!delivered) update { current -> sent.joinedWith(current) }
      }
    }
  }
}
