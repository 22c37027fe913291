/*
 * Verifies Ed25519 signatures over raw bytes with a public key read from a classpath resource. The
 * key loads on first use, and any failure while loading it or checking a signature returns false
 * instead of throwing.
 */
package dev.decimated.client.net

import dev.decimated.Decimated

import java.io.IOException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Checks Ed25519 signatures against the public key shipped inside the mod.
 */
object Signing {
    /**
     * Trimming drops surrounding whitespace before Base64 decoding; if loading throws, lazy keeps
     * no value and retries on the next access.
     */
    private val publicKey: PublicKey by lazy {
        val text = Signing::class.java.getResourceAsStream("/decimated-public-key.txt")
            ?.use { String(it.readAllBytes(), Charsets.UTF_8) }
            ?: throw IOException("The public key is missing from the mod")
        KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(text.trim())))
    }

    /**
     * A missing key, bad Base64 or malformed signature all land in the catch below.
     */
    fun verify(data: ByteArray, signatureBase64: String): Boolean = try {
        val sig = Signature.getInstance("Ed25519")
        sig.initVerify(publicKey)
        sig.update(data)
        sig.verify(Base64.getDecoder().decode(signatureBase64.trim()))
    } catch (e: Exception) {
        Decimated.LOG.warn("[Decimated] Couldn't check a signature: {}", e.toString())
        false
    }
}
