/*
 * Groups six independent event buses, each paired with an observe method returning its flow, so
 * producers invoke a bus and consumers subscribe to the matching source.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class EventHub {
    val stateChanges = EventBus<Version2>()
    fun observeStateChanges(): ObservableSource<Version2> = stateChanges.flow
    fun emitState() {
        // Emits Version2.default rather than a version supplied by the caller.
        stateChanges(Version2.default)
    }

    val refreshEvents = EventBus<Unit>()
    fun observeRefreshEvents(): ObservableSource<Unit> = refreshEvents.flow

    val clearEvents = EventBus<Unit>()
    fun observeClearEvents(): ObservableSource<Unit> = clearEvents.flow

    val resultEvents = EventBus<Pair<ProductInfo2, Zga>>()
    fun observeResultEvents(): ObservableSource<Pair<ProductInfo2, Zga>> = resultEvents.flow

    val messageEvents = EventBus<String>()
    fun observeMessageEvents(): ObservableSource<String> = messageEvents.flow

    val startEvents = EventBus<Unit>()
    fun observeStartEvents(): ObservableSource<Unit> = startEvents.flow
}
