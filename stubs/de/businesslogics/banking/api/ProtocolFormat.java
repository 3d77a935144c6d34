/** Stand-in for the maker's banking library: the formats of the customer protocol a bank delivers (PTK text, HAC XML). */
package de.businesslogics.banking.api;

public enum ProtocolFormat {
    PTK, HAC
}
