/*
 * Offers a static JVM entry point that blocks the calling thread while the stdio-to-SSE bridge
 * runs. Any thrown error is printed, and the method always returns true.
 */
package com.jetbrains.toolbox.feature.mcp.proxy

import kotlinx.coroutines.runBlocking

class ToolboxMcpEntry {
    companion object {
        @JvmStatic
        fun startToolboxMain(args: Array<String>, pluginApiClassLoader: ClassLoader?): Boolean? {
            try {
                runBlocking {
                    serverMain()
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            return true
        }
    }
}
