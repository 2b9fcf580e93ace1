package com.jetbrains.toolbox.common.datetime

import java.nio.file.attribute.FileTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant
import kotlinx.datetime.toKotlinInstant

val Instant.Companion.EPOCH: Instant get() = java.time.Instant.EPOCH.toKotlinInstant()

val Date.asInstant
  get() = toInstant().toKotlinInstant()

val FileTime.asInstant
  get() = toInstant().toKotlinInstant()

/**
 * The zone defaults to the machine's zone, so the same instant can print differently on other
 * hosts.
 */
fun Instant.toString(formatter: DateTimeFormatter, zoneId: ZoneId = ZoneId.systemDefault()): String = formatter.format(toJavaInstant().atZone(zoneId))

/**
 * The offset in the output is the system default zone's offset.
 */
fun Instant.toISOString(): String = toString(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
