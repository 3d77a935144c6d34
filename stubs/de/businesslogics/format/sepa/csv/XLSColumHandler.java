/** Stand-in for the maker's banking library: reads the columns of Excel files for the CSV payment import. */
package de.businesslogics.format.sepa.csv;

public class XLSColumHandler {
}
