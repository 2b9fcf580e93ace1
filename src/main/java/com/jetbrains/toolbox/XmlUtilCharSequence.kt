package com.jetbrains.toolbox

/** Views a string as a sequence of its characters. */
val toCharSequence: (String) -> Sequence<Char> = { it.asSequence() }
