/*
 * Opens a FeedTracker for a history file by parsing its JSON into a History. If reading or parsing
 * fails, a new History is written back so the next open can parse the file.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.History
import java.io.File

class HistoryStore private constructor() {

    fun open(file: File): FeedTracker = FeedTracker(file, loadHistory(file))
    private fun loadHistory(path: File): History {
        return runCatching {
            defaultJson().decodeFromString(History.serializer(), path.readText())
        }.getOrElse {
            // Unreadable history is replaced by an empty one, which is written back
            History().also { saveHistory(path, it) }
        }
    }
    private fun saveHistory(path: File, hist: History): Unit = path.writeText(defaultJson().encodeToString(History.serializer(), hist))
}
