package models;

import play.data.validation.Constraints;

/**
 * Value object for login form.
 */
public class LoginForm extends EncryptedForm {

    public LoginForm() {
        super();
    }

    @Constraints.Required
    public String username;
    public String password;

    /**
     * @param userName user name to prefill
     * @return Build the LoginForm with an empty password
     */
    public static LoginForm getFormForUser(final String userName) {
        // The prefilled form carries only the user name, never a password.
        LoginForm u = new LoginForm();
        u.username = userName;
        u.password = "";
        return u;
    }

}
