package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.CoroutineLauncher

/**
 * Reference to [CoroutineLauncher.launch] bound to a given launcher.
 */
private class FeedSubscriptionReference(private val receiver: CoroutineLauncher) : (() -> Unit) -> Unit {
    override fun invoke(block: () -> Unit) {
        receiver.launch(block)
    }
}
