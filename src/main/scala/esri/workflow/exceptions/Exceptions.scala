/*
 * Each error name carries a fixed message. Each exception's companion extends FromErrorName, so
 * fromName builds that exception with the name's message. WorkflowDataStoreException's companion
 * can also build one from free text.
 */
package esri.workflow.exceptions

sealed abstract class ErrorName(val message: String)

object ErrorName {
  case object UnableToDetermineHostingServer extends ErrorName("Unable to determine the hosting server")
  case object EmailConfigurationInvalidForEnterprise extends ErrorName("The email configuration is not valid for this server")
  case object SMTPDefaultSenderEmailInvalid extends ErrorName("The SMTP default sender email is not set")
  case object EmailRecipientsNotDefined extends ErrorName("The email has no recipients")
}

/** Companion of an exception that is built from an error name */
abstract class FromErrorName[E <: Exception](create: String => E) {
  /**
   * For example, MissingConfigItemException.fromName(EmailRecipientsNotDefined) gives an exception
   * whose message is "The email has no recipients".
   */
  def fromName(name: ErrorName): E = create(name.message)
}

class WorkflowDataStoreException(message: String) extends Exception(message)

object WorkflowDataStoreException extends FromErrorName(new WorkflowDataStoreException(_)) {
  def apply(message: String): WorkflowDataStoreException = new WorkflowDataStoreException(message)
}

class InvalidArgumentException(message: String) extends Exception(message)

object InvalidArgumentException extends FromErrorName(new InvalidArgumentException(_))

class MissingConfigItemException(message: String) extends Exception(message)

object MissingConfigItemException extends FromErrorName(new MissingConfigItemException(_))
