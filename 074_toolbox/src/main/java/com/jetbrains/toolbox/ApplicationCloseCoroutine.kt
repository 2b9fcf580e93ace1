/*
 * Holds a DialogShower and, when invoked on Unit, calls its show.
 */
package com.jetbrains.toolbox

internal class ApplicationCloseCoroutine(
    private val channel : DialogShower
) {
    suspend operator fun Unit.invoke() {
        channel.show()
    }
}
