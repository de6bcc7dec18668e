package com.gardario;

/**
 * One account of a signed-in user, as the sign-in service lists it. accountType is "xc" (url,
 * username and password of a panel) or "m3u" (m3uUrl and m3uEpgUrl given directly).
 */
public class UserAccountModel {
    /**
     * When InfaValidateLoginTask builds one, m3uUrl and m3uEpgUrl are "" rather than null if the
     * service omitted them.
     */
    public String accountName, username, password, url, accountType, m3uUrl, m3uEpgUrl;

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
