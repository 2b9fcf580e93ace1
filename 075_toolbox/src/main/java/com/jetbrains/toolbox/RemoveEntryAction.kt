/*
 * Callback that removes a single fixed entry from the options file passed to it.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal object RemoveEntryAction : Lambda<Unit>(1), (OptionsFile) -> Unit {

    override fun invoke(options: OptionsFile) = remove(options)

    fun remove(options: OptionsFile) {
        options.remove("")
    }

}
