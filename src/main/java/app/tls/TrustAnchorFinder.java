/*
 * Finds the CA certificate that signed a given certificate. One way calls the trust manager's own
 * lookup method through reflection; the other searches a fixed set of CA certificates.
 * fromTrustManager tries reflection first and falls back to the trust manager's accepted issuers
 * when its class does not declare that method. Both finders return null when no issuer is found.
 * Each defines equals and hashCode over the state it searches, so two finders built from the same
 * source compare equal.
 */
package app.tls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Finds the trust anchor certificate according to a {@link X509TrustManager}
 * or a set of CA certificates.
 */
public abstract class TrustAnchorFinder {
    public static TrustAnchorFinder fromTrustManager(X509TrustManager trustManager) {
        try {
            // getDeclaredMethod searches only the trust manager's own class, not its superclasses,
            // so a subclass of a class that declares the method takes the fallback.
            Method method = trustManager.getClass().getDeclaredMethod("findTrustAnchorByIssuerAndSignature",
                    X509Certificate.class);
            // Access is opened so a non-public method can be invoked; after this an
            // IllegalAccessException is not expected, hence the AssertionError below.
            method.setAccessible(true);
            return new ReflectiveTrustAnchorFinder(trustManager, method);
        } catch (NoSuchMethodException ignored) {
        }

        // Fall back to the trust manager's accepted issuers.
        return fromCertificates(trustManager.getAcceptedIssuers());
    }

    public static TrustAnchorFinder fromCertificates(X509Certificate... certificates) {
        return new MapTrustAnchorFinder(certificates);
    }

    /**
     * Returns the trusted certificate that issued {@code cert}, or null if none is found.
     */
    public abstract X509Certificate findTrustAnchor(X509Certificate cert);

    static final class ReflectiveTrustAnchorFinder extends TrustAnchorFinder {
        private final Method findMethod;
        private final X509TrustManager trustManager;

        ReflectiveTrustAnchorFinder(X509TrustManager trustManager, Method m) {
            findMethod = m;
            this.trustManager = trustManager;
        }

        @Override
        public X509Certificate findTrustAnchor(X509Certificate cert) {
            try {
                // TrustAnchor.getTrustedCert is null when the anchor was built from a name and
                // key, so this path can return null even when an anchor exists.
                TrustAnchor anchor = (TrustAnchor) findMethod.invoke(trustManager, cert);
                return anchor != null ? anchor.getTrustedCert() : null;
            } catch (IllegalAccessException e) {
                throw new AssertionError();
            } catch (InvocationTargetException ignored) {
            }
            return null;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof ReflectiveTrustAnchorFinder)) {
                return false;
            }

            ReflectiveTrustAnchorFinder that = (ReflectiveTrustAnchorFinder) obj;
            return trustManager.equals(that.trustManager) && findMethod.equals(that.findMethod);
        }

        @Override
        public int hashCode() {
            return trustManager.hashCode() + findMethod.hashCode() * 31;
        }
    }

    /**
     * Finds a trust anchor among the given CA certificates. Maintains a mapping
     * from
     * subject name to potential CA certificates.
     */
    static final class MapTrustAnchorFinder extends TrustAnchorFinder {
        /**
         * Keyed by subject because a certificate's issuer name is matched against CA subjects.
         * Several CAs can share a subject, and the linked collections try them in the order given.
         */
        private final Map<X500Principal, Set<X509Certificate>> bySubject = new LinkedHashMap<X500Principal, Set<X509Certificate>>();

        public MapTrustAnchorFinder(X509Certificate... caCertificates) {
            for (X509Certificate caCertificate : caCertificates) {
                X500Principal subject = caCertificate.getSubjectX500Principal();
                Set<X509Certificate> subjectCertificates = bySubject.get(subject);
                if (subjectCertificates == null) {
                    // Each set starts with capacity 1 and grows as more certificates share the
                    // subject.
                    subjectCertificates = new LinkedHashSet<X509Certificate>(1);
                    bySubject.put(subject, subjectCertificates);
                }
                subjectCertificates.add(caCertificate);
            }
        }

        @Override
        public X509Certificate findTrustAnchor(X509Certificate cert) {
            // Only CAs whose subject equals this certificate's issuer are candidates; an unknown
            // issuer returns null at once.
            Set<X509Certificate> subjectCaCerts = bySubject.get(cert.getIssuerX500Principal());
            if (subjectCaCerts == null) {
                return null; // No potential CA certificates found.
            }

            // Candidates are tried in insertion order. The first one whose public key verifies the
            // signature wins, and any failure, such as a bad signature or an unsupported key,
            // moves on to the next.
            for (X509Certificate caCert : subjectCaCerts) {
                PublicKey publicKey = caCert.getPublicKey();
                try {
                    cert.verify(publicKey);
                    return caCert; // The certificate is signed by this CA.
                } catch (Exception ignored) {
                    // Keep trying.
                }
            }
            return null;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality compares the whole subject map, so finders built from the same CA
            // certificates compare equal.
            return obj == this || obj instanceof MapTrustAnchorFinder && ((MapTrustAnchorFinder) obj).bySubject
                    .equals(bySubject);
        }

        @Override
        public int hashCode() {
            return bySubject.hashCode();
        }
    }
}
