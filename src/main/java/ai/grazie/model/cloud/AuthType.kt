package ai.grazie.model.cloud

/** On whose behalf a request to the AI service is made. */
enum class AuthType {
  User,
  Service,
  Application,
}

/** The version of the AI service's authorization scheme. */
enum class AuthVersion {
  V5,
}
