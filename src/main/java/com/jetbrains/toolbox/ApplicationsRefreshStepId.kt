package com.jetbrains.toolbox

/**
 * Entry order is the step ordering, compared by ordinal; moving entries changes it.
 */
enum class ApplicationsRefreshStepId(val id: String) {
    FEED("feed"),
    FEATURE_FLAGS("feature-flags"),
    ENTERPRISE("enterprise"), //We need to refresh enterprise *before* marketplace
    MARKETPLACE_PLUGINS("marketplace-plugins"),
    NON_ENTERPRISE_VS_CODE_REMOVER("non-enterprise-vs-code-remover"),
    PROMOTIONS("promotions")
}
