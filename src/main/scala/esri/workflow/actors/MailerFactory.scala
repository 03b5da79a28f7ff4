/*
 * Builds a courier Mailer over a JavaMail Session whose properties name the SMTP host and port.
 * When the protocol is SSL, in any letter case, the properties switch on SSL through
 * CustomMailSSLSocketFactory. SMTP authentication is switched on, with an authenticator, only when
 * secure settings are given.
 */
package esri.workflow.actors

import java.util.Properties

import courier.Mailer
import esri.workflow.enterprise.utils.security.CustomMailSSLSocketFactory
import javax.inject.Singleton
import javax.mail.{Authenticator, PasswordAuthentication, Session}

/** Makes the mailer for an SMTP server */
@Singleton
class MailerFactory {
  def apply(server: String, port: Int, protocol: String, secureSettings: Option[SecureSettings]): Mailer = {
    val properties = new Properties()
    properties.put("mail.smtp.host", server)
    properties.put("mail.smtp.port", port.toString)
    if (protocol.equalsIgnoreCase("SSL")) {
      // JavaMail takes the socket factory from CustomMailSSLSocketFactory.getDefault, and no other
      properties.put("mail.smtp.ssl.enable", "true")
      properties.put("mail.smtp.ssl.socketFactory.class", classOf[CustomMailSSLSocketFactory].getName)
      properties.put("mail.smtp.socketFactory.fallback", "false")
    }
    // Without secure settings the authenticator is None, and orNull hands the session null, so no
    // login is tried.
    val authenticator = secureSettings.map { settings =>
      properties.put("mail.smtp.auth", "true")
      new Authenticator {
        override def getPasswordAuthentication = new PasswordAuthentication(settings.username, settings.password)
      }
    }
    Mailer(Session.getInstance(properties, authenticator.orNull))
  }
}
