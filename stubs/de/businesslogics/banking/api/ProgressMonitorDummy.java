/** Stand-in for the maker's banking library: a progress monitor that reports nowhere. */
package de.businesslogics.banking.api;

import de.businesslogics.util.IProgressMonitorWrapper;

public final class ProgressMonitorDummy implements IProgressMonitorWrapper {

    private static final ProgressMonitorDummy INSTANCE = new ProgressMonitorDummy();

    private ProgressMonitorDummy() {
    }

    public static ProgressMonitorDummy getInstance() {
        return INSTANCE;
    }
}
