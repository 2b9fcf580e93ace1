package com.jetbrains.toolbox

/**
 * Why the applications model is refreshed. A user request may name where it came from; the plain
 * [USER_REQUEST] companion stands for a request with no source, and every user request compares
 * equal to it, so `reason == ModelUpdateReason.USER_REQUEST` and `reason is USER_REQUEST` agree.
 */
sealed class ModelUpdateReason {
  data object WINDOW_SHOWN : ModelUpdateReason()
  data object LOGGED_IN : ModelUpdateReason()
  data object SCHEDULED_UPDATE : ModelUpdateReason()
  data object CONFIG_CHANGED : ModelUpdateReason()
  data object SETTINGS_CHANGED : ModelUpdateReason()
  data object LOCAL_FEED_UPDATED : ModelUpdateReason()
  data object REMOTE_FEED_UPDATED : ModelUpdateReason()
  data object CHANNEL_SETTINGS_UPDATED : ModelUpdateReason()
  data object INSTALL_VIA_LINK : ModelUpdateReason()

  open class USER_REQUEST(val source: String?) : ModelUpdateReason() {
    override fun equals(other: Any?): Boolean = other is USER_REQUEST
    override fun hashCode(): Int = USER_REQUEST::class.hashCode()
    override fun toString(): String = "USER_REQUEST(source=$source)"

    companion object : USER_REQUEST(null)
  }
}
