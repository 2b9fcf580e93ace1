/*
 * Suspend collector that runs ItemScanner2.runScan on its scanner for every settings pair it
 * receives.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings

internal class ShellLaunchersPairCollector(private val scanner: ItemScanner2) : suspend (Pair<ToolboxSettings, ToolboxSettings?>) -> Unit {
    override suspend fun invoke(pair: Pair<ToolboxSettings, ToolboxSettings?>) {
        // Neither element of the pair is read; each pair only triggers the scan.
        ItemScanner2.runScan(scanner)

    }
}
