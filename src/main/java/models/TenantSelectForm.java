package models;

import play.data.validation.Constraints;

/**
 * Form with the choice of one tenant, e.g. the tenant a recipient or originator is copied to.
 */
public class TenantSelectForm {

	@Constraints.Required
	public Integer tenantId;

}
