package com.jetbrains.toolbox

import com.a.a.c.fN

/**
 * Maps a config entry to its key and string value.
 */
private object EntryToPairMapper : (Map.Entry<String, fN>) -> Pair<String, String> {
    override fun invoke(entry: Map.Entry<String, fN>): Pair<String, String> {
        return entry.key to entry.value.getString()
    }
}
