/*
 * Declares RemoteFeedItemInstallHandler, an interface with no members.
 */
package com.jetbrains.toolbox

interface RemoteFeedItemInstallHandler
