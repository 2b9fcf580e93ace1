/*
 * Holds eight independent event streams, each a private MutableFlow with its own element type: one
 * carries SelfInfo, one ConnectionConfig, one String, and five are Unit signals. Producers reach a
 * stream through its get…Channel accessor, or through sendG2 and sendUnitFive. Consumers take the
 * read-only asFlow view from the matching …Flow method. Each …Flow and getter touches only its own
 * field, so events sent on one stream do not appear on another.
 */
package com.jetbrains.toolbox

class EventChannels {
    private val g2Channel: MutableFlow<SelfInfo> = MutableFlow()

    /**
     * Builds a new SelfInfo on each call, so every event carries the value current when it is sent
     * rather than one stored in this class.
     */
    public suspend fun sendG2() {
        this.g2Channel.send(SelfInfo.create())
    }

    fun g2Flow(): ReadOnlyFlow<SelfInfo> {
        return this.g2Channel.asFlow()
    }

    /**
     * Unlike g2Flow, this hands out the mutable channel itself, so whoever holds it can send
     * events that g2Flow collectors receive.
     */
    fun getG2Channel(): MutableFlow<SelfInfo> {
        return this.g2Channel
    }

    private val unitChannel: MutableFlow<Unit> = MutableFlow()

    fun unitFlow(): ReadOnlyFlow<Unit> {
        return this.unitChannel.asFlow()
    }

    private val unitChannelTwo: MutableFlow<Unit> = MutableFlow()

    fun unitFlowTwo(): ReadOnlyFlow<Unit> {
        return this.unitChannelTwo.asFlow()
    }

    fun getUnitChannelTwo(): MutableFlow<Unit> {
        return this.unitChannelTwo
    }

    fun getUnitChannel(): MutableFlow<Unit> {
        return this.unitChannel
    }

    private val unitChannelThree: MutableFlow<Unit> = MutableFlow()

    fun unitFlowThree(): ReadOnlyFlow<Unit> {
        return this.unitChannelThree.asFlow()
    }

    fun getUnitChannelThree(): MutableFlow<Unit> {
        return this.unitChannelThree
    }

    private val dUChannel: MutableFlow<ConnectionConfig> = MutableFlow()

    fun dUFlow(): ReadOnlyFlow<ConnectionConfig> {
        return this.dUChannel.asFlow()
    }

    fun getDUChannel(): MutableFlow<ConnectionConfig> {
        return this.dUChannel
    }

    private val stringChannel: MutableFlow<String> = MutableFlow()

    fun stringFlow(): ReadOnlyFlow<String> {
        return this.stringChannel.asFlow()
    }

    fun getStringChannel(): MutableFlow<String> {
        return this.stringChannel
    }

    private val unitChannelFour: MutableFlow<Unit> = MutableFlow()

    fun unitFlowFour(): ReadOnlyFlow<Unit> {
        return this.unitChannelFour.asFlow()
    }

    fun getUnitChannelFour(): MutableFlow<Unit> {
        return this.unitChannelFour
    }

    private val unitChannelFive: MutableFlow<Unit> = MutableFlow()

    /**
     * This is the only way to publish on unitChannelFive, because no getter exposes that channel.
     */
    suspend fun sendUnitFive() {
        this.unitChannelFive.send(Unit)
    }

    fun unitFlowFive(): ReadOnlyFlow<Unit> {
        return this.unitChannelFive.asFlow()
    }
}
