/** Stand-in for the maker's banking library: recognises Excel files and opens them with Apache POI. */
package de.businesslogics.format.csv;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public final class XLSUtil {

    private XLSUtil() {
    }

    /** True for an Excel file in the binary (OLE2) or the Office Open XML format. */
    public static boolean isXLS(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
            FileMagic magic = FileMagic.valueOf(in);
            return magic == FileMagic.OLE2 || magic == FileMagic.OOXML;
        }
    }

    public static Workbook createWorkbook(File file) throws IOException {
        return WorkbookFactory.create(file, null, true);
    }
}
