/*
 * Offers an available update to an IDE by posting the remote build and version through
 * postNotificationToIntelliJServer. Only when the reply status matches an expected value does it
 * record a usage statistic and ask the application manager to update that application on its
 * channel. Equality extends the base comparison with the remote item, while the hash stays the
 * base one. Log text, the status check and the notification kind all come from a private string
 * table read by position.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class IdeUpdateAvailableNotification(
  val applicationManager: ApplicationManager,
  local: LocalFeedItem,
  val update: InstallItem,
  val statisticsManager: StatisticsManager,
) : IdeNotification(local) {
  override fun equals(other: Any?): Boolean {
   // Two notifications are equal only when the base comparison holds and the other is also this
   // type with an equal remote item, so a different subclass or remote build makes them unequal.
   return super.equals(other) && (other as? IdeUpdateAvailableNotification)?.update?.remoteItem == update.remoteItem

  }

  override fun hashCode(): Int {
    // Leaves the remote item out of the hash, which still agrees with equals because equal objects
    // must already be equal in the base.
    return super.hashCode()
  }

  override suspend fun doSendNotificationAndWait() {
    val remote = update.remoteItem
    val response = postNotificationToIntelliJServer(local, stringTable[4], IntelliJApiUpdateNotification(remote.build, remote.version))
    // A null response ends the send quietly, with no log line and no update.
    if (response == null) {
      return
    }
    // Any status other than stringTable[0] is logged with type and channel, and no update starts.
    if (response.status != stringTable[0]) {
      Logger.info("${stringTable[8]}${local.applicationType} ${local.channelId}${stringTable[10]}")
      return
    }

    // if we get to this island of sanity, we know that the notification was sent and handled
    applicationManager.launch {
      // This block runs in a coroutine launched on applicationManager, so this method can return
      // before the statistic or the update finishes.
      val channelId = local.channelId
      val applicationType = local.applicationType
      statisticsManager.logger.logVararg(
        Fus.Counters.IdeIntegration.notification
      ) {
        // The event records the move from local.build to remote.build for this application type.
        action = stringTable[14]
        tool = applicationType
        from = local.build
        to = remote.build
      }
      Logger.info("${stringTable[16]}$applicationType $channelId${stringTable[15]}")
      // The update is requested only after the statistic and log line, using the type and channel
      // captured above.
      applicationManager.updateApplication(applicationType, channelId)
    }

  }

  override fun toString(): String {
    // Debug text joins channel, feed item name, build, full name and remote build, with table
    // entries between them.
    return "${stringTable[3]}${local.channelId}${stringTable[13]}${local.feedItem.name}${stringTable[2]}${local.feedItem.build}${stringTable[6]}${local.feedItem.presentableFullNameAndVersionAndBuild}${stringTable[12]}${update.remoteItem.build}"
  }

  companion object {
   /**
    * The index comments match the positions the methods read, so reordering entries changes every
    * message and the expected status.
    */
   private val stringTable = arrayOf(
    "’"																																																							/*0*/,
    "Ừ"																																																							/*1*/,
    "Ô"																																																							/*2*/,
    "Ï"																																																							/*3*/,
    "$"																																																							/*4*/,
    "Þ"																																																							/*5*/,
    "‘"																																																							/*6*/,
    "à"																																																							/*7*/,
    "¦"																																																							/*8*/,
    "¿"																																																							/*9*/,
    "°"																																																							/*10*/,
    "Ç"																																																							/*11*/,
    "§"																																																							/*12*/,
    "¤"																																																							/*13*/,
    "ª"																																																							/*14*/,
    "µ"																																																							/*15*/,
    "»"																																																							/*16*/
   )

  }
}
