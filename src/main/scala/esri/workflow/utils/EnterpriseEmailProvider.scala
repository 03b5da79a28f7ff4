/*
 * Builds and sends SMTP email through the courier library. getEmailProviderMessage checks an
 * EmailMessage against EmailSettings and turns it into a CustomEmailProviderMessage with a
 * resolved sender and parsed addresses. send then builds a mailer from the same settings, chooses
 * the body form and wraps it in an envelope. Messages should be produced by
 * getEmailProviderMessage before calling send, because send accepts only
 * CustomEmailProviderMessage.
 */
package esri.workflow.utils

import java.nio.charset.StandardCharsets
import javax.inject.{Inject, Singleton}
import javax.mail.internet.{InternetAddress, MimeBodyPart}

import akka.Done
import courier.{Envelope, Mailer, Multipart, Text}
import esri.workflow.actors.{EmailMessage, EmailSettings, MailerFactory}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ErrorName, InvalidArgumentException, MissingConfigItemException}
import play.Logger
import play.api.Configuration
import play.api.libs.Files.TemporaryFile

import scala.concurrent.{ExecutionContext, Future}

@Singleton
class EnterpriseEmailProvider @Inject()(mailerFactory: MailerFactory,
                                        val config: Configuration,
                                        implicit val ec: ExecutionContext)
                                        extends EmailProvider {

  private val logger: Logger.ALogger = Logger.of(getClass)

  def addAttachments(emailMessage: CustomEmailProviderMessage,
                     multipart: Multipart): Multipart = {

    // When attachments is None, the multipart is returned unchanged; otherwise each attachment is
    // attached in list order, with its alias as the file name.
    emailMessage.attachments.map(_.foldLeft(multipart) { (m, a) =>
      m.attach(TemporaryFile.temporaryFileToFile(a.file), Some(a.alias))
    }).getOrElse(multipart)
  }

  override def getEmailProviderMessage(emailMessage: EmailMessage,
                                       settings: EmailSettings): EmailProviderMessage = {

    // Messages addressed to notification service recipients are rejected, since this provider only
    // sends SMTP mail.
    val isNotifServiceMessage = emailMessage.notificationServiceRecipients.isDefined
    if (isNotifServiceMessage)
      throw InvalidArgumentException.fromName(ErrorName.EmailConfigurationInvalidForEnterprise)

    val defaultSenderEmail = settings.defaultSenderEmail
      .getOrElse(throw MissingConfigItemException.fromName(ErrorName.SMTPDefaultSenderEmailInvalid))

    val senderAddress =
      settings.defaultSenderName
        .map(n => new InternetAddress(defaultSenderEmail, n)).getOrElse(new InternetAddress(defaultSenderEmail))

    val toRecipients = InternetAddress.parse(emailMessage.to.mkString(","))
    val ccRecipients = InternetAddress.parse(emailMessage.cc.mkString(","))
    val bccRecipients = InternetAddress.parse(emailMessage.bcc.mkString(","))

    // An error is raised only when all three lists are empty, so a message with only BCC
    // recipients is accepted.
    if (toRecipients.isEmpty && ccRecipients.isEmpty && bccRecipients.isEmpty)
      throw MissingConfigItemException.fromName(ErrorName.EmailRecipientsNotDefined)

    CustomEmailProviderMessage(senderAddress,
      toRecipients,
      ccRecipients,
      bccRecipients,
      emailMessage.subject,
      emailMessage.body,
      emailMessage.attachments)
  }

  override def send(emailSettings: EmailSettings, message: EmailProviderMessage, ctx: RequestContext): Future[Done] = {
    // A missing server throws here synchronously, before any Future exists, rather than returning
    // a failed Future.
    val mailer: Mailer = mailerFactory(emailSettings.server.getOrElse(throw new MissingConfigItemException("Missing SMTP Server")),
      emailSettings.port,
      emailSettings.protocol,
      emailSettings.secureSettings
    )

    message match {
      case emailMessage: CustomEmailProviderMessage =>
        // HTML bodies always use a multipart; plain text is wrapped in a MimeBodyPart only when
        // attachments exist, otherwise a simple Text body is sent.
        val email = (if (emailSettings.html)
          addAttachments(emailMessage,
            Multipart().html(emailMessage.body, StandardCharsets.UTF_8))
        else if (emailMessage.attachments.isDefined)
          addAttachments(emailMessage,
            Multipart().add {
              val part = new MimeBodyPart
              part.setText(emailMessage.body, StandardCharsets.UTF_8.name)
              part
            })
        else
          Text(emailMessage.body, StandardCharsets.UTF_8))

        val fullEmail = Envelope.from(emailMessage.sender)
          .to(emailMessage.to: _*)
          .cc(emailMessage.cc: _*)
          .bcc(emailMessage.bcc: _*)
          .subject(emailMessage.subject)
          .content(email)

        // The mailer's Future result is replaced by Done on the injected execution context, so
        // delivery failures surface as a failed Future.
        mailer(fullEmail)
          .map(_ => Done)

      case _ =>
        throw MissingConfigItemException.fromName(ErrorName.EmailConfigurationInvalidForEnterprise)
    }
  }
}
