package com.jetbrains.toolbox

/** Views a string as a sequence of its UTF-8 bytes. */
val toUtf8ByteSequence: (String) -> Sequence<Byte> = { it.toByteArray(Charsets.UTF_8).asSequence() }
