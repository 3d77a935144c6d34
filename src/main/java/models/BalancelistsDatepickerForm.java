/*
 * Binds a balance-list date choice (start date, number of dates, sort direction) and supplies view
 * helpers: the sort-direction options as value/label pairs, checks whether a stored direction
 * means ascending, and an HTML example text. The direction is stored as an enum constant name, so
 * both isDateAsc variants compare against ASC.name(). Both treat a missing value as ascending.
 */
package models;

import de.businesslogics.banking.api.BankingApiMessages;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

public class BalancelistsDatepickerForm {
	public Date dateFrom;
	public Integer dateCount;
	/**
	 * Defaults to "ASC", so a new form sorts ascending until the user picks otherwise.
	 */
	public String dateSort = DATE_COL_OPTION.ASC.name();

	public static enum DATE_COL_OPTION { ASC, DESC }

	/**
	 * Each pair is (enum name, localized label), and the enum name is the submitted value that
	 * isDateAsc later compares.
	 */
	public static Seq<Tuple2<String, String>> getDateSortOptions(Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(Scala.Tuple(DATE_COL_OPTION.ASC.name(), messages.at("balancelists.datecol.asc")));
		result.add(Scala.Tuple(DATE_COL_OPTION.DESC.name(), messages.at("balancelists.datecol.desc")));
		return Scala.toSeq(result);
	}

	public boolean isDateAsc() {
		if (dateSort != null) {
			return DATE_COL_OPTION.ASC.name().equals(dateSort);
		} else {
			return true;
		}
	}

	public String getDateSortForProperty() {
		return dateSort;
	}

	/**
	 * Unlike the instance method, this one also treats an empty string as ascending. Any other
	 * value, such as "DESC" or lowercase "asc", yields false.
	 */
	public static boolean isDateAsc(String property) {
		if (property != null && !property.isEmpty()) {
			return DATE_COL_OPTION.ASC.name().equals(property);
		} else {
			return true;
		}
	}

	/**
	 * Builds two paragraphs with the ids datesort-example-asc and datesort-example-desc that share
	 * the same label prefix. They differ only in listing today, tomorrow and the day after in
	 * ascending or in reverse order.
	 */
	public static String getExample(Messages messages) {
		Locale locale = messages.lang().locale();

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		Date date1 = c.getTime();
		// Adding to Calendar.DATE carries over month and year ends, so 31 January becomes 1
		// February.
		c.add(Calendar.DATE, 1);
		Date date2 = c.getTime();
		c.add(Calendar.DATE, 1);
		Date date3 = c.getTime();

		String d1 = Utils.getDatePickerFormattedDate(locale, date1);
		String d2 = Utils.getDatePickerFormattedDate(locale, date2);
		String d3 = Utils.getDatePickerFormattedDate(locale, date3);

		StringBuilder result = new StringBuilder();

		StringBuilder part1 = new StringBuilder();
		part1.append(BankingApiMessages.getString(locale, "GeneralMessages.example")).append(": ");
		part1.append(BankingApiMessages.getString(locale, "GeneralMessages.openingDate")).append(": ").append(d1).append(", ");
		// The count is fixed at 3 to match the three example dates listed below.
		part1.append(BankingApiMessages.getString(locale, "GeneralMessages.dateCount")).append(": 3").append(", ").append("<br>");
		part1.append(messages.at("balancelists.datecol")).append(": ");

		result.append("<p id=").append("datesort-example-asc").append(">").append(part1.toString());
		result.append(messages.at("balancelists.datecol.asc")).append("<br>");
		result.append(d1).append(", ").append(d2).append(", ").append(d3).append("</p>");

		result.append("<p id=").append("datesort-example-desc").append(">").append(part1.toString());
		result.append(messages.at("balancelists.datecol.desc")).append("<br>");
		result.append(d3).append(", ").append(d2).append(", ").append(d1).append("</p>");

		return result.toString();
	}
}
