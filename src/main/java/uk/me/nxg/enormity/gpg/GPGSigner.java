package uk.me.nxg.enormity.gpg;

import java.io.File;

/**
 * Makes detached, ASCII-armoured signatures with gpg.
 */
public class GPGSigner {
    private final File gpgHome;

    /**
     * @param gpgHome the GPG home directory; null for gpg's default
     */
    public GPGSigner(File gpgHome) {
        this.gpgHome = gpgHome;
    }

    /**
     * Signs the file |data| with the key |identity|.  The passphrase
     * is given to gpg on its standard input.  A failure comes back in
     * the result, whose signature is then null.
     */
    public GPGInformation sign(File data, String identity, String passphrase) {
        return new GPGInformation("sign", gpgHome, passphrase + "\n",
                                  "--pinentry-mode", "loopback", "--passphrase-fd", "0",
                                  "--local-user", identity,
                                  "--armor", "--detach-sign", "--output", "-",
                                  data.getPath());
    }
}
