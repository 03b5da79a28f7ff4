/*
 * Sends mail through the injected EmailProvider to an in-process GreenMail server that listens for
 * SMTP and SMTPS on free ports and requires login as sender/secret. The tests cover how a message
 * is built or refused and how text, HTML and attachments are encoded. They also cover which
 * certificates the SSL path accepts: the wmx.smtp.ssl trust stores, the config store keystore, or
 * the JVM's defaults.
 */
package esri.workflow.utils

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import javax.mail.internet.{InternetAddress, MimeMultipart}

import com.icegreen.greenmail.util.{GreenMail, ServerSetupTest}
import esri.workflow.TestSupport._
import esri.workflow.actors.{EmailAttachment, EmailMessage, EmailSettings, SecureSettings}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{InvalidArgumentException, MissingConfigItemException}
import org.junit.Assert._
import org.junit.{After, Test}
import play.api.Application
import play.api.libs.Files.SingletonTemporaryFileCreator

import scala.util.Try

class EmailTest {

  private val greenMail = new GreenMail(Array(ServerSetupTest.SMTP.dynamicPort, ServerSetupTest.SMTPS.dynamicPort))
  greenMail.start()
  greenMail.setUser("sender@example.com", "sender", "secret")
  greenMail.getUserManager.setAuthRequired(true)

  @After def stopGreenMail(): Unit = greenMail.stop()

  private val message = EmailMessage(Seq("to@example.com"), Seq("cc@example.com"), Nil, "Subject", "Body é")

  /**
   * With ssl set, the settings pick the SMTPS port and the SSL protocol; otherwise they use plain
   * SMTP. The login and the sender are the same either way.
   */
  private def settings(ssl: Boolean = false, html: Boolean = false) = EmailSettings(Some("localhost"),
    if (ssl) greenMail.getSmtps.getPort else greenMail.getSmtp.getPort, if (ssl) "SSL" else "SMTP",
    Some(SecureSettings("sender", "secret")), html, Some("sender@example.com"), Some("Sender"))

  private def send(app: Application, emailSettings: EmailSettings, emailMessage: EmailMessage = message) = {
    val provider = app.injector.instanceOf[EmailProvider]
    await(provider.send(emailSettings, provider.getEmailProviderMessage(emailMessage, emailSettings), new RequestContext))
    greenMail.getReceivedMessages
  }

  @Test def messageIsBuiltFromEmailMessageAndSettings(): Unit = withApp() { app =>
    val built = app.injector.instanceOf[EmailProvider].getEmailProviderMessage(message, settings()).asInstanceOf[CustomEmailProviderMessage]
    assertEquals(new InternetAddress("sender@example.com", "Sender"), built.sender)
    assertEquals(Seq(new InternetAddress("to@example.com")), built.to)
    assertEquals(Seq(new InternetAddress("cc@example.com")), built.cc)
    assertEquals(("Subject", "Body é"), (built.subject, built.body))
  }

  @Test def messagesThatCannotGoOverSmtpAreRefused(): Unit = withApp() { app =>
    def refusal(emailMessage: EmailMessage, emailSettings: EmailSettings) =
      Try(app.injector.instanceOf[EmailProvider].getEmailProviderMessage(emailMessage, emailSettings)).failed.get
    // Notification service recipients, a missing default sender, and a message with neither to nor
    // cc recipients are each refused while the message is built, before any send.
    assertTrue(refusal(message.copy(notificationServiceRecipients = Some(Seq("user"))), settings()).isInstanceOf[InvalidArgumentException])
    assertTrue(refusal(message, settings().copy(defaultSenderEmail = None)).isInstanceOf[MissingConfigItemException])
    assertTrue(refusal(message.copy(to = Nil, cc = Nil), settings()).isInstanceOf[MissingConfigItemException])
  }

  @Test def plainTextGoesOutAsTextAfterLogin(): Unit = withApp() { app =>
    val received = send(app, settings())
    // There are two messages because GreenMail stores one per recipient, here to and cc.
    assertEquals(2, received.length)
    assertEquals("Subject", received.head.getSubject)
    assertEquals("Sender <sender@example.com>", received.head.getFrom.head.toString)
    assertTrue(received.head.getContentType.startsWith("text/plain; charset=UTF-8"))
    assertEquals("Body é", received.head.getContent)
  }

  @Test def attachmentsAndHtmlGoOutAsMultipart(): Unit = withApp() { app =>
    val file = SingletonTemporaryFileCreator.create("attachment", ".txt")
    Files.write(file.path, "attached".getBytes(StandardCharsets.UTF_8))
    val withAttachment = message.copy(bcc = Nil, cc = Nil, attachments = Some(Seq(EmailAttachment(file, "report.txt"))))
    // An attachment makes a multipart message: the first part is the text body and the second
    // carries the file under its alias.
    val text = send(app, settings(), withAttachment).head.getContent.asInstanceOf[MimeMultipart]
    assertTrue(text.getBodyPart(0).getContentType.startsWith("text/plain; charset=UTF-8"))
    assertEquals("Body é", text.getBodyPart(0).getContent)
    assertEquals(("report.txt", "attached"), (text.getBodyPart(1).getFileName, text.getBodyPart(1).getContent))

    // Purging first makes head the HTML message rather than the earlier one.
    greenMail.purgeEmailFromAllMailboxes()
    val html = send(app, settings(html = true), message.copy(cc = Nil)).head.getContent.asInstanceOf[MimeMultipart]
    assertTrue(html.getBodyPart(0).getContentType.startsWith("text/html"))
  }

  @Test def sendWithoutServerIsRefused(): Unit = withApp() { app =>
    // Without a server name the send must be refused with a configuration error, whether it is
    // thrown at once or comes through the failed future.
    assertTrue(Try(send(app, settings().copy(server = None))).failed.get.isInstanceOf[MissingConfigItemException])
  }

  @Test def sslTrustsStoresInWmxSmtpSslScope(): Unit =
    withApp("wmx.smtp.ssl.trustManager.stores" -> Seq(Map("type" -> "PKCS12", "path" -> greenMailTrustStore().getPath, "password" -> "changeit"))) { app =>
      // GreenMail's certificate can be accepted only because the configured store holds it.
      assertEquals(2, send(app, settings(ssl = true)).length)
    }

  @Test def sslTrustsConfigStoreCertificates(): Unit = {
    val store = configStore()
    copyGreenMailKeystore(new File(store, "keystore.p12"))
    withApp("wmx.configStorePath" -> store.getPath)(app => assertEquals(2, send(app, settings(ssl = true)).length))
  }

  /**
   * A config store without a keystore file leaves nothing that accepts GreenMail's certificate, so
   * the send fails and nothing arrives.
   */
  @Test def sslRefusesServerThatNoStoreTrusts(): Unit = withApp("wmx.configStorePath" -> configStore().getPath) { app =>
    assertTrue(Try(send(app, settings(ssl = true))).isFailure)
    assertEquals(0, greenMail.getReceivedMessages.length)
  }

  @Test def sslWithoutConfiguredStoreTrustsJvmDefaults(): Unit = {
    val jvmTrust = Seq("javax.net.ssl.trustStore" -> greenMailTrustStore().getPath, "javax.net.ssl.trustStorePassword" -> "changeit")
    // These system properties set the JVM's default trust store for the whole process, so they are
    // cleared in finally to keep other tests unaffected.
    jvmTrust.foreach { case (name, value) => System.setProperty(name, value) }
    try {
      withApp()(app => assertEquals(2, send(app, settings(ssl = true)).length))
      // The count is four because the first application's two messages are still in GreenMail. A
      // config store without certificates still falls back to the JVM's defaults.
      withApp("wmx.configStorePath" -> configStore().getPath)(app => assertEquals(4, send(app, settings(ssl = true)).length))
    } finally jvmTrust.foreach { case (name, _) => System.clearProperty(name) }
  }
}
