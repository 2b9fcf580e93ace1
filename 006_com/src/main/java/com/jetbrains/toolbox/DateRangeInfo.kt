/*
 * Mutable date range from a start to an end date, with an enabled flag.
 */
package com.jetbrains.toolbox

import java.time.LocalDate

data class DateRangeInfo(var startDate: LocalDate,
                         var endDate: LocalDate,
                         var enabled: Boolean)
