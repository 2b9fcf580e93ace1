/*
 * Mutates the keyed option map it inherits, so each write replaces any option with the same key:
 * at most one heap size, one GC setting and one value per system property name remain, while
 * comment lines get fresh keys and are added.
 */
package com.jetbrains.toolbox.intellij.vmoptions

class IntellijVmOptionsEditor(options: List<VmOption>) : IntellijVmOptionsProvider(options), VmOptionsEditor {

    override fun applyVmOption(other: VmOption) {
        optionsMap[getKey(other)] = other
    }

    override fun removeVmOption(other: VmOption) {
        optionsMap.remove(getKey(other))
    }

    override fun setSystemProperty(name: String, value: String) {
        applyVmOption(
            VmOption.createSystemOption(
                getWithoutSystemPrefix(name),
                value
            )
        )
    }

    override fun removeSystemProperty(name: String) {
        optionsMap.remove(Key.System(getWithoutSystemPrefix(name)))
    }

    override fun removeOptionsByPrefix(prefix: String) {
        // Keys are first collected into a list so that the map is not modified while its entries
        // are being iterated.
        optionsMap.entries.filter { it.value.toString().startsWith(prefix) }.map { it.key }
            .forEach { optionsMap.remove(it) }
    }

    override fun clear() {
        optionsMap.clear()
    }

    /**
     * Builds a separate provider from a snapshot of the current options.
     */
    fun asVmOptionsProvider(): IntellijVmOptionsProvider =
        IntellijVmOptionsProvider(options)
}
