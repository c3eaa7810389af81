/*
 * A response object filled only through setters, with no getters declared here. It keeps one
 * acceptance flag for each submitted field (email, login name, password and its confirmation) and
 * the created user's id, username, first and last name and email as strings.
 */
package com.garrotor.amreader.model;

/** The registration answer: which fields the server accepted, and the new user. */
public class AccountInfo extends ApiResponse {
    /**
     * Booleans default to false, so a flag never set reads as not accepted.
     */
    private boolean emailInfo, loginNameInfo, passwordInfo, passwordConfirmInfo;
    private String id, username, firstName, lastName, email;

    public void setEmailInfo(boolean emailInfo) { this.emailInfo = emailInfo; }
    public void setLoginNameInfo(boolean loginNameInfo) { this.loginNameInfo = loginNameInfo; }
    public void setPasswordInfo(boolean passwordInfo) { this.passwordInfo = passwordInfo; }
    public void setPasswordConfirmInfo(boolean passwordConfirmInfo) { this.passwordConfirmInfo = passwordConfirmInfo; }
    public void setId(String id) { this.id = id; }
    public void setUsername(String username) { this.username = username; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public void setEmail(String email) { this.email = email; }
}
