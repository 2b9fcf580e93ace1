/*
 * Converts between kotlinx.datetime Instant, kotlin.time Instant and java.time types. Date and
 * FileTime go through java.time.Instant into a kotlinx Instant by epoch seconds plus nanoseconds.
 * Both Instant types are formatted by first turning them into a java.time ZonedDateTime, in a zone
 * that defaults to the system zone.
 */
package com.jetbrains.toolbox.common.datetime

import java.nio.file.attribute.FileTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

import kotlinx.datetime.Instant

val Instant.Companion.EPOCH: Instant get() = java.time.Instant.EPOCH.toDatetimeInstant()

val Date.asInstant
  get() = toInstant().toDatetimeInstant()

val FileTime.asInstant
  get() = toInstant().toDatetimeInstant()

fun Instant.toString(formatter: DateTimeFormatter, zoneId: ZoneId = ZoneId.systemDefault()): String = formatter.format(toJavaTimeInstant().atZone(zoneId))

/**
 * ISO_OFFSET_DATE_TIME prints the zone's offset, so the output depends on the zone passed, or on
 * the system zone by default.
 */
fun Instant.toISOString(): String = toString(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/**
 * The same for the standard library's [kotlin.time.Instant].
 */
fun kotlin.time.Instant.toString(formatter: DateTimeFormatter, zoneId: ZoneId = ZoneId.systemDefault()): String =
  formatter.format(java.time.Instant.ofEpochSecond(epochSeconds, nanosecondsOfSecond.toLong()).atZone(zoneId))

fun kotlin.time.Instant.toISOString(): String = toString(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/**
 * Passing seconds and the nano part separately keeps full nanosecond precision.
 */
private fun java.time.Instant.toDatetimeInstant(): Instant = Instant.fromEpochSeconds(epochSecond, nano)

private fun Instant.toJavaTimeInstant(): java.time.Instant = java.time.Instant.ofEpochSecond(epochSeconds, nanosecondsOfSecond.toLong())
