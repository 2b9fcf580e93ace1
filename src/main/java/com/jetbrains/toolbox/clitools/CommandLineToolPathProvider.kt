package com.jetbrains.toolbox.clitools

import com.jetbrains.toolbox.tools.cli.CommandLineToolDescriptor
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.PathToScan

/**
 * This class is transmitting the paths the CLI tools are installed into to Toolbox App.
 *
 * For each descriptor, the [CommandLineToolDescriptor.dataRoot] is handed over as a path to scan
 * for tool descriptors.
 */
class CommandLineToolPathProvider(descriptors: List<CommandLineToolDescriptor>) :
    LocalToolPathProvider {
    /**
     * One scan path per descriptor, built once at construction. No descriptors means no paths, and
     * duplicate roots stay duplicated.
     */
    override val pathsToScan: List<PathToScan> = descriptors.map {
        PathToScan(it.dataRoot, 0)
    }
}
