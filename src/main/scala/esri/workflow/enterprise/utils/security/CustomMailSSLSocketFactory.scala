package esri.workflow.enterprise.utils.security

import com.sun.mail.util.MailSSLSocketFactory
import com.typesafe.sslconfig.ssl._
import esri.workflow.utils.inject.GlobalContext
import esri.workflow.utils.arcgisClient.{ArcGISCertificateReader, ConfigSSLContextBuilderWithExtraTMs}
import javax.inject.{Inject, Singleton}
import javax.net.ssl.{SSLSocketFactory, TrustManager, X509TrustManager}
import org.slf4j.LoggerFactory
import play.api.Configuration
import play.api.libs.ws.ahc.AhcLoggerFactory

import scala.concurrent.ExecutionContext

object CustomMailSSLSocketFactory {
  /**
   * Every caller gets the same injected singleton, so the injector must be ready before the first
   * call.
   */
  def getDefault: SSLSocketFactory = {
    synchronized {
      GlobalContext.injector.instanceOf[CustomMailSSLSocketFactory]
    }
  }
}

/** Custom MailSSLSocketFactory that implements Play SSL/TLS
 *  configuration with automatic trust managers
 *  (for preloaded certificates of Portal for ArcGIS and ArcGIS Server)
 */
@Singleton
class CustomMailSSLSocketFactory @Inject() (configuration: Configuration, certReader:ArcGISCertificateReader)(implicit val ec: ExecutionContext) extends MailSSLSocketFactory {

  private val logger = play.api.Logger(getClass)

  logger.trace("Instantiating CustomMailSSLSocketFactory")

  /** Trust managers trusting additional certificates required to work
   *  with associated instances of Portal for ArcGIS and ArcGIS Server
   */
  private val extraTrustManagers: Seq[X509TrustManager] = certReader.getPreloadedArcGISTrustManagers
    .map(_.recover { case e =>
      // A failed certificate load is logged and treated as no extra trust managers, so building
      // the factory never fails on it.
      logger.warn(s"Unable to get additional certificates to trust associated instances of Portal for ArcGIS and ArcGIS Server",e)
      Seq.empty[X509TrustManager]
    }.get).getOrElse {
      // None means nothing was preloaded. It is handled like a failure.
      logger.warn("Additional certificates to trust associated instances of Portal for ArcGIS and ArcGIS Server are not loaded")
      Seq.empty[X509TrustManager]
    }

  logger.trace("Got trust managers from Portal for ArcGIS and ArcGIS Server")

  // This must stay below extraTrustManagers. Vals initialise in order, and buildTrustManagers
  // reads that field.
  setTrustManagers(buildTrustManagers)

  private def buildTrustManagers: Array[TrustManager] = {

    val mkLogger = new AhcLoggerFactory(LoggerFactory.getILoggerFactory)

    import com.typesafe.config.Config
    val fallback = configuration.get[Config]("ssl-config")
    val config = configuration.getOptional[Config]("wmx.smtp.ssl")

    logger.trace(s"SMTP Configuration = ${config.toString}")

    // Keys under wmx.smtp.ssl override ssl-config. Missing keys come from ssl-config, and it is
    // used alone when the scope is absent.
    val sslConfig = SSLConfigFactory.parse(config.map(_.withFallback(fallback)).getOrElse(fallback))

    val contextBuilder = new ConfigSSLContextBuilderWithExtraTMs(mkLogger,
      sslConfig,
      new DefaultKeyManagerFactoryWrapper(sslConfig.keyManagerConfig.algorithm),
      new DefaultTrustManagerFactoryWrapper(sslConfig.trustManagerConfig.algorithm),
      extraTrustManagers
    )

    val trustManagers = {
      val revocationLists = contextBuilder.certificateRevocationList(sslConfig)
      //If the wmx.smtp.ssl configuration scope is not specified, trust managers will still be defaults
      if (sslConfig.trustManagerConfig.trustStoreConfigs.nonEmpty || extraTrustManagers.nonEmpty) {
        // Revocation lists are only checked when checkRevocation is set.
        Seq(contextBuilder.buildCompositeTrustManager(sslConfig.trustManagerConfig, sslConfig.checkRevocation.getOrElse(false), revocationLists, SSLDebugConfig()))
      }
      else Nil
    }

    // No trust managers leave JavaMail's SSL context on the JVM's default ones.
    if (trustManagers.isEmpty) null else trustManagers.toArray[TrustManager]
  }
}
