/*
 * The user's profile as plain strings, which AccountManager saves and restores field by field.
 */
package com.garrotor.amreader.model;

public class UserInfo {
    private String userId, userName, firstName, lastName, email, password;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    /** First and last name, or null when neither is set. */
    public String getDisplayName() {
        // A missing part counts as empty, and trim removes the joining space. Example: first "Ann"
        // with last null gives "Ann"; with both null the result is "", which is returned as null.
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return name.length() == 0 ? null : name;
    }
}
