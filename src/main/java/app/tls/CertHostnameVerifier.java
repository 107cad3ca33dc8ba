package app.tls;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

import net.HostAddressUtil;

/**
 * Verifies that a host name matches the names of the peer certificate.
 */
public final class CertHostnameVerifier implements HostnameVerifier {
    /**
     * A shared instance is enough because the verifier keeps no state, and the private constructor
     * below keeps it the only one.
     */
    public static final CertHostnameVerifier INSTANCE = new CertHostnameVerifier();

    private CertHostnameVerifier() {
    }

    /**
     * Get a list of names in the IP and DNS subjectAlternativeNames field of the given X509
     * certificate.
     *
     * @param certificate X509Certificate to read names from
     * @return List of names, possibly empty.
     */
    public static List<String> allSubjectAltNames(X509Certificate certificate) {
        // IP entries come first, then DNS entries, each in the order the certificate lists them.
        List<String> altIpaList = subjectAltNamesOfType(certificate, 7);
        List<String> altDnsList = subjectAltNamesOfType(certificate, 2);
        List<String> names = new ArrayList<>(altIpaList.size() + altDnsList.size());
        names.addAll(altIpaList);
        names.addAll(altDnsList);
        return names;
    }

    // Subject alternative name types: 2 is dNSName, 7 is iPAddress.
    private static List<String> subjectAltNamesOfType(X509Certificate x, int type) {
        List<String> result = new ArrayList<String>();
        try {
            // A certificate without the extension yields null. A parse failure also yields an
            // empty list, so callers see "no names" rather than an exception.
            Collection<List<?>> subjectAltNames = x.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            for (List<?> subjectAltName : subjectAltNames) {
                // Each entry is a [type, value] pair. Short or untyped entries are skipped instead
                // of failing the whole lookup.
                if (subjectAltName == null || subjectAltName.size() < 2) {
                    continue;
                }
                Integer altNameType = (Integer) subjectAltName.get(0);
                if (altNameType == null) {
                    continue;
                }

                if (altNameType.intValue() == type) {
                    // For types 2 and 7 the X509Certificate API returns the value as a String, so
                    // this cast holds for the two types used here.
                    String altName = (String) subjectAltName.get(1);
                    if (altName != null) {
                        result.add(altName);
                    }
                }
            }
            return result;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns true iff {@code hostName} matches the domain name {@code template}.
     *
     * @param hostName  lower-case host name.
     * @param template  domain name pattern from certificate. May be a wildcard pattern such as
     *                  {@code *.android.com}.
     */
    private boolean matchesDnsName(String hostName, String template) {
        // Reject empty names and names with a leading dot or a trailing "..";
        // then make both end in '.' so they compare without special cases.
        if (hostName == null || hostName.length() == 0 || hostName.startsWith(".") || hostName.endsWith("..")
                || template == null || template.length() == 0 || template.startsWith(".") || template.endsWith("..")) {
            // Invalid domain name
            return false;
        }
        // After this step "example.com" and "example.com." compare equal.
        if (!hostName.endsWith(".")) {
            hostName += '.';
        }
        if (!template.endsWith(".")) {
            template += '.';
        }
        // Only the template is lower-cased here. The caller must pass a lower-case hostName.
        template = template.toLowerCase(Locale.US);

        if (!template.contains("*")) {
            // Not a wildcard -- just return if the strings are equal.
            return hostName.equals(template);
        }

        // Wildcard domain matching: *.example.com matches foo.example.com -- only one
        // domain level will be matched.
        if (!template.startsWith("*.") || template.indexOf('*', 1) != -1) {
            // The template must begin with "*." and hold no other wildcard.
            return false;
        }
        // The '*' counts as one character, so the host needs at least one character in the
        // wildcard label. For example, "a.example.com." (14 chars) is the shortest match for
        // "*.example.com." (14 chars).
        if (hostName.length() < template.length()) {
            // Hostname must be at least as long as the cert template.
            return false;
        }
        // This is reached when the template was "*" or "*.".
        if ("*.".equals(template)) {
            // Wildcard template that doesn't have any hostname characters
            return false;
        }

        String suffix = template.substring(1);
        if (!hostName.endsWith(suffix)) {
            // Hostname doesn't match the non-wildcard part of the template.
            return false;
        }
        // Hostname matches the non-wildcard part. Now check that the hostname
        // does not contain a '.' in the wildcard portion. For example, foo
        // .bar.example.com should not match *.example.com.
        int templatePrefixLengthToCheck = hostName.length() - suffix.length();
        // Example: host "foo.bar.example.com." (20 chars) minus suffix ".example.com." (13) leaves
        // a prefix of 7. A '.' is found at index 3, so the match is rejected.
        if (templatePrefixLengthToCheck > 0 && hostName.lastIndexOf('.', templatePrefixLengthToCheck - 1) != -1) {
            // The wildcard portion of the hostname contains a '.'. Reject the match.
            return false;
        }
        return true;
    }

    private boolean verifyByDnsName(String hostName, X509Certificate certificate) {
        // Lower-casing here meets matchesDnsName's precondition. Certificate names are lowered
        // there.
        hostName = hostName.toLowerCase(Locale.US);
        boolean hasDns = false;
        for (String altName : subjectAltNamesOfType(certificate, 2)) {
            hasDns = true;
            if (matchesDnsName(hostName, altName)) {
                return true;
            }
        }

        // The common name is consulted only when the certificate has no dNSName entries at all. If
        // DNS names exist but none match, the CN is ignored.
        if (!hasDns) {
            X500Principal principal = certificate.getSubjectX500Principal();
            // Without DNS names, fall back to the subject's common name.
            String cn = new DistinguishedName(principal).findAttribute("cn");
            if (cn != null) {
                return matchesDnsName(hostName, cn);
            }
        }

        return false;
    }

    private boolean verifyByIpAddress(String ipAddress, X509Certificate certificate) {
        // This is a textual comparison, so two different spellings of the same address (e.g.
        // compressed vs. full IPv6) do not match.
        for (String ip : subjectAltNamesOfType(certificate, 7)) {
            if (ipAddress.equalsIgnoreCase(ip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if {@code certificate} matches {@code host}.
     */
    public boolean verifyHost(String host, X509Certificate certificate) {
        // IP literals are checked only against iPAddress entries, never against DNS names or the
        // CN.
        if (HostAddressUtil.isIpAddress(host)) {
            return verifyByIpAddress(host, certificate);
        }
        return verifyByDnsName(host, certificate);
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            // An unverified peer throws an SSLException subclass here, which counts as a failed
            // match.
            Certificate[] certificates = session.getPeerCertificates();
            // The peer's own certificate is first in the chain. Only that certificate is checked.
            X509Certificate certificate = (X509Certificate) certificates[0];
            return verifyHost(host, certificate);
        } catch (SSLException e) {
            return false;
        }
    }
}
