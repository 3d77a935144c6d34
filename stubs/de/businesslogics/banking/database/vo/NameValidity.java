/** Stand-in for the maker's banking library: result of checking a new name of a folder, group or conversion. */
package de.businesslogics.banking.database.vo;

public enum NameValidity {
    OK, EMPTY, EXISTS
}
