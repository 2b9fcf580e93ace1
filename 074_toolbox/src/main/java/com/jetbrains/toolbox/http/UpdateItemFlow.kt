/*
 * Producer block that turns local entries into update tasks sent on a channel. If the provider
 * check returns true, nothing is sent. If it returns false or throws, filtered entries yield a
 * ServiceTask for each app when the store gives a segment, or a ServerConnectTask for each other
 * app when it does not. A non-null guards array limits the run to the first entry and to at most
 * one task.
 */
package com.jetbrains.toolbox.http

import com.jetbrains.toolbox.AppItem
import com.jetbrains.toolbox.BaseSetting
import com.jetbrains.toolbox.Segment
import com.jetbrains.toolbox.model.LocalEntry

import kotlinx.coroutines.channels.ProducerScope

internal class UpdateItemFlow(private val entryManager: EntryManager, private val items: List<LocalEntry>) :
    suspend (ProducerScope<UpdateNotification>) -> Unit {
    override suspend fun invoke(producer: ProducerScope<UpdateNotification>) {
        // Only whether this value is null matters: it decides the early stops and whether entries
        // that already have an update are still handled.
        val guards: Array<BaseSetting>? = EntryManager.getGuards()
        var ok: Boolean
        try {
            ok = EntryManager.getProvider(entryManager).b().d()
        } catch (e: Throwable) {
            ok = false
        }

        if (ok) {
            return
        } else {
            val entries: Iterator<LocalEntry> = items.iterator()

            while (entries.hasNext()) {
                val item: LocalEntry = entries.next()
                if (!item.f().f() && item.j().O() != null) {
                    val skipStatus: Boolean = EntryManager.getUpdates(entryManager).a(item.f()) != null
                    // With guards null, an entry whose update lookup returns a value is skipped.
                    if (!skipStatus || guards != null) {
                        val segment: Segment? = item.a(EntryManager.getStore(entryManager))
                        // With a segment, every app of the entry, item.f() included, gets a
                        // ServiceTask that shares that segment.
                        if (segment != null) {
                            val apps: Iterator<AppItem> = item.i().iterator()

                            while (apps.hasNext()) {
                                val appItem: AppItem = apps.next()
                                // send suspends while the channel cannot accept the element, so
                                // the consumer sets the pace.
                                producer.send(
                                    ServiceTask(
                                        EntryManager.getSettings(entryManager),
                                        appItem,
                                        segment
                                    )
                                )
                                if (guards != null) {
                                    break
                                }
                            }
                        } else {
                            val apps: Iterator<AppItem> = item.i().iterator()

                            while (apps.hasNext()) {
                                val appItem: AppItem = apps.next()
                                val info: AppItem = item.f()
                                // the entry's own item is not reported to itself
                                if (appItem !== info) {
                                    val task: ServerConnectTask =
                                        ServerConnectTask(
                                            EntryManager.getSettings(entryManager),
                                            appItem,
                                            info.a()
                                        )
                                    producer.send(task)
                                    if (guards != null) {
                                        break
                                    }
                                }
                            }
                        }
                    }
                }

                // This check sits outside the filters, so in guarded mode the loop ends after the
                // first entry even when that entry sent nothing.
                if (guards != null) {
                    return
                }
            }
        }
    }
}
