package uk.me.nxg.enormity.gpg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What one run of gpg gave: the action, the signature that was made
 * or checked, the signature status and validity from gpg's status
 * lines, and what gpg wrote on its standard error.
 * <p>
 * The command is the value of the system property gpg.binary, else
 * "gpg".  It is given --homedir when a GPG home directory is given,
 * and otherwise uses gpg's own default (GNUPGHOME).
 */
public class GPGInformation {

    private static final String STATUS_PREFIX = "[GNUPG:] ";
    private static final List<String> SIGNATURE_STATUSES
        = Arrays.asList("GOODSIG", "BADSIG", "ERRSIG", "EXPSIG", "EXPKEYSIG", "REVKEYSIG");

    private final String action;
    private final String signature;
    private String signatureStatus = null;
    private String validity = null;
    private final String stderr;

    /** gpg's exit status, or -1 when it could not be run */
    final int exitStatus;

    /**
     * Runs gpg in batch mode with the given arguments, writing
     * |input| on its standard input.
     * @param action "sign" or "verify"
     * @param gpgHome the GPG home directory; may be null
     * @param input text for gpg's standard input: the passphrase when
     *     signing, the signature when verifying
     * @param args gpg's arguments after --batch and --homedir
     */
    GPGInformation(String action, File gpgHome, String input, String... args) {
        this.action = action;
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("gpg.binary", "gpg"));
        command.add("--batch");
        if (gpgHome != null) {
            command.add("--homedir");
            command.add(gpgHome.getPath());
        }
        command.addAll(Arrays.asList(args));

        String output = "";
        String errors;
        int status;
        try {
            Process process = new ProcessBuilder(command).start();
            // stderr is read on its own thread, so that neither stream can block the other
            ByteArrayOutputStream errorBytes = new ByteArrayOutputStream();
            Thread errorReader = new Thread(() -> copy(process.getErrorStream(), errorBytes));
            errorReader.start();
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(input.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // gpg stopped before reading its input; its exit status and stderr say why
            }
            ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
            copy(process.getInputStream(), outputBytes);
            status = process.waitFor();
            errorReader.join();
            output = outputBytes.toString(StandardCharsets.UTF_8);
            errors = errorBytes.toString(StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            status = -1;
            errors = "Can't run " + command.get(0) + ": " + e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            status = -1;
            errors = "Interrupted waiting for " + command.get(0);
        }
        this.exitStatus = status;
        this.stderr = errors;

        for (String line : output.split("\n")) {
            if (line.startsWith(STATUS_PREFIX)) {
                String keyword = line.substring(STATUS_PREFIX.length()).split(" ")[0];
                if (SIGNATURE_STATUSES.contains(keyword)) {
                    signatureStatus = keyword;
                } else if (keyword.startsWith("TRUST_")) {
                    validity = keyword.substring("TRUST_".length());
                }
            }
        }
        if (action.equals("verify")) {
            this.signature = input;
        } else {
            this.signature = (status == 0 ? output : null);
        }
    }

    private static void copy(InputStream in, OutputStream out) {
        try (InputStream is = in) {
            is.transferTo(out);
        } catch (IOException e) {
            // the stream ends with the process
        }
    }

    /** Returns "sign" or "verify" */
    public String getAction() {
        return action;
    }

    /**
     * Returns the ASCII-armoured detached signature that was made or
     * checked, or null when signing failed.
     */
    public String getSignature() {
        return signature;
    }

    /**
     * Returns the keyword of gpg's status line for the signature
     * (GOODSIG, BADSIG, ERRSIG, EXPSIG, EXPKEYSIG or REVKEYSIG), or
     * null when there was none.
     */
    public String getSignatureStatus() {
        return signatureStatus;
    }

    /**
     * Returns the trust level from gpg's TRUST_ status line, such as
     * ULTIMATE, or null when there was none.
     */
    public String getValidity() {
        return validity;
    }

    /** Returns what gpg wrote on standard error, or why it could not be run */
    public String getStderr() {
        return stderr;
    }
}
