/*
 * Wraps a course project record's string id in a serializable inline value class.
 */
package com.jetbrains.toolbox.feature.academy.entity

import kotlin.jvm.JvmInline

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class CourseProjectRecordId(val value: String)
