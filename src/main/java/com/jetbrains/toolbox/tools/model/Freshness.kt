package com.jetbrains.toolbox.tools.model

import kotlinx.datetime.DatePeriod
import kotlinx.serialization.Serializable

/**
 * How new a tool is to the user, from a tool nobody has looked at yet to one that is installed.
 * Each step stays fresh for [days] after the day it was reached; a step may only be upgraded to one
 * that stays fresh for fewer days.
 */
@Serializable
enum class Freshness(val days: DatePeriod) {
  Unseen(DatePeriod(days = 30)),
  Revealed(DatePeriod(days = 14)),
  Explored(DatePeriod(days = 7)),
  Installed(DatePeriod(days = 0)),
}
