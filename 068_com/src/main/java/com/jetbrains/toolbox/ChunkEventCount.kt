package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Chunk

/** Renders a chunk as the number of events it holds. */
internal val chunkEventCount: (Chunk) -> CharSequence = { chunk ->
    chunk.events.size.toString()
}
