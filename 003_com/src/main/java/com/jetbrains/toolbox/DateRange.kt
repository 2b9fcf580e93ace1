package com.jetbrains.toolbox

import java.time.LocalDate

/**
 * Data class holding a private, mutable start date, end date and enabled flag.
 */
data class DateRange(
        private var startDate: LocalDate,
        private var endDate: LocalDate,
        private var enabled: Boolean
) {
}
