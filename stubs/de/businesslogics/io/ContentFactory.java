/** Stand-in for the maker's banking library: supplies an order's content, possibly more than once. */
package de.businesslogics.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public interface ContentFactory extends Serializable {

    /** Opens a fresh stream on the content. */
    InputStream getContent() throws IOException;
}
