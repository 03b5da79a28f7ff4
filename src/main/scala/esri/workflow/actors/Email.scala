package esri.workflow.actors

import play.api.libs.Files.TemporaryFile

/** A file attached to an email under the name that recipients see */
case class EmailAttachment(file: TemporaryFile, alias: String)

case class EmailMessage(to: Seq[String],
                        cc: Seq[String],
                        bcc: Seq[String],
                        subject: String,
                        body: String,
                        attachments: Option[Seq[EmailAttachment]] = None,
                        notificationServiceRecipients: Option[Seq[String]] = None)

/** Login to the SMTP server */
case class SecureSettings(username: String, password: String)

/**
 * @param protocol "SSL" for SMTP over SSL; any other value for plain SMTP
 * @param html     whether the body is HTML
 */
case class EmailSettings(server: Option[String],
                         port: Int,
                         protocol: String,
                         secureSettings: Option[SecureSettings],
                         html: Boolean,
                         defaultSenderEmail: Option[String],
                         defaultSenderName: Option[String])
