/*
 * Declares optional secret and hash keys, and encodes bytes to standard Base64 text and back.
 */
package esri.workflow.utils.security

import java.util.Base64

import play.api.Logger

/** Keys for encrypting and hashing data */
trait EncryptionUtil {
  protected val logger: Logger = Logger(getClass)

  def secretKey: Option[Array[Byte]]

  def hashKey: Option[Array[Byte]]

  def toBase64(bytes: Array[Byte]): String = Base64.getEncoder.encodeToString(bytes)

  def fromBase64(text: String): Array[Byte] = Base64.getDecoder.decode(text)
}
