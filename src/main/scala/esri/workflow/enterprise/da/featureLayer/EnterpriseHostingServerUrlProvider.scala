package esri.workflow.enterprise.da.featureLayer

import com.esri.arcgis.discovery.admin.store.ConfigStore
import esri.workflow.da.featureLayer.HostingServerUrlProvider
import esri.workflow.exceptions.{ErrorName, WorkflowDataStoreException}
import javax.inject.{Inject, Singleton}
import play.api.{Configuration, Logger}

import scala.concurrent.Future
import scala.util.Try

@Singleton
class EnterpriseHostingServerUrlProvider @Inject() (maybeConfigStore: Option[ConfigStore], config: Configuration)
  extends HostingServerUrlProvider {
  private implicit val logger: Logger = Logger(this.getClass)
  /**
   * Only a found URL is cached. A None result is stored but not treated as resolved, so the lookup
   * runs again on the next call.
   */
  private var hostingServerUrl: Option[String] = None
  private val hostingServerKey = "privateHostingServerUrl"
  override val serviceRoot = "services/Hosted"

  private def getHostingServerUrl: Option[String] = {
    val hs = maybeConfigStore flatMap { configStore =>
      logger.trace("Config store is set. Getting hosting server")
      // The result nests as Option[Option[String]]. A missing key gives Some(None), which skips
      // the configuration fallback and ends as None. Only a thrown error or no config store
      // reaches wmx.hostingServer.
      Try {
        val portalProperties = configStore.getSecurityConfig.getPortalProperties
        if (portalProperties.has(hostingServerKey)) {
          logger.trace("Got hosting server info from portal properties")
          Some(portalProperties.get(hostingServerKey).toString)

        } else {
          logger.error("Unable to retrieve hosting server from portal properties. Please ensure this server has been designated as the Workflow Manager Server for the portal")
          None
        }
      }.toOption

    } getOrElse {
      logger.warn("Getting hosting server from configuration. This is not supported in a production environment")

      Some(config.getOptional[String]("wmx.hostingServer").getOrElse {
        // Thrown here, this escapes getHostingServerUrl directly instead of returning None.
        throw WorkflowDataStoreException.fromName(ErrorName.UnableToDetermineHostingServer)
      })
    }

    logger.trace(s"Hosting server is $hs")
    hs
  }

  private def getOrUpdateHostingServerUrl = hostingServerUrl getOrElse {
    hostingServerUrl = getHostingServerUrl
    hostingServerUrl.getOrElse {
      throw WorkflowDataStoreException("Unable to retrieve hosting server from portal properties. Please ensure this server has been designated as the Workflow Manager Server for the portal")
    }
  }

  /**
   * Get the hosting server's URL
   *
   * @param orgId Organization Id
   * @param token Authorization token
   * @return Base Url for server including scheme, host and port
   */
  def getHostingServerBaseUrl(orgId: Option[String], token: Option[String]): Future[String] = Future.successful(getOrUpdateHostingServerUrl)

  /**
   * Get the hosting server admin base Url
   *
   * @param orgId Organization Id
   * @param token Authorization token
   * @return Url for hosting server admin
   */
  def getHostingServerAdminBaseUrl(orgId: Option[String], token: Option[String]): Future[String] =
    // Future.successful evaluates its argument eagerly, so lookup exceptions are thrown to the
    // caller rather than returned as a failed Future.
    Future.successful(s"$getOrUpdateHostingServerUrl/admin")
}
