/*
 * Finds one attribute value in an X.500 principal's name by walking the RFC 2253 string left to
 * right. Each pass takes the text up to '=' as the attribute type, then reads its value, undoing
 * backslash and quote escaping, until an unquoted ',', '+' or ';'. The first type that matches
 * wins. The string is fixed at construction, so repeated lookups read the same text.
 */
package app.tls;

import javax.security.auth.x500.X500Principal;

/**
 * Reads attribute values out of an X.500 name in its RFC 2253 form (most specific attribute first).
 */
final class DistinguishedName {
    private final String dn;

    DistinguishedName(X500Principal principal) {
        dn = principal.getName(X500Principal.RFC2253);
    }

    /**
     * Returns the first (most specific) value of {@code attributeType} (e.g. "cn", case-insensitive),
     * unescaped, or null if the name has no such attribute.
     */
    String findAttribute(String attributeType) {
        // pos always points at the start of an attribute type. Each pass moves it past one value
        // and its separator.
        int pos = 0;
        int length = dn.length();
        while (pos < length) {
            int equals = dn.indexOf('=', pos);
            if (equals < 0) {
                return null;
            }
            String type = dn.substring(pos, equals).trim();
            StringBuilder value = new StringBuilder();
            boolean quoted = false;
            int i = equals + 1;
            // i is declared outside the loop so that, after a break, it still points at the
            // separator and the next pass can start after it.
            for (; i < length; i++) {
                char c = dn.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                } else if (c == '\\' && i + 1 < length) {
                    char next = dn.charAt(i + 1);
                    // A backslash followed by two hex digits becomes one char, so "\41" gives 'A'.
                    // Any other escaped char is kept as it is, so "Foo\,Bar" gives "Foo,Bar" and
                    // the comma does not end the value.
                    if (i + 2 < length && Character.digit(next, 16) >= 0 && Character.digit(dn.charAt(i + 2), 16) >= 0) {
                        value.append((char) Integer.parseInt(dn.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        value.append(next);
                        i++;
                    }
                } else if (!quoted && (c == ',' || c == '+' || c == ';')) {
                    break;
                } else {
                    value.append(c);
                }
            }
            // The type is matched only after its value is read, because i must reach the separator
            // whether or not this attribute is the one wanted.
            if (type.equalsIgnoreCase(attributeType)) {
                return value.toString().trim();
            }
            pos = i + 1;
        }
        return null;
    }
}
