/*
 * Holds a name and a status descriptor paired with an Instant timestamp, and as a data class it
 * compares by all three fields.
 */
package com.jetbrains.toolbox

import java.time.Instant

data class Snapshot(val name: String, val status: Descriptor, val timestamp: Instant)
