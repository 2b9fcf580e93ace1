/*
 * An ApplicationMajorVersion counts as valid only when its order is positive.
 */
@file:JvmName("ApplicationMajorVersionKt")

package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.ApplicationMajorVersion

fun ApplicationMajorVersion.isValid() = order > 0
