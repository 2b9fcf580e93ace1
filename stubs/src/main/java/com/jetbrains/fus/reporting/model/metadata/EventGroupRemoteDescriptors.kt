// Stand-in for the usage-statistics library's allow-list ("whitelist") format: which groups, events
// and field values may be recorded, as the program embeds it and downloads newer copies of it.
package com.jetbrains.fus.reporting.model.metadata

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The allow-list: [groups] name each group that may be recorded, with the build and version ranges
 * it holds for and the rules of its events; [rules] holds the shared enums and regexps that rules
 * refer to as `{enum#name}` and `{regexp#name}`.
 */
@Serializable
class EventGroupRemoteDescriptors(
  val groups: List<EventGroupRemoteDescriptor> = emptyList(),
  val rules: GroupRemoteRule? = null,
  val version: String? = null,
) {
  @Serializable
  class EventGroupRemoteDescriptor(
    val id: String,
    val builds: List<GroupBuildRange> = emptyList(),
    val versions: List<GroupVersionRange> = emptyList(),
    val rules: GroupRemoteRule? = null,
  )

  /** Builds from [from] (inclusive) up to [to] (exclusive); a missing end is open. */
  @Serializable
  class GroupBuildRange(val from: String? = null, val to: String? = null)

  /** Group versions from [from] (inclusive) up to [to] (exclusive); a missing end is open. */
  @Serializable
  class GroupVersionRange(val from: String? = null, val to: String? = null)

  @Serializable
  class GroupRemoteRule(
    @SerialName("event_id") val eventId: Set<String> = emptySet(),
    @SerialName("event_data") val eventData: Map<String, Set<String>> = emptyMap(),
    val enums: Map<String, Set<String>> = emptyMap(),
    val regexps: Map<String, String> = emptyMap(),
  )
}
