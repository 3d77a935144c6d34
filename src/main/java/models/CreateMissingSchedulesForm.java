package models;

import controllers.FetchSchedule.SchedulerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Form for creating the fetch schedules a bank user lacks. selectedSchedules is keyed by bank id
 * and scheduler type id ("12_statements"); each entry says whether that schedule is to be created
 * and how often it fetches.
 */
public class CreateMissingSchedulesForm {

	/**
	 * How often a created schedule fetches: hourly on working days from 6 to 17 o'clock, daily on
	 * working days at 6 o'clock, or on the first day of each month at 6 o'clock.
	 */
	public enum Frequency {
		FREQUENCY_HOURLY, FREQUENCY_DAILY, FREQUENCY_MONTHLY
	}

	/**
	 * Whether one missing schedule is to be created, and its frequency (name of a
	 * {@link Frequency}).
	 */
	public static class ScheduleParameters {

		private static final String SEPARATOR = ";";

		public boolean selected;
		public String frequency;

		public ScheduleParameters() {
		}

		public ScheduleParameters(boolean selected, String frequency) {
			this.selected = selected;
			this.frequency = frequency;
		}

		/**
		 * Reads parameters from their text form (see {@link #toString()}); a missing or
		 * unreadable text gives unselected parameters without a frequency.
		 */
		public static ScheduleParameters fromString(String text) {
			if (text == null || text.isEmpty()) {
				return new ScheduleParameters();
			}
			int separator = text.indexOf(SEPARATOR);
			if (separator < 0) {
				return new ScheduleParameters(Boolean.parseBoolean(text.trim()), null);
			}
			String frequency = text.substring(separator + SEPARATOR.length()).trim();
			return new ScheduleParameters(Boolean.parseBoolean(text.substring(0, separator).trim()), frequency.isEmpty() ? null : frequency);
		}

		/**
		 * The text form a page shows for the parameters, e.g. "true;FREQUENCY_DAILY".
		 */
		@Override
		public String toString() {
			return selected + SEPARATOR + (frequency == null ? "" : frequency);
		}
	}

	public Map<String, ScheduleParameters> selectedSchedules = new HashMap<>();

	/**
	 * The frequency a missing schedule of the type is offered with: advices, protocols and
	 * notifications arrive during the day and are fetched hourly, everything else once a day.
	 */
	public static Frequency getDefaultFrequencyForSchedulerType(SchedulerType schedulerType) {
		if (schedulerType == null) {
			return Frequency.FREQUENCY_DAILY;
		}
		switch (schedulerType) {
			case ADVICES:
			case PROTOCOL:
			case SEPANOTIFICATIONS:
			case HVZ:
				return Frequency.FREQUENCY_HOURLY;
			default:
				return Frequency.FREQUENCY_DAILY;
		}
	}

	/**
	 * The frequencies as select options: the frequency's name and its label.
	 */
	public static Seq<Tuple2<String, String>> getSelectableFrequencyTypes(Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		for (Frequency frequency : Frequency.values()) {
			result.add(Scala.Tuple(frequency.name(), messages.at("fetchschedule.createMissing." + frequency.name())));
		}
		return Scala.toSeq(result);
	}

}
