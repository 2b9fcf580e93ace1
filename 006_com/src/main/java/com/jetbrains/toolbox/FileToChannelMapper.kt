/*
 * Maps any file to a Channel built from the fixed constructor values; the input file itself is
 * ignored.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

class FileToChannelMapper<T, R>(private val overwrite: Boolean, private val target: File, private val name: String, private val path: String) : Function<File, Channel> {

    override fun apply(file: File): Channel {
        return Channel(this.overwrite, this.target, this.name, this.path, false)
    }
}
