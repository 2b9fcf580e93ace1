/*
 * Inserts the project's name and channel id, together with the stored flags, into the list of the
 * settings it receives.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class StatusReporter(private val project: ChannelInfo2, private val flags: Int) : Lambda<Unit>(1),
    Function1<Settings, Unit> {
  override fun invoke(settings: Settings) {
    settings.insertIntoList(project.name, project.channelId, flags)
  }
}
