/*
 * Wraps a byte count as a serializable inline value that prints through humanFileSize, with zero
 * decimals by default, and adds by summing bytes.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.formatting.humanFileSize
import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * File size in bytes
 */
@Serializable
@JvmInline
value class FileSize(private val bytes: Long) {
    /**
     * Integer division rounds down, so 1536 bytes gives 1 kibibyte.
     */
    val kibibytes: Long
        get() = bytes / 1024

    override fun toString(): String {
        return "${toString(0)}"
    }

    fun toString(precision: Int): String {
        return "${bytes.humanFileSize(precision)}"
    }

    operator fun plus(other: FileSize): FileSize {
        return FileSize(bytes + other.bytes)
    }

    val isZero: Boolean
        get() = bytes == 0L

    companion object {
        val ZERO: FileSize = 0.bytes
    }
}
