// Stand-in for the vendor's crypto library: key generation for symmetric encryption.
package com.esri.secure.crypto

import javax.crypto.KeyGenerator

class SymmetricCrypto {
  /** Fresh random bytes for a 256-bit AES key */
  def generateSecretKeyBytes: Array[Byte] = {
    val generator = KeyGenerator.getInstance("AES")
    generator.init(256)
    generator.generateKey.getEncoded
  }
}
