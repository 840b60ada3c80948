/*
 * Login command that selects the 14sp4 template through LoginRequestBase, filled with the same
 * user id and signed password arguments.
 */
package org.lansavel.broadsoft.request.command;

/**
 * Represents LoginRequest14sp4 OCI command.
 *
 */
public class LoginRequest14sp4 extends LoginRequestBase {

    public LoginRequest14sp4(String userId, String signedPassword) {
        super(Type.LOGIN_REQUEST_14_SP_4, userId, signedPassword);
    }
}
