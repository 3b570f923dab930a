/*
 * Answers java.net authentication requests with the username and password fixed at construction,
 * turning the password into a char array on every request.
 */
package com.bradavo.yaapmoney.utils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class YaapAuthenticator extends Authenticator {
    private String username;
    private String password;

    public YaapAuthenticator(String username, String pass){
        this.username = username;
        this.password = pass;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication(){
        return new PasswordAuthentication(this.username,this.password.toCharArray());
    }
}
