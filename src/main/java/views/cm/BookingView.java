package views.cm;

/**
 * The pages that show a list of bookings with the shared booking view: the bookings of accounts,
 * statements and pages, and the single bookings of transaction files (DTI).
 */
public enum BookingView {
    Bookings,
    Dti
}
