/*
 * Holds helpers shared by the tests: they start and stop a Guice-built Play application, wait on
 * futures, and write the files the enterprise code reads, namely a config store folder and PKCS12
 * keystores, mostly with the password changeit. The keystores come from the greenmail.p12 test
 * resource, so the HTTPS, SMTPS and trust tests share one certificate.
 */
package esri.workflow

import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.Certificate

import org.json.JSONObject
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.{Application, Play}

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

object TestSupport {

  /** The application that the project's configuration and module build, with these settings */
  def withApp[T](settings: (String, Any)*)(body: Application => T): T = {
    val app = new GuiceApplicationBuilder().configure(settings: _*).build()
    // Stopping the application in finally means a failed assertion cannot leave the application
    // and its server running into the next test.
    try body(app) finally Play.stop(app)
  }

  /**
   * Every wait is bounded at thirty seconds; a slower future fails the test with a timeout.
   */
  def await[T](future: Future[T]): T = Await.result(future, 30.seconds)

  /** A config store folder, its keystore password changeit */
  def configStore(hstsEnabled: Boolean = false, portalProperties: Map[String, String] = Map.empty): File = {
    val folder = Files.createTempDirectory("config-store").toFile
    val json = new JSONObject()
      .put("sitePassword", "site-password")
      .put("keystorePassword", "changeit")
      .put("tokenManager", new JSONObject().put("sharedKey", "shared-key"))
      .put("security", new JSONObject().put("hstsEnabled", hstsEnabled).put("portalProperties", new JSONObject(portalProperties.asJava)))
    Files.write(new File(folder, "config-store.json").toPath, json.toString.getBytes(StandardCharsets.UTF_8))
    folder
  }

  /** Copies GreenMail's keystore, which holds its SMTPS key and certificate under the password changeit */
  def copyGreenMailKeystore(to: File): File = {
    // Files.copy throws when the target already exists, so each call needs a fresh path.
    Files.copy(getClass.getResourceAsStream("/greenmail.p12"), to.toPath)
    to
  }

  /** Writes a PKCS12 keystore that trusts these certificates, its password changeit */
  def trustStore(file: File, certificates: Certificate*): File = {
    val keystore = KeyStore.getInstance("pkcs12")
    // Loading null makes an empty keystore, so a call with no certificates still writes a valid,
    // empty file.
    keystore.load(null, null)
    // Aliases follow position: trusted0, trusted1 and so on.
    certificates.zipWithIndex.foreach { case (certificate, i) => keystore.setCertificateEntry(s"trusted$i", certificate) }
    val out = new FileOutputStream(file)
    try keystore.store(out, "changeit".toCharArray) finally out.close()
    file
  }

  def greenMailTrustStore(): File = trustStore(File.createTempFile("trust", ".p12"), greenMailCertificate)

  lazy val greenMailCertificate: Certificate = {
    val keystore = KeyStore.getInstance("pkcs12")
    keystore.load(getClass.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray)
    keystore.getCertificate("greenmail")
  }
}
