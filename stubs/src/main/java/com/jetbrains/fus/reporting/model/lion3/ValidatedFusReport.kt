// Stand-in for the usage-statistics library's report: the events read back from the local event log,
// in records, as they are sent to the statistics server.
package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer

@Serializable
class ValidatedFusRecord(val events: List<LogEvent>)

@Serializable
class ValidatedFusReport(
  val recorder: String,
  val device: String,
  val product: String,
  val internal: Boolean?,
  val records: List<ValidatedFusRecord>,
)

/** The form sent to the server: the report without the keys that hold no value. */
class ValidatedFusReportSerializer : JsonTransformingSerializer<ValidatedFusReport>(ValidatedFusReport.serializer()) {
  override fun transformSerialize(element: JsonElement): JsonElement =
    if (element is JsonObject) JsonObject(element.filterValues { it != JsonNull }) else element
}
