// Stand-in for the security library's Base58 codec, which no registry serves; see README.
package org.jfrog.security.crypto;

import io.github.novacrypto.base58.Base58;

/** Base58 encoding, handed on to the Base58 package. */
public final class JFrogBase58 {

    private JFrogBase58() {
    }

    public static String encode(byte[] bytes) {
        return Base58.base58Encode(bytes);
    }
}
