package esri.workflow.da.featureLayer

import scala.concurrent.Future

/** Credentials that outgoing requests to the portal and the hosting server carry */
trait CredentialProvider {
  def getAuthHeaders(maybeToken: Option[String], serverTokenGenerator: (String) => Future[String]): Future[Seq[(String, String)]]

  def getTokenExchangeHeaders(maybeToken: Option[String]): Seq[(String, String)]

  def getPortalSecretKey: String
}
