/*
 * Indexes VM options by a key derived from their kind, so that lookups and replacements find the
 * right entry. The values are exposed in map order and rendered one option per line.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

open class IntellijVmOptionsProvider(options: List<VmOption>) : VmOptionsProvider {

    protected sealed interface Key {
        data object Xmx : Key
        data object GC : Key
        data class System(val name: String) : Key
        data class Unknown(val value: String) : Key
        data class Comment @OptIn(ExperimentalUuidApi::class) constructor(val id: String = Uuid.random().toString()) :
            Key
    }

    /**
     * associateBy keeps the last option for a repeated key, so duplicates in the input collapse.
     * Comments each get a unique key, so all of them survive.
     */
    protected val optionsMap: MutableMap<Key, VmOption> = options.associateBy { getKey(it) }.toMutableMap()

    override val options: List<VmOption> get() = optionsMap.values.toList()

    /**
     * Null when no heap size option is present.
     */
    override val xmx: VmOption.Xmx? get() = optionsMap[Key.Xmx] as? VmOption.Xmx

    override fun getSystemProperty(property: String): VmOption? =
        optionsMap[Key.System(getWithoutSystemPrefix(property))]

    protected fun getKey(option: VmOption): Key = when (option) {
        is VmOption.Xmx -> Key.Xmx
        is VmOption.GC -> Key.GC
        is VmOption.System -> Key.System(option.name)
        is VmOption.Unknown -> {
            // every comment line gets its own random key so that comments are never merged
            if (option.value.startsWith("#")) {
                Key.Comment()
            } else {
                Key.Unknown(option.value)
            }
        }
    }

    /**
     * Callers may pass either "-Dfoo" or "foo"; both resolve to the key System("foo").
     */
    protected fun getWithoutSystemPrefix(name: String): String = name.removePrefix("-D")

    override fun toString(): String = optionsMap.values.joinToString("\n")
}
