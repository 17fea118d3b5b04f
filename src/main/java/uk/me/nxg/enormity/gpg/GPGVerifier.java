package uk.me.nxg.enormity.gpg;

import java.io.File;

/**
 * Checks detached signatures with gpg.
 */
public class GPGVerifier {
    private final File gpgHome;

    /** The result of the last verification */
    private GPGInformation result = null;

    /**
     * @param gpgHome the GPG home directory; null for gpg's default
     */
    public GPGVerifier(File gpgHome) {
        this.gpgHome = gpgHome;
    }

    /**
     * Checks the ASCII-armoured detached |signature| against the file
     * |data|.  The status and validity come from gpg's status lines.
     */
    public GPGInformation verifyDetails(File data, String signature) {
        result = new GPGInformation("verify", gpgHome, signature,
                                    "--status-fd", "1", "--verify", "-", data.getPath());
        return result;
    }

    /** True when gpg verified the last signature given to {@link #verifyDetails} */
    public boolean completedOK() {
        return result != null && result.exitStatus == 0;
    }
}
