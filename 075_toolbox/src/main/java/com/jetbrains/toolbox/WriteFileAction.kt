/*
 * Callback that reads the captured file on every call and puts its data into the given options
 * file under a fixed key.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.jvm.internal.Lambda

internal class WriteFileAction(private val file: File) : Lambda<Unit>(1), (OptionsFile) -> Unit {

    override fun invoke(options: OptionsFile) = putFile(options)

    fun putFile(options: OptionsFile) {
        options.put("", FileData.readFile(this@WriteFileAction.file))
    }

}
