/*
 * An immutable holder for the three strings that DatabaseHandler.GetUser reads back. The
 * constructor stores them as given, with no checks, so any of them may be null.
 */
package com.synolix.xciptv;

/**
 * The signed-in account: the server is its base URL, without a trailing slash.
 */
public class User {

    private final String username;
    private final String password;
    private final String server;

    public User(String username, String password, String server) {
        this.username = username;
        this.password = password;
        this.server = server;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getServer() {
        return server;
    }
}
