package com.jetbrains.toolbox

data class CertificateTrustRequest (
  val id: String,
  /**
   * The subject of the certificate, which represents the name of the principal to which the certificate is issued.
   *
   * The subject field in a certificate uniquely identifies the owner of the certificate and typically includes
   * information such as the common name (CN), organization (O), organizational unit (OU), locality (L), state
   * or province (ST), and country (C).
   */
  val subject: String,
  /**
   * It represents the distinguished name (DN) of the issuer of the certificate.
   *
   * The issuer field in a certificate contains the name of the entity that issued the certificate.
   * It typically includes information such as the common name (CN), organization (O), organizational unit (OU),
   * locality (L), state or province (ST), and country (C).
   */
  val issuer: String,
  val validFrom: String,
  val validTo: String,
  val sha256fingerprint: String
)
