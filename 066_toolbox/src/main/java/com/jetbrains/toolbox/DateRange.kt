/*
 * Mutable holder pairing a start and end date with an active flag.
 */
package com.jetbrains.toolbox

import java.time.LocalDate

data class DateRange(
    var startDate: LocalDate,
    var endDate: LocalDate,
    var active: Boolean
)
