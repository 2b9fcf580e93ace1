/*
 * Abstracts how an InstallHistory is obtained and removed per channel.
 */
package com.jetbrains.toolbox

interface HistoryProvider {
    fun getHistory(channel: Channel): InstallHistory
    fun deleteHistory(channel: Channel)
}
