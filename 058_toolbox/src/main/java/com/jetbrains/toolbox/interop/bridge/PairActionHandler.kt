/*
 * Turns a Pair of ConfigStore values into one call to Preferences.applyPair, keeping the pair's
 * order: first becomes the first argument and second the second.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.ConfigStore
import com.jetbrains.toolbox.Preferences
import kotlin.jvm.internal.Lambda

internal class PairActionHandler(private val pairTarget: Preferences) : Lambda<Unit>(1), (Pair<ConfigStore, ConfigStore>) -> Unit {

    override fun invoke(p1: Pair<ConfigStore, ConfigStore>) {
        onPairChanged(p1)
    }


    fun onPairChanged(pair: Pair<ConfigStore, ConfigStore>) {
        val left = pair.first
        val right = pair.second
        pairTarget.applyPair(left, right)
    }

}
