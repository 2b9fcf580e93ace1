/*
 * Removes the builds of those selected local feed items that UpdateManagerImpl.isSelf accepts,
 * under one visible progress. Each build gets its own hidden progress labelled with its build
 * string, which is passed to impl.locals.removeBuild and closed afterwards. A failed removal is
 * logged and the loop moves on.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import org.tinylog.kotlin.Logger

@Suppress("SpellCheckingInspection")
class BuildRemover(private val impl: UpdateManagerImpl) : suspend (List<LocalFeedItem>) -> Unit {
    override suspend fun invoke(selected: List<LocalFeedItem>) {
        selected.filter { UpdateManagerImpl.isSelf(it.feedItem.applicationType) }.also {
            Logger.info(messages[1] + it.size)
            // With no matching item, only the count is logged and no progress is created.
            if (it.isNotEmpty()) {
                val delete = i18n.tr(messages[3])
                impl.progressManager.createProgress(delete, ActionProgress.ProgressType.NORMAL).apply {
                    // One step per matching item, so 3 items give 3 steps. Because failures are
                    // caught, advance(1) runs for every item and the bar reaches its total.
                    totalSteps(it.size)
                    it.forEach { current ->
                        val buildLabel = current.feedItem.build
                        val label = impl.progressManager.createProgress(buildLabel, ActionProgress.ProgressType.HIDDEN)
                        try {
                            impl.locals.removeBuild(current, label)
                        } catch (t: Throwable) {
                            // Catching Throwable keeps one failing build from stopping the removal
                            // of the rest.
                            Logger.info(t, messages[2] + current)
                        }
                        label.close()
                        advance(1)
                    }
                    close()
                }
            }
        }
    }

    companion object {
        private val messages = decodeStrings {
            listOf(
                "\uD85E\uD96E\uDD05",
                "&0oKN⠒枓䕔⸆聈廉㜛顡news=",
                "<oK\\⠁枉䕁渼㳄ѬØ裟侶䲒𝉈𡵍구u0005",
                "'0aKTӭӬ姫渼慃"
            )
        }
    }

}
