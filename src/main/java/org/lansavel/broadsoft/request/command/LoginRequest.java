/*
 * Login command that selects the LoginRequest template; LoginRequestBase formats it with the user
 * id and signed password.
 */
package org.lansavel.broadsoft.request.command;

/**
 * Represents LoginRequest OCI command.
 *
 */
public class LoginRequest extends LoginRequestBase {

    public LoginRequest(String userId, String signedPassword) {
        super(Type.LOGIN_REQUEST, userId, signedPassword);
    }
}
