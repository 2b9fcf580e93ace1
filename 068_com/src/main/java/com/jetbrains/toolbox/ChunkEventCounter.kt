package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Chunk

// Renders a chunk as the number of events it holds.
internal object ChunkEventCounter : (Chunk) -> CharSequence {
    override fun invoke(chunk: Chunk) = chunk.events.size.toString()
}
