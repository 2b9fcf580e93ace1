/*
 * Supplies a Function whose every apply call ignores its File argument and builds a new Channel
 * from the four stored values plus false.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class ChannelFactory(
    private val flag: Boolean,
    private val directory: File,
    private val firstText: String,
    private val secondText: String
) : Function<File, Channel> {

    override fun apply(file: File): Channel {
        return Channel(this.flag, this.directory, this.firstText, this.secondText, false)
    }
}
