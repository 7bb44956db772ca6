package com.solvenor.digitalsignageplayer.logic

import android.util.Base64
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.Security
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.bouncycastle.crypto.engines.RC4Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Utils for decrypting RSA-wrapped RC4 payloads
 */
object OpenSslInterop {
    init {
        Security.addProvider(BouncyCastleProvider())
    }

    @JvmStatic
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(cypherText: String, cypherKey: String, privateKey: PrivateKey): String {
        //We get the encrypted key (record key) and decrypt it
        // with the RSA private key
        //Decrypt the key
        val c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC")
        c.init(Cipher.DECRYPT_MODE, privateKey)
        val decryptionKey = c.doFinal(Base64.decode(cypherKey, Base64.DEFAULT))

        //We can now decrypt the string containing our messages
        //Setup the RC4 encryption engine with the decrypted record key
        val rc4 = RC4Engine()
        val k = KeyParameter(decryptionKey)

        //Initialise the RC4 engine
        rc4.init(false, k)

        //And now we decrypt the received messages with the RC4Engine
        val encryptedBytes = Base64.decode(cypherText, Base64.DEFAULT)
        val outputBuffer = ByteArray(encryptedBytes.size)
        rc4.processBytes(encryptedBytes, 0, encryptedBytes.size, outputBuffer, 0)

        return String(outputBuffer, Charsets.UTF_8)
    }
}
