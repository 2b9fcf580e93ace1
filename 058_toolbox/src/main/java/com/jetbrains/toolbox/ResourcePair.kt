package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Pair of two [fR] values.
 */
data class ResourcePair(val first: fR, val second: fR)
