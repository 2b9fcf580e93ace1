/*
 * Turns each optional account it receives into a list and passes it on to the wrapped list
 * collector.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.accounts.SpaceAccount

import kotlinx.coroutines.flow.FlowCollector

class AccountListCollector(
  private val collector: FlowCollector<List<SpaceAccount>>
) : FlowCollector<SpaceAccount?> {
  override suspend fun emit(value: SpaceAccount?) {
    // A null value is emitted as an empty list, and any account as a one-element list.
    collector.emit(listOfNotNull(value))
  }
}
