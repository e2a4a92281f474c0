/*
 * Builds TLS socket factories. getSslSocketFactory turns optional certificate streams into trust
 * managers and an optional BKS key store into key managers, then initialises a TLS SSLContext with
 * both. A null array from either helper lets the installed providers supply the default for that
 * side. Checked security and IO errors come out as IllegalStateException, so callers only see
 * unchecked failures.
 */
package com.nortaria.client.okhttp;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSLSocketFactory for CommonOkHttpClient.setCertificates.
 */
public class HttpsUtils {

    /**
     * The platform's default factory: server certificates are checked against the system CAs.
     */
    public static SSLSocketFactory getSslSocketFactory() {
        return getSslSocketFactory(null, null, null);
    }

    /**
     * @param certificates X.509 certificates (PEM or DER) to trust instead of the system CAs; null
     *                     or empty keeps the system CAs. Each stream is closed after reading.
     * @param bksFile      client key store (BKS) for client authentication, or null
     * @param password     password of bksFile
     */
    public static SSLSocketFactory getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            TrustManager[] trustManagers = prepareTrustManager(certificates);
            KeyManager[] keyManagers = prepareKeyManager(bksFile, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The null SecureRandom lets the platform choose its default source of randomness.
            sslContext.init(keyManagers, trustManagers, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HttpsUtils: " + e, e);
        } catch (IOException e) {
            throw new IllegalStateException("HttpsUtils: " + e, e);
        }
    }

    private static TrustManager[] prepareTrustManager(InputStream[] certificates)
            throws GeneralSecurityException, IOException {
        if (certificates == null || certificates.length == 0) {
            return null;
        }
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) creates an empty in-memory key store, so only the given certificates end up
        // trusted.
        keyStore.load(null);
        int index = 0;
        for (InputStream certificate : certificates) {
            // Null entries are skipped without using up an alias number, so aliases run cert0,
            // cert1, and so on over the non-null streams in order.
            if (certificate == null) continue;
            try {
                keyStore.setCertificateEntry("cert" + (index++), certificateFactory.generateCertificate(certificate));
            } finally {
                // The stream is closed even when parsing fails. The CertificateException then
                // leaves getSslSocketFactory as IllegalStateException.
                certificate.close();
            }
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        return trustManagerFactory.getTrustManagers();
    }

    private static KeyManager[] prepareKeyManager(InputStream bksFile, String password)
            throws GeneralSecurityException, IOException {
        if (bksFile == null) {
            return null;
        }
        // The same password opens the key store and unlocks the keys inside it.
        char[] pass = (password != null) ? password.toCharArray() : null;
        // BKS is the Bouncy Castle key store format that Android's providers read.
        KeyStore clientKeyStore = KeyStore.getInstance("BKS");
        try {
            clientKeyStore.load(bksFile, pass);
        } finally {
            bksFile.close();
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(clientKeyStore, pass);
        return keyManagerFactory.getKeyManagers();
    }
}
