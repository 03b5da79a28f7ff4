package esri.workflow.enterprise.da.featureLayer

import com.esri.arcgis.discovery.admin.store.ConfigStore
import esri.workflow.WorkflowConstants.Security
import esri.workflow.da.featureLayer.CredentialProvider
import javax.inject.{Inject, Singleton}
import play.api.{Configuration, Logger}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

@Singleton
class EnterpriseCredentialProvider @Inject() (maybeConfigStore: Option[ConfigStore], config: Configuration) (implicit val ec: ExecutionContext)
  extends CredentialProvider {

  private val logger: Logger = Logger(this.getClass)

  /**
   * Get authorization headers
   *
   * @param maybeToken Portal token
   * @param serverTokenGenerator Function to generate a token for the hosting server from the Portal token
   * @return Sequence of authorization headers
   */
  override def getAuthHeaders(maybeToken: Option[String], serverTokenGenerator: (String) => Future[String]): Future[Seq[(String, String)]] =
    // With no Portal token only the trust key header is returned. A failed serverTokenGenerator
    // fails the whole Future, and no trust key header is produced.
    for {
      tokenHeader <- maybeToken match {
        case Some(token) => serverTokenGenerator(token).map { hostingServerToken =>
          Seq(Security.xEsriAuthHeader -> s"Bearer $hostingServerToken")
        }

        case None => Future.successful(Seq.empty)
      }
    } yield tokenHeader ++ Seq(
      "webgisServerTrustKey" -> getWebServerTrustKey
    )

  /**
   * Get headers for token exchange.
   *
   * @param maybeToken Portal token
   * @return Sequence of headers
   */
  override def getTokenExchangeHeaders(maybeToken: Option[String]): Seq[(String, String)] = Seq(
    "serverKey" -> getPortalSecretKey,
    "webgisServerTrustKey" -> getWebServerTrustKey
  )

  /**
   * Evaluated once per singleton on first use. The config store value wins; otherwise
   * wmx.webgisServerTrustKey is read, and config.get throws if that key is absent.
   */
  private lazy val getWebServerTrustKey: String = {
    maybeConfigStore.flatMap { configStore =>
      // Try turns a store error or a missing property (toString on null) into None, which selects
      // the configuration fallback.
      Try(configStore.getSecurityConfig.getPortalProperties.get("webgisServerTrustKey").toString).toOption

    } getOrElse {
      logger.warn("Unable to retrieve trust key. This is not supported in a production environment")

      val c = config.get[String]("wmx.webgisServerTrustKey")
      logger.debug("Got fallback trust key from configuration")
      c
    }
  }

  /**
   * Same lookup order as the trust key: config store first, then wmx.portalSecretKey, evaluated
   * once.
   */
  override lazy val getPortalSecretKey: String = {
    maybeConfigStore.flatMap { configStore =>
      Try(configStore.getSecurityConfig.getPortalProperties.get("portalSecretKey").toString).toOption
    } getOrElse {
      logger.warn("Unable to retrieve portal secret key. This is not supported in a production environment")

      val c = config.get[String]("wmx.portalSecretKey")
      logger.debug("Got fallback portal secret key from configuration")
      c
    }
  }

}
