package esri.workflow.enterprise.utils.security

import java.io.{File, FileInputStream, FileOutputStream}
import java.security.KeyStore

import com.esri.arcgis.discovery.admin.store.ConfigStore
import javax.inject.{Inject, Singleton}
import play.api.Configuration

/**
 * The PKCS12 keystores of the Config Store for ArcGIS, and the local keystore file named by
 * wmx.localKeystorePath
 */
@Singleton
class KeyStoreUtil @Inject()(maybeConfigStore: Option[ConfigStore], config: Configuration) {

  private lazy val localKeyStoreFile = new File(config.get[String]("wmx.localKeystorePath"))

  /** Password of the Config Store's keystores; throws without a Config Store */
  def getKeyStorePassword: String =
    maybeConfigStore.getOrElse(throw new IllegalStateException("No config store is set")).getKeyStorePassword

  /**
   * @param createIfMissing whether an empty keystore stands in for an absent file
   * @return the Config Store's keystore, None without a Config Store
   */
  def getKeyStoreFromConfigStore(password: String, createIfMissing: Boolean): Option[KeyStore] =
    maybeConfigStore.map(_.getKeyStoreFile).filter(_.isFile || createIfMissing).map(load(_, password))

  /** The password is only read where a Config Store holds an SSL keystore */
  def getServerSSLKeystoreFromConfigStore(password: => String): Option[KeyStore] =
    maybeConfigStore.map(_.getSSLKeyStoreFile).filter(_.isFile).map(load(_, password))

  /** The local keystore, None while its file is absent */
  def getLocalKeyStore(password: String): Option[KeyStore] =
    Some(localKeyStoreFile).filter(_.isFile).map(load(_, password))

  def updateLocalKeyStore(keystore: KeyStore, password: String): Unit = {
    val out = new FileOutputStream(localKeyStoreFile)
    try keystore.store(out, password.toCharArray) finally out.close()
  }

  /** Loads the file, or makes an empty keystore where the file is absent */
  private def load(file: File, password: String): KeyStore = {
    val keystore = KeyStore.getInstance("pkcs12")
    val in = if (file.isFile) new FileInputStream(file) else null
    try keystore.load(in, password.toCharArray) finally if (in != null) in.close()
    keystore
  }
}
