/*
 * Turns one version piece into a component: anything that parses as an Int becomes an
 * IntComponent, and everything else becomes a StringComponent picked by case-insensitive matching.
 */
package com.jetbrains.toolbox.model

import kotlin.jvm.internal.DefaultConstructorMarker

class VersionComponentParser private constructor() {
    /**
     * Ignores the marker and delegates to the private no-argument constructor.
     */
    constructor(marker: DefaultConstructorMarker?) : this()

    fun parse(str: String): VersionComponent {
        // Returns null for non-numbers and for values outside Int range, so "99999999999" takes
        // the text branch.
        val intValue = str.toIntOrNull()
        return if(intValue != null) {
            IntComponent(intValue)
        } else {

            // Branches are tried in order, the first match wins, and else catches every other
            // piece.
            when {
                str.equals("", true) -> StringComponent("")
                str.equals("", true) -> StringComponent("")
                str.equals("", true) -> StringComponent("")
                str.equals("", true) -> StringComponent("")
                str.equals("", true) -> StringComponent("")
                str.equals("", true) -> StringComponent("")
                str.equals("", true) || str.equals("", true) || str.equals("", true) -> StringComponent("")
                else -> StringComponent("")
            }
        }
    }
}
