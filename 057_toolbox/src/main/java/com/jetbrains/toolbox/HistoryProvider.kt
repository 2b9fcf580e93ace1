package com.jetbrains.toolbox

interface HistoryProvider {
    /**
     * Returns the build history of [channel].
     *
     * @param channel The channel to read the history from
     */
    fun getHistory(channel: Channel): BuildHistory

    /**
     * Clears the history associated with [channel]
     */
    fun clearHistory(channel: Channel)
}
