package esri.workflow.enterprise.utils.security

import javax.net.ssl.{KeyManagerFactory, SSLContext, SSLEngine}
import play.api.Logger
import play.core.ApplicationProvider
import play.core.server.ServerConfig
import play.core.server.ssl.DefaultSSLEngineProvider
import play.server.api.SSLEngineProvider

import scala.collection.JavaConverters._

/** Custom SSLEngineProvider that implements Play SSL/TLS
 *  configuration with automatic reading of the SSL keystore
 *  from the Config Store for ArcGIS
 *
 *  @param serverConfig Play Server config
 *  @param applicationProvider Play application provider
 */
class CustomServerSSLEngineProvider(serverConfig: ServerConfig, applicationProvider: ApplicationProvider) extends SSLEngineProvider {

  /**
   * The context is built once, at construction, and every engine shares it.
   */
  override val sslContext: SSLContext = createSSLContext(applicationProvider)

  override def createSSLEngine(): SSLEngine = sslContext.createSSLEngine()

  /** Create SSL context
   *  If no keystore path is defined in configuration, try to read the SSL keystore
   *  from the Config Store for ArcGIS.
   *  Otherwise, or if it can't be used, fall back to Play's default SSL context.
   */
  private def createSSLContext(applicationProvider: ApplicationProvider): SSLContext = {
    val logger = Logger(getClass)

    val httpsConfig = serverConfig.configuration.underlying.getConfig("play.server.https")
    val keyStoreConfig = httpsConfig.getConfig("keyStore")

    // The Config Store keystore is only tried when no keystore path is configured.
    val maybeSSLContext = if (!keyStoreConfig.hasPath("path")) {

      // Get new config after initializing Global App Context (normally only available after initial load)
      val app = applicationProvider.get.get
      // This throws if the application failed to load.
      val keyStoreUtil = app.injector.instanceOf[KeyStoreUtil]
      // The password is evaluated at most once, and the same value opens the keystore and its
      // keys.
      lazy val password = keyStoreUtil.getKeyStorePassword

      keyStoreUtil.getServerSSLKeystoreFromConfigStore(password).flatMap { ks =>

        // Verify keystore is not empty
        if (ks.aliases.asScala.nonEmpty) {
          logger.debug(s"Got SSL keystore from AGS with alias ${ks.aliases().asScala.mkString(",")}")
          // The configured keyStore algorithm wins over the JVM default.
          val algorithm = if (keyStoreConfig.hasPath("algorithm")) keyStoreConfig.getString("algorithm")
          else KeyManagerFactory.getDefaultAlgorithm
          val kmf = KeyManagerFactory.getInstance(algorithm)
          kmf.init(ks, password.toCharArray)
          val sslContext = SSLContext.getInstance("TLS")
          // Null trust managers and null random make JSSE use its defaults.
          sslContext.init(kmf.getKeyManagers, null, null)
          Some(sslContext)
        }

        else {
          logger.debug("Got empty keystore")
          None
        }
      }
    }
    else {
      logger.debug("Keystore path defined in configuration")
      None
    }

    // This is reached when a path is configured or the Config Store gives no keystore or an empty
    // one.
    maybeSSLContext.getOrElse {
      logger.debug("Falling back to default SSL context")
      new DefaultSSLEngineProvider(serverConfig, applicationProvider).sslContext
    }

  }
}
