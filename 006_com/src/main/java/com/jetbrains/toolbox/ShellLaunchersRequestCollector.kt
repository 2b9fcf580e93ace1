/*
 * Suspend collector that runs ItemScanner2.runScan on its scanner for each event, ignoring the
 * event type.
 */
package com.jetbrains.toolbox

internal class ShellLaunchersRequestCollector(private val scanner: ItemScanner2): suspend (EventType) -> Unit {

    override suspend fun invoke(eventType: EventType) {
        ItemScanner2.runScan(scanner)
    }
}
