/*
 * Declares how the hosting server's base URL and admin base URL are found, asynchronously, from an
 * optional organization id and an optional token.
 */
package esri.workflow.da.featureLayer

import scala.concurrent.Future

/** Where the hosting server is found */
trait HostingServerUrlProvider {
  val serviceRoot: String

  def getHostingServerBaseUrl(orgId: Option[String], token: Option[String]): Future[String]

  def getHostingServerAdminBaseUrl(orgId: Option[String], token: Option[String]): Future[String]
}
