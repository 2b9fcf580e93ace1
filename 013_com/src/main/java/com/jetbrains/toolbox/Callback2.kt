/*
 * A callback with no arguments and no result, so a lambda can implement it.
 */
package com.jetbrains.toolbox

fun interface Callback2 {
    fun execute()
}
