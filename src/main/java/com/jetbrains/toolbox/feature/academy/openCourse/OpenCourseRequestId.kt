package com.jetbrains.toolbox.feature.academy.openCourse

import kotlin.jvm.JvmInline
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Opt-in is required because kotlin.uuid is experimental; as a value class it serializes as its
 * bare string.
 */
@OptIn(ExperimentalUuidApi::class)
@JvmInline
@Serializable
value class OpenCourseRequestId(
    val value: String,
) {
    /** Creates an id from a fresh random UUID. */
    constructor() : this(Uuid.random().toString())
}
