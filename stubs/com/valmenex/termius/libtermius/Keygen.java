package com.valmenex.termius.libtermius;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.nio.charset.StandardCharsets;

/**
 * Replacement for the SSH core (see SshClient): key checks, through JSch.
 */
public final class Keygen {

    private Keygen() {
    }

    /**
     * True when the passphrase opens the key, or the key needs none; false for a wrong one or
     * text that is no key.
     */
    public static boolean checkPrivateKeyEncryptedWithPassword(String privateKey, String passphrase) {
        try {
            KeyPair keyPair = KeyPair.load(new JSch(), privateKey.getBytes(StandardCharsets.UTF_8), null);
            return !keyPair.isEncrypted()
                    || passphrase != null && keyPair.decrypt(passphrase.getBytes(StandardCharsets.UTF_8));
        } catch (JSchException e) {
            return false;
        }
    }
}
