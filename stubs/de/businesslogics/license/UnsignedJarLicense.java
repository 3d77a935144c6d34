/**
 * Stand-in for the maker's banking library: the properties of a licence file, a jar (zip) holding a
 * properties file. Reading them says nothing about validity; the licence check decides that.
 */
package de.businesslogics.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnsignedJarLicense {

    private final Properties properties = new Properties();

    /** Reads the first properties file of the licence jar. */
    public UnsignedJarLicense(byte[] content) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory() && entry.getName().endsWith(".properties")) {
                    properties.load(zip);
                    return;
                }
            }
        }
        throw new IOException("No licence properties in the licence file");
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public Properties getProperties() {
        return properties;
    }
}
