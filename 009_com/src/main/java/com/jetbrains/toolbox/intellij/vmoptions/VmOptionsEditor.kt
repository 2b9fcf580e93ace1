package com.jetbrains.toolbox.intellij.vmoptions

/**
 * The manager writes toString verbatim as the saved file content.
 */
interface VmOptionsEditor {
    fun getOptions(): List<VmOption>
    fun applyVmOption(option: VmOption)
    fun getXmx(): VmOption.Xmx?
    fun getSystemProperty(property: String): VmOption?
    fun setSystemProperty(name: String, value: String)
    fun removeSystemProperty(name: String)
    fun removeOptionsByPrefix(prefix: String)
    fun clear()
}
