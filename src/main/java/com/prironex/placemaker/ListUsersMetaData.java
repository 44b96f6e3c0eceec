package com.prironex.placemaker;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A user a list is shared with: email and type ("e" editor, "c" commenter, "r" reader).
 */
public class ListUsersMetaData {

    public String email;
    public String type;

    /**
     * The email in lower case with each '.' replaced by ',' (cloud keys cannot hold '.'), so
     * "Ann.Lee@Example.com" gives "ann,lee@example,com".
     */
    public static String getLowerCasePeriodReplacedEmail(String email) {
        return email.toLowerCase().replace('.', ',');
    }

    @JsonIgnore
    public String getLowerCasePeriodReplacedEmail() {
        return getLowerCasePeriodReplacedEmail(email);
    }
}
