/*
 * Declares the two steps of sending email. getEmailProviderMessage turns an EmailMessage and the
 * settings into a provider message, and send then delivers that message with the same settings for
 * a request context, completing with Done. CustomEmailProviderMessage is one such message, holding
 * parsed sender and recipient addresses.
 */
package esri.workflow.utils

import javax.mail.internet.InternetAddress

import akka.Done
import esri.workflow.actors.{EmailAttachment, EmailMessage, EmailSettings}
import esri.workflow.da.featureLayer.RequestContext

import scala.concurrent.Future

/** Builds and sends email */
trait EmailProvider {
  def getEmailProviderMessage(emailMessage: EmailMessage, settings: EmailSettings): EmailProviderMessage

  def send(emailSettings: EmailSettings, message: EmailProviderMessage, ctx: RequestContext): Future[Done]
}

/** A message built by an EmailProvider, ready for its send */
trait EmailProviderMessage

case class CustomEmailProviderMessage(sender: InternetAddress,
                                      to: Seq[InternetAddress],
                                      cc: Seq[InternetAddress],
                                      bcc: Seq[InternetAddress],
                                      subject: String,
                                      body: String,
                                      attachments: Option[Seq[EmailAttachment]]) extends EmailProviderMessage
