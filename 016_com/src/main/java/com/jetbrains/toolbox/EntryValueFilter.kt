/*
 * Keeps a map entry only when isValidNode accepts its ConfigNode value.
 */
package com.jetbrains.toolbox

import com.lib.json.tree.ConfigNode

private object EntryValueFilter : (Map.Entry<String, ConfigNode>) -> Boolean {

    override fun invoke(entry: Map.Entry<String, ConfigNode>) = entry.hasValidValue

    private val Map.Entry<String, ConfigNode>.hasValidValue get() = isValidNode(value)
}
