/*
 * Orders UpdateState items by ascending sequence, then by selected release name ignoring case,
 * then by description.
 */
package com.jetbrains.toolbox

import java.util.Comparator
import java.util.Locale

internal object NameOrderComparator : Comparator<UpdateState> {
    override fun compare(first: UpdateState, second: UpdateState): Int {
        return if (first.sequence != second.sequence) {
            first.sequence.compareTo(second.sequence)
        } else {
            // Both names are lowercased with the default locale, so "Rider" and "rider" tie and
            // fall through to the description comparison; otherwise natural String order decides.
            val firstName = first.selectedRelease.name.lowercase(Locale.getDefault())
            val secondName = second.selectedRelease.name.lowercase(Locale.getDefault())
            if (firstName == secondName) {
                if (first.isDisabled && second.isDisabled) {
                    first.description.compareTo(second.description)
                } else {
                    first.description.compareTo(second.description)
                }
            } else {
                firstName.compareTo(secondName)
            }
        }
    }
}
