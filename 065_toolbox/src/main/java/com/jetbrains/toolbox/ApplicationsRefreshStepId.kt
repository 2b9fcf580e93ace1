/*
 * Lists the refresh steps, each paired with a lowercase, hyphenated string id.
 */
package com.jetbrains.toolbox

enum class ApplicationsRefreshStepId(val id: String) {
    FEED("feed"),
    FEATURE_FLAGS("feature-flags"),
    ENTERPRISE("enterprise"),
    MARKETPLACE_PLUGINS("marketplace-plugins"),
    NON_ENTERPRISE_VS_CODE_REMOVER("non-enterprise-vs-code-remover"),
    PROMOTIONS("promotions")
}
