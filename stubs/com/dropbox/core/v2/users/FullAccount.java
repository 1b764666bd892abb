package com.dropbox.core.v2.users;

/**
 * Stand-in for the Dropbox SDK's FullAccount (not the vendor's code): the account's e-mail and name.
 */
public class FullAccount {
    private final String email;
    private final Name name;

    public FullAccount(String email, Name name) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public Name getName() {
        return name;
    }
}
