@file:JvmName("ToolboxApp")
@file:JvmMultifileClass

package com.jetbrains.toolbox.entry

/*
 * Process entry point: sets up native library paths for Skiko and JNA, then starts Toolbox.
 */
fun main(args: Array<String>) {
    System.setProperty("skiko.library.path", "../skiko")

    val osName = System.getProperty("os.name")
    val jnaOs = when {
        osName.contains("mac", true) -> "darwin"
        osName.contains("win", true) -> "win32"
        else -> "linux" // fallback to linux
    }
    // Any arch other than aarch64, such as amd64, maps to x86-64, giving e.g. darwin-x86-64.
    val jnaArch = System.getProperty("os.arch").takeIf { it == "aarch64" } ?: "x86-64"
    val jnaPath = "../jna/com/sun/jna/$jnaOs-$jnaArch"

    
    System.setProperty("jna.library.path", ".")
    System.setProperty("jna.boot.library.path", jnaPath)
    System.setProperty("jna.nounpack", "true")
    System.setProperty("jna.nosys", "true")
    System.setProperty("jna.noclasspath", "true")

    // Properties are set first so Skiko and JNA find them when they load.
    ToolboxEntry.startToolbox(args)
}
