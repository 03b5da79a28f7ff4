/*
 * Starts a real Akka HTTP server on free HTTP and HTTPS ports for each application, then checks,
 * from a JDK HttpClient, the headers and the certificate that the enterprise setup gives it. HSTS
 * follows the config store's hstsEnabled flag on both schemes, and CORS echoes the request's
 * origin. HTTPS presents the key in the config store's ssl.p12, unless that keystore is empty or
 * Play's own keystore path is configured.
 */
package esri.workflow.enterprise.utils.security

import java.io.File
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.{Socket, URI}
import java.security.cert.X509Certificate

import esri.workflow.TestSupport._
import javax.net.ssl._
import org.junit.Assert._
import org.junit.Test
import play.api.Mode
import play.core.server.{AkkaHttpServer, Server, ServerConfig}

class ServerTest {

  private def withServer[T](settings: (String, Any)*)(body: Server => T): T = withApp(settings: _*) { app =>
    val server = AkkaHttpServer.fromApplication(app,
      ServerConfig(new File("."), Some(0), Some(0), "127.0.0.1", Mode.Test, System.getProperties, app.configuration))
    try body(server) finally server.stop()
  }

  /**
   * Accepts every chain, so the client connects whatever certificate the server presents; the
   * tests then compare that certificate themselves.
   */
  private val trustAll = new X509ExtendedTrustManager {
    def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
    def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
    def checkClientTrusted(chain: Array[X509Certificate], authType: String, socket: Socket): Unit = ()
    def checkServerTrusted(chain: Array[X509Certificate], authType: String, socket: Socket): Unit = ()
    def checkClientTrusted(chain: Array[X509Certificate], authType: String, engine: SSLEngine): Unit = ()
    def checkServerTrusted(chain: Array[X509Certificate], authType: String, engine: SSLEngine): Unit = ()
    def getAcceptedIssuers: Array[X509Certificate] = Array.empty
  }

  private val client = {
    val context = SSLContext.getInstance("TLS")
    context.init(null, Array(trustAll), null)
    HttpClient.newBuilder.sslContext(context).build
  }

  private def request(server: Server, https: Boolean, headers: (String, String)*): HttpResponse[String] = {
    val uri = if (https) s"https://localhost:${server.httpsPort.get}/" else s"http://localhost:${server.httpPort.get}/"
    val builder = HttpRequest.newBuilder(URI.create(uri))
    headers.foreach { case (name, value) => builder.header(name, value) }
    client.send(builder.build, HttpResponse.BodyHandlers.ofString)
  }

  private def header(response: HttpResponse[String], name: String) = response.headers.firstValue(name).orElse(null)

  /**
   * head is the server's own certificate, the first in the chain it presented.
   */
  private def presentedCertificate(server: Server) = request(server, https = true).sslSession.get.getPeerCertificates.head

  @Test def hstsHeaderOnHttpAndHttpsWhenEnabled(): Unit =
    withServer("wmx.configStorePath" -> configStore(hstsEnabled = true).getPath) { server =>
      for (https <- Seq(false, true))
        assertEquals("max-age=31536000", header(request(server, https), "Strict-Transport-Security"))
    }

  @Test def noHstsHeaderWhenDisabledOrWithoutConfigStore(): Unit =
    // A store with hstsEnabled false and no store at all must both leave the header out.
    for (settings <- Seq(Seq("wmx.configStorePath" -> configStore().getPath), Nil))
      withServer(settings: _*) { server =>
        for (https <- Seq(false, true))
          assertNull(header(request(server, https), "Strict-Transport-Security"))
      }

  @Test def corsHeadersForRequestWithOrigin(): Unit = withServer() { server =>
    assertEquals("http://example.com", header(request(server, https = false, "Origin" -> "http://example.com"), "Access-Control-Allow-Origin"))
  }

  @Test def httpsPresentsConfigStoreCertificate(): Unit = {
    val store = configStore()
    copyGreenMailKeystore(new File(store, "ssl.p12"))
    withServer("wmx.configStorePath" -> store.getPath)(server => assertEquals(greenMailCertificate, presentedCertificate(server)))
  }

  @Test def httpsFallsBackToPlayWithEmptyKeystoreOrConfiguredPath(): Unit = {
    val emptyStore = configStore()
    // This ssl.p12 holds no entries at all; the server must not fail on it but fall back to Play's
    // own HTTPS setup.
    trustStore(new File(emptyStore, "ssl.p12"))

    val store = configStore()
    copyGreenMailKeystore(new File(store, "ssl.p12"))
    val configured = new File(store, "configured.p12")
    // keytool makes a fresh self-signed RSA key with the password secret, so its certificate
    // differs from GreenMail's.
    val keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
      "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", configured.getPath,
      "-storepass", "secret", "-keypass", "secret").inheritIO.start
    assertEquals(0, keytool.waitFor)

    for (settings <- Seq(Seq("wmx.configStorePath" -> emptyStore.getPath),
      Seq("wmx.configStorePath" -> store.getPath, "play.server.https.keyStore.path" -> configured.getPath,
        "play.server.https.keyStore.type" -> "PKCS12", "play.server.https.keyStore.password" -> "secret")))
      // In both cases the presented certificate must not be GreenMail's. The second store does
      // hold GreenMail's key, so Play's configured keystore must win over the config store.
      withServer(settings: _*)(server => assertNotEquals(greenMailCertificate, presentedCertificate(server)))
  }
}
