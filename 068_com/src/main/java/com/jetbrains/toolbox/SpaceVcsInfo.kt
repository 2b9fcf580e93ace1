/*
 * Describes a Space repository whose remote URL is resolved on demand as an SSH clone URL.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.VcsInfo

class SpaceVcsInfo(private val account: SpaceAccount, private val repoUrl: String, provider: RepoProvider, private val source: SpaceProjectSource) : VcsInfo("", provider) {
    /**
     * Returns an empty string when getSshCloneUrl returns null.
     */
    override suspend fun getRemoteUrl(): String = source.getSshCloneUrl(account, repoUrl) ?: ""
}
