/** Stand-in for the maker's banking library: a progress monitor handed to long-running library work. */
package de.businesslogics.util;

public interface IProgressMonitorWrapper {
}
