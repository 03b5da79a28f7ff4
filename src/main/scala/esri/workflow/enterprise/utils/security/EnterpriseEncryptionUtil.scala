package esri.workflow.enterprise.utils.security

import java.nio.charset.StandardCharsets
import java.security.{KeyStore, MessageDigest}
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.inject.Inject

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig
import com.esri.secure.crypto.{HashCrypto, SymmetricCrypto}
import com.google.inject.Singleton
import esri.workflow.WorkflowConstants._
import esri.workflow.utils.security.EncryptionUtil
import play.api.Configuration

import scala.util.Try

/**
  * Enterprise encryption utility
  *
  * @param cfg             application configuration
  * @param symmetricCrypto symmetric cryptography utility
  * @param hashCrypto      hashing utility
  * @param keyStoreUtil    JKS utility
  * @param maybeSiteManager ArcGIS site manager
  */
@Singleton
class EnterpriseEncryptionUtil @Inject()(protected val cfg: Configuration,
                                         protected val symmetricCrypto: SymmetricCrypto,
                                         protected val hashCrypto: HashCrypto,
                                         keyStoreUtil: KeyStoreUtil,
                                         maybeSiteManager: Option[SiteManager]) extends EncryptionUtil {

  /**
    * Password which protects the entries stored in a JKS
    */
  private lazy val keystoreEntryPassword = cfg.getOptional[String]("wmx.keystoreEntryPassword").getOrElse("")

  /**
    * Password which protects the local JKS
    */
  private lazy val localKeystorePassword = cfg.getOptional[String]("wmx.localKeystorePassword").getOrElse("")

  /**
    * Protector to be used for raw secret key entries stored in a JKS
    */
  private lazy val passwordProtection = new KeyStore.PasswordProtection(keystoreEntryPassword.toCharArray)
  /**
    * Factory which can extract key material from a high-level key object, or generate a secret key from some raw key material
    */
  private lazy val factory = SecretKeyFactory.getInstance("PBE")

  /**
    * Password to be used throughout this class as the password to the JKS
    */
  private lazy val password = Try(keyStoreUtil.getKeyStorePassword).getOrElse(localKeystorePassword)

  /**
    * Obtains the secret key for use within this class, first from a contextual site manager, if available,
    * or from the internal keystore.
    *
    * @return an encoded secret key
    */
  lazy val secretKey: Option[Array[Byte]] = Try[Option[Array[Byte]]] {
    // The site manager takes precedence over any keystore. Hashing the shared key with SHA-256
    // always yields a 32-byte key, whatever the length of the configured value.
    val secret = maybeSiteManager match {
      case Some(siteManager) =>
        logger.debug("Setting the secret key via the site manager")
        val config = siteManager.getConfigStore
        val tokenManagerConfig: TokenManagerConfig = config.getTokenManagerConfig
        val sharedKey = tokenManagerConfig.getProperty("sharedKey").getBytes
        MessageDigest.getInstance("SHA-256").digest(sharedKey)
      case _ =>
        logger.debug("Setting secret key via the JKS")
        fromBase64(getSecretKeyFromJKS)
    }
    // This is a lazy val, so any failure is logged once and cached as None. It is not retried on
    // later access.
    Some(secret)
  }.recover {
    case e: Exception =>
      logger.error("Unable to initialize secret key: ", e)
      None
  }.get

  /**
    * Obtains the hash key for use within this class, first from a contextual site manager, if available,
    * or from the internal keystore.
    *
    * @return an encoded hash key
    */
  lazy val hashKey: Option[Array[Byte]] = Try[Option[Array[Byte]]] {
    val secret = maybeSiteManager match {
      case Some(siteManager) =>
        logger.debug("Setting the hash key via the site manager")
        val config = siteManager.getConfigStore
        // The site password is UTF-8 encoded, then hashed to 32 bytes with SHA-256.
        MessageDigest.getInstance("SHA-256").digest(config.getSitePassword.getBytes(StandardCharsets.UTF_8))
      case _ =>
        logger.debug("Setting hash key via the JKS")
        fromBase64(getSecretKeyFromJKS)
    }
    Some(secret)
  }.recover {
    case e: Exception =>
      logger.error("Unable to initialize secret key: ", e)
      None
  }.get

  /**
    * Acts as a single point of access to the secret key stored in a JKS, regardless of whether the JKS is a local
    * or ArcGIS-based JKS.  If the secret key is not present, it will be created.  If the secret key is stored locally,
    * it will be permanently stored; otherwise, if an ArcGIS-based JKS is used, it will only be used temporarily.
    *
    * @return an encoded secret key
    */
  private[utils] def getSecretKeyFromJKS: String = {
    // An ArcGIS keystore is preferred when present. Only the local keystore is marked for
    // persisting.
    val (sourceKS, isLocal) = keyStoreUtil.getKeyStoreFromConfigStore(password, false).map { ks =>
      logger.trace("Checking for existing secret key in ArcGIS keystore")
      (ks, false)
    }.getOrElse {
      logger.trace("Checking for existing secret key in local keystore")
      val ks = keyStoreUtil.getLocalKeyStore(password).getOrElse {
        logger.trace("Creating empty keystore")
        // KeyStore.load(null, null) initialises an empty keystore. Without that call, getEntry and
        // setEntry throw KeyStoreException.
        val tempKs = KeyStore.getInstance("pkcs12")
        tempKs.load(null, null)
        tempKs
      }
      (ks, true)
    }

    // A missing entry is generated and added here. A non-local keystore is never written back, so
    // each call against one without the entry generates a different key.
    getSecretKeyFromKeystore(sourceKS).getOrElse {
      val key = createNewSecretKey(sourceKS)
      storeKeystore(sourceKS, isLocal)
      key
    }
  }

  /**
    * Obtains a secret key from a JKS.
    *
    * @param keystore the JKS
    * @return an optional secret key
    */
  private def getSecretKeyFromKeystore(keystore: KeyStore): Option[String] = {
    // getEntry returns null when the alias is absent, which Option turns into None.
    Option(keystore.getEntry(Security.encryptedDataEntry, passwordProtection).asInstanceOf[KeyStore.SecretKeyEntry]).map { entry =>
      logger.trace("Found existing secret key")
      // The Base64 key was stored as the password of a PBE key, so reading the PBEKeySpec password
      // recovers the same string.
      val keySpec = factory.getKeySpec(entry.getSecretKey, classOf[PBEKeySpec]).asInstanceOf[PBEKeySpec]
      new String(keySpec.getPassword)
    }
  }

  /**
    * Creates and stores a new secret key in a JKS.
    *
    * @param keystore the JKS
    * @return the new encoded secret key
    */
  private def createNewSecretKey(keystore: KeyStore): String = {
    logger.debug("Creating new secret key to be used for encryption")
    val secretKey = toBase64(symmetricCrypto.generateSecretKeyBytes)
    logger.trace("Generated secret key, storing in keystore")
    // Wrapping the Base64 text in a PBE key lets it be held as a SecretKeyEntry. Base64 output is
    // ASCII, which PBE key passwords accept.
    val sk = factory.generateSecret(new PBEKeySpec(secretKey.toCharArray))
    keystore.setEntry(Security.encryptedDataEntry, new KeyStore.SecretKeyEntry(sk), passwordProtection)
    logger.trace("Done storing secret key")
    secretKey
  }

  /**
    * Conditionally stores a JKS, if it is determined the JKS is local.
    *
    * @param keystore the JKS
    * @param isLocal  whether the JKS to be stored is local
    */
  private def storeKeystore(keystore: KeyStore, isLocal: Boolean): Unit = {
    // The write uses the same password that opened the keystore, so a later getLocalKeyStore can
    // reopen it.
    if (isLocal) {
      logger.trace("Writing keystore to disk")
      keyStoreUtil.updateLocalKeyStore(keystore, password)
    }
    else {
      logger.warn("Discarding temporary use key")
    }
  }
}
