package com.dropbox.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Dropbox server (not the vendor's code): one account kept in a folder on this
 * machine, so app runs that share the folder share the account. The folder is named by the system
 * property "dropbox.standin.dir" (default "target/dropbox-standin" under the working directory);
 * API paths map to files and folders under it, "" and "/" being its root. Granted tokens are kept
 * one a line in ".standin/tokens", a folder that listings do not show. The account's e-mail and
 * display name come from "dropbox.standin.email" and "dropbox.standin.name".
 */
public class StandInServer {
    public static final String STATE_FOLDER = ".standin";

    public static File root() {
        return new File(System.getProperty("dropbox.standin.dir", "target/dropbox-standin"));
    }

    public static File stateFolder() {
        File folder = new File(root(), STATE_FOLDER);
        folder.mkdirs();
        return folder;
    }

    public static String email() {
        return System.getProperty("dropbox.standin.email", "account@example.com");
    }

    public static String displayName() {
        return System.getProperty("dropbox.standin.name", "Stand-in Account");
    }

    public static File file(String path) {
        String relative = path == null ? "" : path.replaceAll("^/+|/+$", "");
        return relative.length() == 0 ? root() : new File(root(), relative);
    }

    public static synchronized String grantToken() throws DbxException {
        List<String> tokens = readTokens();
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        writeTokens(tokens);
        return token;
    }

    public static synchronized void revokeToken(String token) throws DbxException {
        check(token);
        List<String> tokens = readTokens();
        tokens.remove(token);
        writeTokens(tokens);
    }

    public static boolean accepts(String token) {
        try {
            check(token);
            return true;
        } catch (DbxException e) {
            return false;
        }
    }

    public static synchronized void check(String token) throws DbxException {
        if (token == null || !readTokens().contains(token)) {
            throw new DbxException("invalid_access_token");
        }
    }

    private static List<String> readTokens() throws DbxException {
        File file = new File(stateFolder(), "tokens");
        try {
            return file.exists() ? new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) : new ArrayList<String>();
        } catch (IOException e) {
            throw new DbxException("can't read tokens", e);
        }
    }

    private static void writeTokens(List<String> tokens) throws DbxException {
        try {
            Files.write(new File(stateFolder(), "tokens").toPath(), tokens, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DbxException("can't write tokens", e);
        }
    }
}
