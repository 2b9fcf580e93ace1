/*
 * Builds a SpaceportAccount for one server by calling SpaceportDetailsProvider twice with the same
 * authorization header, first for the profile and then for the organization, and merging both
 * replies into one record.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import com.jetbrains.toolbox.api.core.auth.OAuthToken

internal class QueryAccountLambda(
    private val token: OAuthToken,
    private val instanceUrl: String
) {
    suspend operator fun invoke(): SpaceportAccount {
        val authorization = token.getAuthorizationHeader()
        val profileDetails = SpaceportDetailsProvider.provideProfileDetails(instanceUrl, authorization)

        val organizationDetails = SpaceportDetailsProvider.provideOrganizationDetails(instanceUrl, authorization)

        // The id lowercases username and URL together, so user "Ann" on "Host" gives "ann-host".
        return SpaceportAccount(
            id = "${profileDetails.username}-${instanceUrl}".lowercase(),
            firstName = profileDetails.name.firstName,
            lastName = profileDetails.name.lastName,
            username = profileDetails.username,
            organizationName = organizationDetails.name,
            logo = organizationDetails.logoIconContent,
            rawServerUrl = instanceUrl
        )
    }
}
