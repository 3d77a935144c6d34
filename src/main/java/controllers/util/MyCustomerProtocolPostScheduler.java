package controllers.util;

import de.businesslogics.banking.transfer.api.CustomerProtocolPostScheduler;

/**
 * The application's customer protocol step of scheduled fetches: the protocol of the bank user is
 * fetched after the fetch, as the library's customer protocol scheduling does. Registered with the
 * fetch scheduler when the application starts.
 */
public class MyCustomerProtocolPostScheduler extends CustomerProtocolPostScheduler {
}
