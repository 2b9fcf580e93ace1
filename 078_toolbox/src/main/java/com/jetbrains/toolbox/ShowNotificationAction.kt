/*
 * Inserts an entry into the given settings, built from the app's name, its channel id and the
 * stored flags.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1

internal class ShowNotificationAction(private val app: Checks, private val flags: Int) :
    Function1<Settings, Unit> {

    override fun invoke(settings: Settings) {
        settings.insertEntry(app.name, app.channelId, flags)
    }

}
