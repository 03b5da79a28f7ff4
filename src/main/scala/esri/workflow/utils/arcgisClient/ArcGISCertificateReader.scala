package esri.workflow.utils.arcgisClient

import java.security.KeyStore

import com.esri.arcgis.discovery.admin.store.ConfigStore
import esri.workflow.enterprise.utils.security.KeyStoreUtil
import javax.inject.{Inject, Singleton}
import javax.net.ssl.{TrustManagerFactory, X509TrustManager}

import scala.util.Try

/** Reads the certificates of Portal for ArcGIS and ArcGIS Server that the Config Store for ArcGIS holds */
@Singleton
class ArcGISCertificateReader @Inject()(maybeConfigStore: Option[ConfigStore], keyStoreUtil: KeyStoreUtil) {

  /**
   * @return trust managers over the certificates in the Config Store's keystore; None without a
   *         Config Store, a Failure where the keystore can't be read
   */
  def getPreloadedArcGISTrustManagers: Option[Try[Seq[X509TrustManager]]] = maybeConfigStore.map { _ =>
    Try(ArcGISCertificateReader.trustManagers(keyStoreUtil.getKeyStoreFromConfigStore(keyStoreUtil.getKeyStorePassword, true).get))
  }
}

object ArcGISCertificateReader {
  /** Trust managers over the certificates of a keystore; null stands for the JVM's default trust store */
  def trustManagers(keyStore: KeyStore): Seq[X509TrustManager] = {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    factory.init(keyStore)
    factory.getTrustManagers.toSeq.collect { case tm: X509TrustManager => tm }
  }
}
