/*
 * Formats a LocalDateTime as a locale-aware day, month and year string, and adds the time only
 * when it is not exactly midnight.
 */
package com.jetbrains.toolbox.viewmodel.tools

import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime
import org.tinylog.kotlin.Logger

private fun LocalDateTime.prettyPrint(locale: Locale): String {
    return try {
        val javaLocalDateTime = toJavaLocalDateTime()
        // This is minutes since midnight: 00:00 gives 0 and prints the date only, while 9:05 gives
        // 545 and prints with 9:05.
        val builder = if (javaLocalDateTime.get(ChronoField.HOUR_OF_DAY).times(60)
                .plus(javaLocalDateTime.get(ChronoField.MINUTE_OF_HOUR)) == 0
        ) {
            DateTimeFormatter.ofPattern("dd MMM yyyy")
        } else {
            DateTimeFormatter.ofPattern("dd MMM yyyy H:mm")
        }
        builder.withLocale(locale).localizedBy(locale).format(javaLocalDateTime)
    } catch (ex: Throwable) {
        Logger.error(ex)
        ""
    }
}
