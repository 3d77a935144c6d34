/** Stand-in for the maker's banking library: runs the automatic exports of account statements. */
package de.businesslogics.banking.mt940.api;

import java.util.List;

public interface AutomaticExporter {

    /** Runs the exports; with {@code manual} also those the schedule would not run now. */
    void doExport(boolean manual);

    /** The errors of the last run, one per failed export; empty if all went well. */
    List<Exception> getExceptions();
}
