/*
 * Defines editing operations on VM options and system properties, plus helpers that apply a list
 * of options one by one in list order, parsing trimmed strings first.
 */
package com.jetbrains.toolbox.intellij.vmoptions

/**
 * The manager writes toString verbatim as the saved file content.
 */
interface VmOptionsEditor : VmOptionsProvider {
    fun applyVmOption(option: VmOption)
    fun removeVmOption(option: VmOption)
    fun setSystemProperty(name: String, value: String)
    fun removeSystemProperty(name: String)
    fun removeOptionsByPrefix(prefix: String)
    fun clear()
}

fun VmOptionsEditor.applyVmOptions(options: List<VmOption>) {
    options.forEach { applyVmOption(it) }
}

fun VmOptionsEditor.applyVmOptionsStrings(options: List<String>) {
    // Each string is trimmed before createVmOption parses it, so surrounding whitespace never
    // reaches the parser.
    applyVmOptions(options.map { VmOption.createVmOption(it.trim()) })
}
