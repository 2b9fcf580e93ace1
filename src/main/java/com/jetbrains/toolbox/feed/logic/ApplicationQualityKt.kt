/*
 * Quality validity and ranking both come from order.
 */
@file:JvmName("ApplicationQualityKt")

package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.ApplicationQuality

fun ApplicationQuality.isValid() = order > 0

/**
 * A lower order is better, so order 1 beats order 2.
 */
fun ApplicationQuality.isBetterThan(other: ApplicationQuality) = order < other.order
