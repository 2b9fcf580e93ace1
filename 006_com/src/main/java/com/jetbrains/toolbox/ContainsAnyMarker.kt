/*
 * Sets the shared boolean flag once any string passed in contains one of the markers, so the
 * caller can read it afterwards.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

internal class ContainsAnyMarker(private val flag: Ref.BooleanRef, private val markers: List<String>) :
    (String) -> Unit {
    override fun invoke(s: String) = checkContainsAny(s)

    fun checkContainsAny(s: String) {
        if (!flag.element && markers.any { s.contains(it) }) flag.element = true
    }
}
