/** Stand-in for the maker's banking library: conversion between bytes and hexadecimal text. */
package de.businesslogics.util;

import java.util.HexFormat;

public final class HexTool {

    private HexTool() {
    }

    /** Upper-case hexadecimal text of the bytes; null stays null. */
    public static String toHex(byte[] data) {
        return data == null ? null : HexFormat.of().withUpperCase().formatHex(data);
    }

    /** Bytes of hexadecimal text (either case, whitespace ignored); null stays null. */
    public static byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits");
        }
        return HexFormat.of().parseHex(s);
    }
}
