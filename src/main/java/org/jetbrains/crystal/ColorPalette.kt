/*
 * Maps an optional string seed to one fixed gradient pair from a palette, so the same seed always
 * gets the same colors.
 */
package org.jetbrains.crystal

import kotlin.Pair
import kotlin.math.abs

public interface ColorPalette {

    public val gradients: Array<Pair<ThemeColor, ThemeColor>>

    public fun gradient(seed: String?): Pair<ThemeColor, ThemeColor> = select(gradients, seed)

    public companion object {
        public fun <T> select(storage: Array<T>, seed: String?): T {
            val index = if (seed != null) {
                // Remainder can be negative: hashCode -7 with size 3 gives -1, and abs turns that
                // into index 1.
                abs(seed.hashCode() % storage.size)
            } else 0
            return storage[index]
        }
    }
}
