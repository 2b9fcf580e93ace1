// Stand-in for the statistics library's rule storage: the allow-list the validator checks events
// against, replaced whenever a newer list is downloaded.
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors

interface ValidationRuleStorage<T : Comparable<T>> {
  /** The rules of [groupId] for an event recorded by [build] in group version [version]; null when none apply. */
  fun getGroupRules(groupId: String, version: String?, build: String?): GroupValidationRules?
}

/** What one group allows: its event ids and, per data field, the rules a value must pass one of. */
class GroupValidationRules(
  val eventIds: Set<String>,
  val eventData: Map<String, Set<String>>,
  private val enums: Map<String, Set<String>>,
  private val regexps: Map<String, String>,
) {
  private val compiled = HashMap<String, Regex?>()

  fun acceptsEventId(id: String): Boolean = eventIds.any { accepts(it, id) }

  /** Whether [value] passes one of the rules of field [name]; a field with no rules is not allowed. */
  fun acceptsData(name: String, value: Any): Boolean {
    val rules = eventData[name] ?: return false
    val values: List<String> = when (value) {
      is Iterable<*> -> value.map { it.toString() }
      is Map<*, *> -> return value.all { (k, v) -> v != null && acceptsData("$name.$k", v) }
      else -> listOf(value.toString())
    }
    return values.all { v -> rules.any { accepts(it, v) } }
  }

  /**
   * One rule: `{enum:a|b}`, `{enum#name}`, `{regexp:...}`, `{regexp#name}`, or a plain string that
   * must equal the value. A reference to an unknown shared rule accepts nothing.
   */
  private fun accepts(rule: String, value: String): Boolean {
    if (!rule.startsWith("{") || !rule.endsWith("}")) return rule == value
    val body = rule.substring(1, rule.length - 1)
    return when {
      body.startsWith("enum:") -> value in body.removePrefix("enum:").split('|')
      body.startsWith("enum#") -> enums[body.removePrefix("enum#")]?.contains(value) == true
      body.startsWith("regexp:") -> regex(body.removePrefix("regexp:"))?.matches(value) == true
      body.startsWith("regexp#") -> regexps[body.removePrefix("regexp#")]?.let { regex(it) }?.matches(value) == true
      else -> false
    }
  }

  private fun regex(pattern: String): Regex? = synchronized(compiled) {
    compiled.getOrPut(pattern) { runCatching { Regex(pattern) }.getOrNull() }
  }
}

/**
 * Holds the allow-list [descriptors]; [dataVersionConverter] reads the build numbers of its build
 * ranges and of the events.
 */
class SimpleValidationRuleStorage<T : Comparable<T>>(
  descriptors: EventGroupRemoteDescriptors,
  private val dataVersionConverter: (String) -> T?,
) : ValidationRuleStorage<T> {
  @Volatile
  private var descriptors: EventGroupRemoteDescriptors = descriptors

  fun update(descriptors: EventGroupRemoteDescriptors) {
    this.descriptors = descriptors
  }

  override fun getGroupRules(groupId: String, version: String?, build: String?): GroupValidationRules? {
    val current = descriptors
    val group = current.groups.firstOrNull { it.id == groupId } ?: return null
    if (!inBuilds(group, build) || !inVersions(group, version)) return null
    val shared = current.rules
    val own = group.rules
    return GroupValidationRules(
      eventIds = own?.eventId.orEmpty(),
      eventData = own?.eventData.orEmpty(),
      enums = shared?.enums.orEmpty() + own?.enums.orEmpty(),
      regexps = shared?.regexps.orEmpty() + own?.regexps.orEmpty(),
    )
  }

  private fun inBuilds(group: EventGroupRemoteDescriptors.EventGroupRemoteDescriptor, build: String?): Boolean {
    if (group.builds.isEmpty()) return true
    val current = build?.let(dataVersionConverter) ?: return false
    return group.builds.any { range ->
      val from = range.from?.let(dataVersionConverter)
      val to = range.to?.let(dataVersionConverter)
      (from == null || current >= from) && (to == null || current < to)
    }
  }

  private fun inVersions(group: EventGroupRemoteDescriptors.EventGroupRemoteDescriptor, version: String?): Boolean {
    if (group.versions.isEmpty()) return true
    val current = version?.toIntOrNull() ?: return false
    return group.versions.any { range ->
      val from = range.from?.toIntOrNull()
      val to = range.to?.toIntOrNull()
      (from == null || current >= from) && (to == null || current < to)
    }
  }
}
