/*
 * Captures events into a list through a FeatureUsageLogWriter lambda and tells the reporter the
 * daemon client's version. It then reports one failed connection attempt. Exactly one event must
 * be written, and its data must carry the client version from the earlier call, so the reporter
 * keeps that version between calls.
 */
package com.jetbrains.toolbox.platform.daemon.fus

import com.jetbrains.daemon.client.main.DaemonConnectionResult
import com.jetbrains.daemon.client.main.DaemonEventReporter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.Uuid

/**
 * A failed daemon launch attempt is reported as the daemon lifecycle group's attempt event, with
 * the iteration it belongs to and the failure's class name, and without an exit code.
 */
class DaemonFusEventsTest {
  @Test
  fun `a failed launch attempt is logged with its iteration and exception type`() {
    val events = mutableListOf<LogEvent>()
    // The writer appends each event to the list; the other constructor arguments are passed as
    // they stand.
    val logger = FeatureUsageLogger(1, "0123456789ab", "2.6.2.41321", 7, FeatureUsageLogWriter { events += it })
    val reporter = ToolboxDaemonEventReporter(logger)
    val iterationId = Uuid.parse("123e4567-e89b-12d3-a456-426614174000")

    // Must come before the attempt, because the client_version checked below comes from this call.
    reporter.onDaemonClientStarted("1.4.0")
    reporter.reportConnectionAttempt(
      iteration = 3,
      iterationId = iterationId,
      attempt = 2,
      source = DaemonEventReporter.LaunchSource.BUNDLED,
      subAttempt = 1,
      beforeAttemptDuration = 5.milliseconds,
      attemptDuration = 1900.milliseconds,
      elapsedSinceIterationStart = 2500.milliseconds,
      result = DaemonConnectionResult.Failure(IOException("no socket"), bestEffortDaemonVersion = null),
    )

    val event = events.single()
    assertEquals("toolbox.daemon.lifecycle", event.group.id)
    assertEquals("jetbrainsd.attempt", event.event.id)
    val data = event.event.data
    assertEquals("EXCEPTION", data["launch_result"])
    assertEquals("java.io.IOException", data["exception_type"])
    assertEquals("BUNDLED", data["launch_source"])
    assertEquals("123e4567-e89b-12d3-a456-426614174000", data["iteration_id"])
    assertEquals(3, data["iteration"])
    // 1900 ms is stored as the Long 1900, while iteration stays the Int 3.
    assertEquals(1900L, data["attempt_duration_ms"])
    assertEquals("1.4.0", data["client_version"])
    assertFalse("exit_code" in data)
  }
}
