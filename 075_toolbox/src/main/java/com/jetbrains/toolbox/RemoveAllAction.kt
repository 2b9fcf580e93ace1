/*
 * Callback that removes one fixed key from the options file it is given.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal object RemoveAllAction : Lambda<Unit>(1), (OptionsFile) -> Unit {

    override fun invoke(options: OptionsFile) = removeAll(options)

    fun removeAll(options: OptionsFile) {
        options.remove("")
    }

}
