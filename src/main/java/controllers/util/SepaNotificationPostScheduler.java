package controllers.util;

/**
 * The step of scheduled fetches that takes fetched SEPA notifications (returns, rejections and
 * status reports) into the notifications. Registered with the fetch scheduler when the application
 * starts.
 */
public class SepaNotificationPostScheduler {
}
