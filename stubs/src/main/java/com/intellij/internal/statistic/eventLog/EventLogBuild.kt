// Stand-in for the statistics library's build number: a dotted build ("241.1234.5") compared part by
// part, as the allow-list's build ranges need it.
package com.intellij.internal.statistic.eventLog

class EventLogBuild(val components: List<Int>) : Comparable<EventLogBuild> {

  override fun compareTo(other: EventLogBuild): Int {
    for (i in 0 until maxOf(components.size, other.components.size)) {
      val diff = components.getOrElse(i) { 0 }.compareTo(other.components.getOrElse(i) { 0 })
      if (diff != 0) return diff
    }
    return 0
  }

  override fun equals(other: Any?): Boolean = other is EventLogBuild && compareTo(other) == 0
  override fun hashCode(): Int = components.dropLastWhile { it == 0 }.hashCode()
  override fun toString(): String = components.joinToString(".")

  companion object {
    /**
     * The build in [build], read up to its first part that is not a number ("241.15.SNAPSHOT" gives
     * 241.15); null when it starts with none.
     */
    fun fromString(build: String?): EventLogBuild? {
      if (build.isNullOrBlank()) return null
      val parts = build.trim().split('.', '-').map { it.toIntOrNull() }.takeWhile { it != null }.filterNotNull()
      return if (parts.isEmpty()) null else EventLogBuild(parts)
    }
  }
}
