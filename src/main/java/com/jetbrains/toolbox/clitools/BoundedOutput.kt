package com.jetbrains.toolbox.clitools

import kotlin.collections.ArrayDeque

internal class BoundedOutput(private val capacity: Int) {

    private val lines = ArrayDeque<String>()

    // Keeps only the most recent `capacity` lines, dropping the oldest one when full.
    fun add(line: String) {
        synchronized(lines) {
            // Capacity must be at least 1: with 0, removeFirst would run on an empty deque and
            // throw.
            if (lines.size == capacity) lines.removeFirst()
            lines.addLast(line)
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads keep
     * adding lines.
     */
    fun lines(): List<String> =
        synchronized(lines) {
            lines.toList()
        }
}
