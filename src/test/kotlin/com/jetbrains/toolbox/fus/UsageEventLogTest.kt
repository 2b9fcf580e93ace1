/*
 * Checks the usage-statistics path end to end. An event declared as a FieldListDescription is
 * logged through FeatureUsageLogger, whose writer appends each LogEvent as one JSON line to a
 * temporary file. The lines are then decoded and checked field by field. The second test passes
 * the decoded events to SensitiveDataValidator under allow-lists built from
 * EventGroupRemoteDescriptors JSON, to see which events pass.
 */
package com.jetbrains.toolbox.fus

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.SensitiveDataValidator
import com.intellij.internal.statistic.eventLog.validator.SimpleValidationRuleStorage
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.model.userIdToBucket
import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.platform.tools.ToolId
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import kotlin.io.path.readLines
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.serialization.json.Json

/**
 * A usage event as the program logs it (a group of the program's kind, its ProductEventField, a
 * field list filled with logVararg) goes through the logger into the local event log, one JSON line
 * per event as JetBrainsAnalyticsImpl writes it, and reads back with its fields.
 */
class UsageEventLogTest {
  /**
   * The event's fields. stage only accepts the two listed values.
   */
  private class ToolLaunch : FieldListDescription() {
    var product by field(ProductEventField("product"))
    var runAsAdmin by field(EventFields.Boolean("run_as_admin"))
    var stage by field(EventFields.String("stage", listOf("started", "failed")))
  }

  /**
   * Group version 7 is logged as the string "7", and the allow-lists below are matched against it.
   */
  private val group = EventLogGroup("toolbox.tool.action", 7, EventLogGroup.Type.COUNTER)
  private val launch = group.registerEvent("launch", { ToolLaunch() })
  /**
   * prettyPrint = false keeps each event on one line, so readLines yields one event per line.
   */
  private val oneLineJson = Json(jsonx) { encodeDefaults = true; prettyPrint = false }

  /**
   * The session id and build are fixed, so the assertions can compare them to constants.
   */
  private fun loggerInto(log: Path) = FeatureUsageLogger(
    schemaVersion = 1,
    sessionId = "0123456789ab",
    build = "2.6.2.41321",
    bucket = userIdToBucket("device"),
    writer = FeatureUsageLogWriter { event ->
      Files.writeString(log, oneLineJson.encodeToString(LogEvent.serializer(), event) + "\n", CREATE, APPEND)
    },
  )

  @Test
  fun `a logged usage event lands in the local event log with its fields`() {
    val log = Files.createTempDirectory("fus").resolve("events.log")

    loggerInto(log).logVararg(launch) {
      product = ToolId("IDEA-U")
      runAsAdmin = false
    }

    val event = oneLineJson.decodeFromString(LogEvent.serializer(), log.readLines().single())
    assertEquals("toolbox.tool.action", event.group.id)
    assertEquals("7", event.group.version)
    assertEquals("launch", event.event.id)
    // stage is left unset here and does not appear in data. The ToolId is written out as its plain
    // string.
    assertEquals(mapOf("product" to "IDEA-U", "run_as_admin" to false), event.event.data)
    assertEquals("0123456789ab", event.session)
    assertEquals("2.6.2.41321", event.build)
  }

  @Test
  fun `the allow-list lets through named events and values and rejects the rest`() {
    val log = Files.createTempDirectory("fus").resolve("events.log")
    val logger = loggerInto(log)
    // Three events: one fully allowed, one whose product is outside the product enum, and one with
    // an unlisted stage and no product.
    logger.logVararg(launch) { product = ToolId("IDEA-U"); stage = "started" }
    logger.logVararg(launch) { product = ToolId("not a product"); stage = "started" }
    logger.logVararg(launch) { stage = "unknown" }
    val events = log.readLines().map { oneLineJson.decodeFromString(LogEvent.serializer(), it) }

    // The group's rules apply from version 5, which covers the logged version 7. product is
    // checked against the shared "product" enum (IDEA-U, PY) and stage against an inline enum.
    val allowList = oneLineJson.decodeFromString(
      EventGroupRemoteDescriptors.serializer(),
      """{"groups":[{"id":"toolbox.tool.action","versions":[{"from":"5"}],
        "rules":{"event_id":["launch"],"event_data":{"product":["{enum#product}"],"stage":["{enum:started|failed}"]}}}],
        "rules":{"enums":{"product":["IDEA-U","PY"]}}}""",
    )
    val validator = SensitiveDataValidator(SimpleValidationRuleStorage(allowList) { EventLogBuild.fromString(it) })

    // A non-null result means the event was accepted and null means it was rejected.
    assertNotNull(validator.validateEvent(events[0]))
    assertNull(validator.validateEvent(events[1]))
    assertNull(validator.validateEvent(events[2]))
    val newerGroupOnly = oneLineJson.decodeFromString(
      EventGroupRemoteDescriptors.serializer(),
      """{"groups":[{"id":"toolbox.tool.action","versions":[{"from":"8"}],"rules":{"event_id":["launch"]}}]}""",
    )
    // The same accepted event is rejected once the rules only cover version 8 onward, because it
    // was logged as version 7.
    assertNull(SensitiveDataValidator(SimpleValidationRuleStorage(newerGroupOnly) { EventLogBuild.fromString(it) }).validateEvent(events[0]))
  }
}
