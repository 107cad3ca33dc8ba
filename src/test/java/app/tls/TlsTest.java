/*
 * Unit tests of the TLS helpers on PEM certificates loaded from the test classpath. One group
 * covers CertHostnameVerifier, which matches host names against subject alternative names and the
 * common name. The other covers TrustAnchorFinder, which picks the issuing CA from a list or from
 * a trust manager built over a key store. The assertions pin the wildcard, IP, case and fallback
 * rules without a live connection.
 */
package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

/** Host names checked against certificates, and trust anchors found among CA certificates (test data in tls/). */
public class TlsTest {
    private static X509Certificate load(String name) throws Exception {
        // try-with-resources closes the stream once the certificate is parsed.
        try (InputStream in = TlsTest.class.getResourceAsStream("/tls/" + name + ".pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void hostMatchesDnsWildcardAndIpNames() throws Exception {
        X509Certificate leaf = load("leaf");
        CertHostnameVerifier v = CertHostnameVerifier.INSTANCE;
        // The names come back in certificate order, IP entries included.
        assertEquals(Arrays.asList("127.0.0.1", "speaker.example.com", "*.wild.example.com"),
                CertHostnameVerifier.allSubjectAltNames(leaf));
        // Matching ignores case.
        assertTrue(v.verifyHost("Speaker.Example.com", leaf));
        assertTrue(v.verifyHost("a.wild.example.com", leaf));
        // A wildcard covers exactly one label: neither two labels nor the bare parent domain
        // match.
        assertFalse(v.verifyHost("a.b.wild.example.com", leaf));
        assertFalse(v.verifyHost("wild.example.com", leaf));
        assertTrue(v.verifyHost("127.0.0.1", leaf));
        // IP names match exactly, with no wildcard or prefix rules.
        assertFalse(v.verifyHost("127.0.0.2", leaf));
        // DNS names present: the common name is not consulted.
        assertFalse(v.verifyHost("ignored.example.com", leaf));
    }

    @Test
    public void commonNameCountsOnlyWithoutDnsNames() throws Exception {
        X509Certificate cnOnly = load("cn");
        // A certificate without DNS names falls back to its common name.
        assertTrue(CertHostnameVerifier.INSTANCE.verifyHost("cn-only.example.com", cnOnly));
        assertFalse(CertHostnameVerifier.INSTANCE.verifyHost("other.example.com", cnOnly));
    }

    @Test
    public void trustAnchorIsTheCaWhoseKeySigned() throws Exception {
        X509Certificate ca = load("ca"), sameNameCa = load("ca2"), leaf = load("leaf");
        // Two CAs share a subject name; the one whose key verifies the leaf's signature wins, even
        // though the other is listed first.
        assertSame(ca, TrustAnchorFinder.fromCertificates(sameNameCa, ca).findTrustAnchor(leaf));
        // A matching name alone is not enough: without the signing key, nothing is found.
        assertNull(TrustAnchorFinder.fromCertificates(sameNameCa).findTrustAnchor(leaf));
        assertNull(TrustAnchorFinder.fromCertificates(leaf).findTrustAnchor(ca)); // no CA of that name

        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store to hold the CA.
        store.load(null, null);
        store.setCertificateEntry("ca", ca);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        X509TrustManager tm = (X509TrustManager) factory.getTrustManagers()[0];
        // Compared by equality, not identity, here.
        assertEquals(ca, TrustAnchorFinder.fromTrustManager(tm).findTrustAnchor(leaf));
    }
}
