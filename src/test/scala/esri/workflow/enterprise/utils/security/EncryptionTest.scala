/*
 * Checks where EnterpriseEncryptionUtil gets its keys. With a config store, the keys are SHA-256
 * digests of the store's shared key and site password. With only a local keystore path, one key is
 * kept in that file across restarts. From the config store's keystore, a fresh key is made on each
 * call without the local keystore ever being written.
 */
package esri.workflow.enterprise.utils.security

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.security.MessageDigest

import esri.workflow.TestSupport._
import esri.workflow.utils.security.EncryptionUtil
import org.junit.Assert._
import org.junit.Test

class EncryptionTest {

  private def sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))

  private val localKeystore = new File(Files.createTempDirectory("local").toFile, "local.p12")

  @Test def keysFromSiteManagerHashTokenManagerSharedKeyAndSitePassword(): Unit =
    withApp("wmx.configStorePath" -> configStore().getPath) { app =>
      val util = app.injector.instanceOf[EncryptionUtil]
      assertArrayEquals(sha256("shared-key"), util.secretKey.get)
      assertArrayEquals(sha256("site-password"), util.hashKey.get)
    }

  @Test def localKeystoreKeyIsCreatedOnceAndReadOnNextStart(): Unit = {
    val key = withApp("wmx.localKeystorePath" -> localKeystore.getPath) { app =>
      val util = app.injector.instanceOf[EncryptionUtil]
      assertEquals(32, util.secretKey.get.length)
      // With only a local keystore, the same key serves for both encryption and hashing.
      assertArrayEquals(util.secretKey.get, util.hashKey.get)
      util.secretKey.get
    }
    // The first start must write the file, so that the second start, a new application, reads back
    // the same bytes.
    assertTrue(localKeystore.isFile)
    withApp("wmx.localKeystorePath" -> localKeystore.getPath) { app =>
      assertArrayEquals(key, app.injector.instanceOf[EncryptionUtil].secretKey.get)
    }
  }

  @Test def configStoreKeystoreGivesKeysThatAreNotStored(): Unit = {
    val store = configStore()
    copyGreenMailKeystore(new File(store, "keystore.p12"))
    withApp("wmx.configStorePath" -> store.getPath, "wmx.localKeystorePath" -> localKeystore.getPath) { app =>
      val util = app.injector.instanceOf[EncryptionUtil].asInstanceOf[EnterpriseEncryptionUtil]
      val first = util.fromBase64(util.getSecretKeyFromJKS)
      assertEquals(32, first.length)
      // Two calls give different keys, which shows each call makes a new key rather than reading a
      // stored one.
      assertFalse(first.sameElements(util.fromBase64(util.getSecretKeyFromJKS)))
      assertFalse(localKeystore.exists)
    }
  }
}
