/*
 * Makes syntactic checks only, with no lookups. isIpAddress strips brackets, then hands the text
 * to the IPv6 parser when it contains a colon and to the IPv4 parser otherwise. The IPv6 parser
 * reuses the IPv4 one for an embedded dotted tail.
 */
package net;

/**
 * Tells IP address literals apart from host names.
 */
public final class HostAddressUtil {
    private HostAddressUtil() {
    }

    /** True for a dotted IPv4 address or an IPv6 literal (optionally in brackets). */
    public static boolean isIpAddress(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return host.indexOf(':') >= 0 ? isIpv6(host) : isIpv4(host);
    }

    private static boolean isIpv4(String host) {
        // Limit -1 keeps trailing empty parts, so "1.2.3." splits into four parts with an empty
        // last one and is rejected.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // At most three digits keeps parseInt in range; values such as 256 or 999 then fail
            // the 255 check.
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i))) {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    private static boolean isIpv6(String host) {
        // A zone suffix such as %eth0 is dropped before the groups are checked.
        int zone = host.indexOf('%');
        if (zone >= 0) {
            host = host.substring(0, zone);
        }
        int compressed = host.indexOf("::");
        // A second "::" is rejected; starting the search one past the first also catches ":::".
        if (compressed >= 0 && host.indexOf("::", compressed + 1) >= 0) {
            return false;
        }
        String[] groups = host.split(":", -1);
        int count = 0;
        for (int i = 0; i < groups.length; i++) {
            String group = groups[i];
            if (group.isEmpty()) {
                continue;
            }
            if (i == groups.length - 1 && group.indexOf('.') >= 0) {
                if (!isIpv4(group)) {
                    return false;
                }
                count += 2;
                continue;
            }
            if (group.length() > 4) {
                return false;
            }
            for (int j = 0; j < group.length(); j++) {
                if (Character.digit(group.charAt(j), 16) < 0) {
                    return false;
                }
            }
            count++;
        }
        // With "::", the written groups must number fewer than eight (fe80::1 counts 2). Without
        // it, exactly eight are required and the address may not start or end with a colon.
        return compressed >= 0 ? count < 8 : count == 8 && !host.startsWith(":") && !host.endsWith(":");
    }
}
