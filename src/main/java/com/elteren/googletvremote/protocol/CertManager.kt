package com.elteren.googletvremote.protocol

import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The app's client identity: an RSA key pair and a self-signed certificate, made once and kept in
 * [filesDir] so that a pairing with a TV lasts across starts.
 */
class CertManager(private val filesDir: File) {
    private val keyStoreFile = File(filesDir, "atv_client.p12")
    private lateinit var clientCert: X509Certificate

    /** Presents the client certificate and accepts the TV's self-signed one. */
    lateinit var sslContext: SSLContext
        private set

    @Synchronized
    fun ensureInitialized() {
        if (::sslContext.isInitialized) return
        val keyStore = KeyStore.getInstance("PKCS12")
        if (keyStoreFile.exists()) {
            keyStoreFile.inputStream().use { keyStore.load(it, PASSWORD) }
        } else {
            keyStore.load(null, null)
            val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val now = System.currentTimeMillis()
            val subject = X500Name("CN=Google TV Remote")
            val holder = JcaX509v3CertificateBuilder(
                subject, BigInteger.valueOf(now), Date(now - DAY_MS), Date(now + 3650 * DAY_MS), subject, keyPair.public
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
            val cert = JcaX509CertificateConverter().getCertificate(holder)
            keyStore.setKeyEntry(ALIAS, keyPair.private, PASSWORD, arrayOf(cert))
            filesDir.mkdirs()
            keyStoreFile.outputStream().use { keyStore.store(it, PASSWORD) }
        }
        clientCert = keyStore.getCertificate(ALIAS) as X509Certificate
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }.keyManagers
        sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf(AcceptAnyCertificate), null) }
    }

    /**
     * SHA-256 over the client's RSA modulus and exponent, the TV's modulus and exponent, and the
     * last 4 hex characters of the PIN as 2 bytes.
     */
    fun computePairingSecretHash(serverCert: X509Certificate, pin: String): ByteArray {
        ensureInitialized()
        val client = clientCert.publicKey as RSAPublicKey
        val server = serverCert.publicKey as RSAPublicKey
        val digest = MessageDigest.getInstance("SHA-256")
        for (n in listOf(client.modulus, client.publicExponent, server.modulus, server.publicExponent)) {
            val b = n.toByteArray()
            // BigInteger adds a zero sign byte when the top bit is set; the hash takes the magnitude.
            if (b.size > 1 && b[0].toInt() == 0) digest.update(b, 1, b.size - 1) else digest.update(b)
        }
        digest.update(pin.takeLast(4).chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        return digest.digest()
    }

    /** TVs present self-signed certificates, so any certificate is accepted. */
    private object AcceptAnyCertificate : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    private companion object {
        const val ALIAS = "atv_client"
        val PASSWORD = "atv_client".toCharArray()
        const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
