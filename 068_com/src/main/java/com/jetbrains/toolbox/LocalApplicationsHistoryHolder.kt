/*
 * Gives each channel access to its application history and can delete that history.
 */
package com.jetbrains.toolbox

interface LocalApplicationsHistoryHolder {
    fun getHistory(channel: LocalChannel): ApplicationHistory
    fun deleteEntry(channel: LocalChannel)
}
