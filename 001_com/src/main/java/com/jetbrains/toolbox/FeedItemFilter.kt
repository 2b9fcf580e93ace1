/*
 * Declares a filter over AppDescriptor items: a Boolean check and a suspending counterpart
 * returning nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor

/**
 * A filter on feed items.
 */
public interface FeedItemFilter {

  public fun accepts(feedItem: AppDescriptor): Boolean

  public suspend fun acceptsSuspend(feedItem: AppDescriptor)
}
