/*
 * Holds parsed VM options in insertion order, one entry per derived key, so applying an option
 * whose key already exists replaces the old one in place. Xmx and GC each get one slot, system
 * properties one per name, and other lines one per text. Comment lines get a fresh random key, so
 * every comment is kept. toString writes the options back one per line in that order.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import java.util.UUID

class IntellijVmOptionsEditor(options: List<VmOption>) : VmOptionsEditor {
    /**
     * If the input has two options with the same key, the later one wins but stays at the first
     * one's position.
     */
    private val options: MutableMap<Key, VmOption> = options.associateBy { it.key }.toMutableMap()
    override fun getOptions(): List<VmOption> = options.values.toList()

    override fun applyVmOption(other: VmOption) {
        options[other.key] = other
    }

    override fun getXmx(): VmOption.Xmx? = options[Key.Xmx] as? VmOption.Xmx

    override fun getSystemProperty(property: String): VmOption? =
        options[Key.System(property.withoutSystemPrefix)]

    override fun setSystemProperty(name: String, value: String) {
        applyVmOption(VmOption.createSystemOption(name.withoutSystemPrefix, value))
    }

    override fun removeSystemProperty(name: String) {
        options.remove(Key.System(name.withoutSystemPrefix))
    }

    override fun removeOptionsByPrefix(prefix: String) {
        // filterValues builds a separate map, so removing from options here does not change the
        // map being iterated; the match runs on each option's string form.
        options.filterValues { it.toString().startsWith(prefix) }.keys.forEach {
            options.remove(it)
        }
    }

    override fun clear() {
        options.clear()
    }

    private val String.withoutSystemPrefix: String
        get() = removePrefix("-D")

    override fun toString(): String = options.values.joinToString("\n")

    private sealed interface Key {
        object Xmx : Key

        object GC : Key

        data class System(val name: String) : Key

        data class Unknown(val value: String) : Key

        // Each comment should be unique
        data class Comment(val id: String = UUID.randomUUID().toString()) : Key
    }

    private val VmOption.key
        get() = when (this) {
            is VmOption.Xmx -> Key.Xmx
            is VmOption.GC -> Key.GC
            is VmOption.System -> Key.System(name)
            is VmOption.Unknown -> {
                // Two identical "#" lines get different keys and both stay, while repeated
                // non-comment unknown lines collapse into one.
                if (value.startsWith("#")) {
                    Key.Comment()
                } else {
                    Key.Unknown(value)
                }
            }
        }
}
