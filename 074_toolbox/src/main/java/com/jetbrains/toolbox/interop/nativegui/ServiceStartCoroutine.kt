package com.jetbrains.toolbox.interop.nativegui

/**
 * Asks the listener's owner to emit its default state.
 */
internal suspend fun MenuItemActivateListener.`serviceStartCoroutine`(): Unit {

    owner.emitDefaultState()
    return Unit
}
