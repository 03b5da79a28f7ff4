/*
 * Extends ssl-config's SSL context builder so that the composite trust manager it builds also
 * holds caller-given X509 trust managers. These come after the managers of the configured trust
 * stores, or after the JVM's default managers when no store is configured.
 */
package esri.workflow.utils.arcgisClient

import java.security.cert.CRL

import com.typesafe.sslconfig.ssl._
import com.typesafe.sslconfig.util.LoggerFactory
import javax.net.ssl.X509TrustManager

/** ssl-config's context builder whose trust managers also include extra ones */
class ConfigSSLContextBuilderWithExtraTMs(mkLogger: LoggerFactory,
                                          info: SSLConfigSettings,
                                          keyManagerFactory: KeyManagerFactoryWrapper,
                                          trustManagerFactory: TrustManagerFactoryWrapper,
                                          extraTrustManagers: Seq[X509TrustManager])
  extends ConfigSSLContextBuilder(mkLogger, info, keyManagerFactory, trustManagerFactory) {

  /** One composite of the configured stores' trust managers, or the JVM's default ones where no store is
   *  configured, and the extra ones */
  def buildCompositeTrustManager(trustManagerInfo: TrustManagerConfig,
                                 revocationEnabled: Boolean,
                                 revocationLists: Option[Seq[CRL]],
                                 debugConfig: SSLDebugConfig): CompositeX509TrustManager = {
    // The disabled signature and key algorithms from the settings are parsed into constraints, and
    // one checker is shared by every configured store's manager and by the composite.
    val algorithmChecker = new AlgorithmChecker(mkLogger,
      info.disabledSignatureAlgorithms.map(AlgorithmConstraintsParser(_)).toSet,
      info.disabledKeyAlgorithms.map(AlgorithmConstraintsParser(_)).toSet)
    val configured = trustManagerInfo.trustStoreConfigs.map { storeConfig =>
      buildTrustManager(storeConfig, revocationEnabled, revocationLists, algorithmChecker, debugConfig)
    }
    // The JVM defaults come from a null keystore. They are added only when no store is configured,
    // so the extras are never the composite's only managers.
    val defaults = if (trustManagerInfo.trustStoreConfigs.nonEmpty) Nil else ArcGISCertificateReader.trustManagers(null)
    new CompositeX509TrustManager(mkLogger, configured ++ defaults ++ extraTrustManagers, algorithmChecker)
  }
}
