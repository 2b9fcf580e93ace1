/*
 * Callback that adds the name it was built with as the first line of the given options file.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class WriteNameAction(private val name: String) : Lambda<Unit>(1), (OptionsFile) -> Unit {

    override fun invoke(options: OptionsFile) = writeName(options)

    fun writeName(options: OptionsFile) {
        options.addFirstLine(this@WriteNameAction.name)
    }

}
