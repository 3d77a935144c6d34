package models;

import play.data.validation.Constraints;

/**
 * Value object for the setup form: the workspace folder.
 */
public class SetupForm {

    @Constraints.Required
    public String workspaceDir;

}
