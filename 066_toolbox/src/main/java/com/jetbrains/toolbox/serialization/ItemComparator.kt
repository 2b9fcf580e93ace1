/*
 * Sorts LocalItem values: compare falls through three keys, consulting each only when all earlier
 * ones are equal, so zero means rank, lowercased name and order key all match.
 */
package com.jetbrains.toolbox.serialization

import java.util.Comparator
import java.util.Locale

// Orders by rank, then by case-insensitive name, then by order key.
internal object ItemComparator: Comparator<LocalItem> {
    override fun compare(a: LocalItem, b: LocalItem): Int {
        return when {
            a.rank() != b.rank() -> {
                a.rank().compareTo(b.rank())
            }
            else -> {
                // Lowercasing with the default locale makes "Alpha" and "alpha" tie here and move
                // on to the order key, so results can differ between locales.
                val nameA = a.details().name().lowercase(Locale.getDefault())
                val nameB = b.details().name().lowercase(Locale.getDefault())
                when {
                    nameA != nameB -> {
                        nameA.compareTo(nameB)
                    }
                    else -> {
                        if (!a.isMarked() || !b.isMarked()) {
                            a.orderKey().compareTo(b.orderKey())
                        } else {
                            a.orderKey().compareTo(b.orderKey())
                        }
                    }
                }
            }
        }
    }
}
