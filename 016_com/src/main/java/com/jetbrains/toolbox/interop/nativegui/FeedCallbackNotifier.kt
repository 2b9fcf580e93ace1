/*
 * When run, reads the sizes from the owning FeedUpdateHandler's current feed state and passes them
 * to that handler's callback.updateSizes.
 */
package com.jetbrains.toolbox.interop.nativegui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class FeedCallbackNotifier(private val owner: FeedUpdateHandler) : Lambda<Unit>(0),
    Function0<Unit> {

    override fun invoke() {
        this.owner.callback.updateSizes(this.owner.feedState.getState().getSizes())
    }
}
