package models;

import controllers.branding.Branding;

import java.util.ArrayList;
import java.util.List;

import play.data.validation.Constraints;
import play.data.validation.ValidationError;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Form for sending the application's logs to the support: a category of the problem (asked only
 * by brandings that show it), a comment, and how the user wants to be answered. Category and
 * comment are mandatory as far as the branding says so.
 */
@Constraints.Validate
public class SendLogsForm implements Constraints.Validatable<List<ValidationError>> {

	/**
	 * The kinds of problem a user can report.
	 */
	public enum Category {
		LOGIN, BANK_ACCESS, PAYMENTS, ORDERS, STATEMENTS, OTHER
	}

	public String category;
	public String comment;
	public String callMe;
	public String mailMe;
	public boolean acceptPrivacyPolicy;

	/**
	 * The categories as select options: the category's name and its message key, with an empty
	 * option first.
	 */
	public static Seq<Tuple2<String, String>> categoryOptions() {
		List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(Scala.Tuple("", ""));
		for (Category c : Category.values()) {
			result.add(Scala.Tuple(c.name(), "sendlogs.category." + c.name()));
		}
		return Scala.toSeq(result);
	}

	@Override
	public List<ValidationError> validate() {
		List<ValidationError> errors = new ArrayList<>();
		Branding branding = Branding.getBranding();
		if (branding.showCategoryInSendLogs()) {
			if (category == null || category.isBlank()) {
				errors.add(new ValidationError("category", "error.required"));
			} else {
				try {
					Category.valueOf(category);
				} catch (IllegalArgumentException e) {
					errors.add(new ValidationError("category", "error.invalid"));
				}
			}
		}
		if (branding.isSendLogsCommentMandatory() && (comment == null || comment.isBlank())) {
			errors.add(new ValidationError("comment", "error.required"));
		}
		return errors.isEmpty() ? null : errors;
	}

}
