/*
 * Represents an -Xmx value stored without its prefix, such as 2g, and converts it to bytes so heap
 * sizes can be compared.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import kotlin.text.Regex
import kotlin.text.RegexOption

internal class XmxOptionImpl(override val value: String) : VmOption.Xmx {
    companion object {
        private val regex = Regex("^(\\d+)(k|m|g|)$", RegexOption.IGNORE_CASE)

        /**
         * Accepts the value with or without the -Xmx prefix.
         */
        fun isValidXmx(value: String) = regex.matchEntire(value.removePrefix("-Xmx")) != null
    }

    override val bytes: Long by lazy {
        // The stored value must match the pattern without the prefix, or the first access throws;
        // an empty suffix multiplies by 1.
        val match = regex.matchEntire(value)!!

        match.groups[1]!!.value.toLong() * when (match.groups[2]!!.value) {
            "k", "K" -> 1024
            "m", "M" -> 1024 * 1024
            "g", "G" -> 1024 * 1024 * 1024
            else -> 1
        }
    }

    override fun toString(): String = "-Xmx$value"

    override fun compareTo(other: VmOption.Xmx): Int = bytes.compareTo(other.bytes)

    override fun inMegaBytes(): Int {
        // Integer division truncates, so 1536m gives 1536 while 512k gives 0.
        return (bytes / (1024 * 1024)).toInt()
    }

    /**
     * Equality and hash use the raw text while compareTo uses bytes, so 2g and 2048m compare as 0
     * but are not equal.
     */
    override fun hashCode(): Int = value.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is XmxOptionImpl) return false

        if (value != other.value) return false

        return true
    }
}
