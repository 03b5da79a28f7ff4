package esri.workflow

object WorkflowConstants {
  object Security {
    /** Header carrying the hosting server token */
    val xEsriAuthHeader = "X-Esri-Authorization"
    /** Keystore alias of the secret key for encrypted data */
    val encryptedDataEntry = "encrypteddataentry"
  }
}
