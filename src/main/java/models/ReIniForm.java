package models;

import de.businesslogics.ebics.schema.types.SignatureVersion;

import play.data.validation.Constraints;

/**
 * Form for initialising a bank access again with new keys: the EBICS user id, the signature
 * version and key lengths, on top of the password fields.
 */
public class ReIniForm extends PasswordForm {

	@Constraints.Required
	public String userId;

	@Constraints.Required
	public SignatureVersion signatureVersion = SignatureVersion.A006;

	/**
	 * Key lengths are in bits, limited to 2048 to 4096, with 4096 as the default.
	 */
	@Constraints.Min(2048)
	@Constraints.Max(4096)
	@Constraints.Required
	public int sigKeyLength = 4096;

	@Constraints.Min(2048)
	@Constraints.Max(4096)
	@Constraints.Required
	public int authKeyLength = 4096;

	@Constraints.Min(2048)
	@Constraints.Max(4096)
	@Constraints.Required
	public int encKeyLength = 4096;

}
