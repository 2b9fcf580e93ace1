/*
 * Suspend collector that runs ItemScanner2.runScan on its scanner for each received channel,
 * without reading the channel.
 */
package com.jetbrains.toolbox

internal class ShellLaunchersStateCollector(private val scanner: ItemScanner2): suspend (Channel) -> Unit {


    override suspend fun invoke(channel: Channel) {
        ItemScanner2.runScan(scanner)
    }
}
