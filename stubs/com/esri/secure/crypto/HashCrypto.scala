// Stand-in for the vendor's crypto library's hashing utility. Nothing of it is called here; it only
// has to be injectable.
package com.esri.secure.crypto

class HashCrypto
