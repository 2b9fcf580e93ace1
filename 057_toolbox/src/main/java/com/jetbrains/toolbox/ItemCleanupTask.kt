/*
 * Reruns a cleanup pass over every item in the app state whenever the channel settings, self
 * settings or update reason flows emit, handing each eligible item's current item to the file
 * store's writeFile.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.UpdateItemState
import org.tinylog.kotlin.Logger

internal class ItemCleanupTask(private val context: AppContext, private val remover: ItemFileStore, channelSettings: FileSettingsStorage, selfSettings: SettingsManager, applicationManager: UpdateManager)
{
  init
  {
    channelSettings.store.subscribe { cleanUpAll()
    }

    selfSettings.settingsFlow.subscribe { cleanUpAll()
    }

    applicationManager.reasonFlow.subscribe { cleanUpAll()
    }
  }

  private fun cleanUpAll() = Logger.info("")
    .let {
      context.state()
      .items()
      .forEach(this::cleanUpItem)
    }

  private fun cleanUpItem(item: UpdateItemState)
  {
    // Read-only, fallback and skipped items are left untouched.
    if (item.isReadOnly
      || item.isFallback
      || item.skipped) return

    remover.writeFile(item.currentItem)
  }
}
