/*
 * Maps a string-keyed ConfigNode map entry to a Pair that holds the same key and value.
 */
package com.jetbrains.toolbox

import com.lib.json.tree.ConfigNode

private object EntryToPairMapper2 : (Map.Entry<String, ConfigNode>) -> Pair<String, ConfigNode> {

    override fun invoke(entry: Map.Entry<String, ConfigNode>) = entry.stringPair

    private val Map.Entry<String, ConfigNode>.stringPair get() = Pair(key, value)
}
