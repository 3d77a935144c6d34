/** Stand-in for the maker's banking library: writes statements into the directories of automatic exports, converted or as fetched. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.ExportFile;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.util.BLLogger;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each export names a directory (its {@code directory} column) and may name a conversion (its
 * {@code conversion}); with a conversion the bookings of the statements go into one CSV file,
 * without one each statement's file is copied as fetched.
 */
public class AutomaticExporterApi implements AutomaticExporter {

    private final List<AutomaticExport> exports;
    private final List<CmStatement> statements;
    private final List<CmPage> pages;
    private final String fileNamePrefix;
    private final BLLogger logger;
    private final EncryptData encrypt;
    private final User user;
    private final List<Exception> exceptions = new ArrayList<>();

    public AutomaticExporterApi(List<AutomaticExport> exports, List<CmStatement> statements, List<CmPage> pages, String fileNamePrefix,
            BLLogger logger, EncryptData encrypt, User user) {
        this.exports = exports;
        this.statements = statements;
        this.pages = pages;
        this.fileNamePrefix = fileNamePrefix == null ? "" : fileNamePrefix;
        this.logger = logger;
        this.encrypt = encrypt;
        this.user = user;
    }

    @Override
    public void doExport(boolean manual) {
        exceptions.clear();
        for (AutomaticExport export : exports) {
            try {
                export(export);
            } catch (IOException | RuntimeException e) {
                if (logger != null) {
                    logger.error("Automatic export " + Beans.get(export, "id") + " failed", e);
                }
                exceptions.add(e);
            }
        }
    }

    @Override
    public List<Exception> getExceptions() {
        return exceptions;
    }

    private void export(AutomaticExport export) throws IOException {
        String directory = Beans.string(export, "directory");
        if (directory == null || directory.isBlank()) {
            throw new IOException("Automatic export " + Beans.get(export, "id") + " has no directory");
        }
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create export directory " + dir);
        }
        Object conversion = Beans.get(export, "conversion");
        if (conversion instanceof Conversion c) {
            File target = new File(dir, fileNamePrefix + c.getName() + "_" + System.currentTimeMillis() + ".csv");
            try (Converter converter = new Converter(c, target, true, new DatabasePreferenceStore(Preference.ApplicationId.CM, user), Locale.getDefault())) {
                for (CmStatement statement : statements) {
                    converter.convert(statement);
                }
            }
            ExportFile.record(export, target, user);
            return;
        }
        for (CmStatement statement : statements) {
            File source = WorkspaceFileSystem.getFile(statement.getFile());
            if (source == null) {
                continue;
            }
            String name = statement.getOriginalFilename() != null ? statement.getOriginalFilename() : source.getName();
            File target = new File(dir, fileNamePrefix + statement.getId() + "_" + name);
            copy(source, target);
            ExportFile.record(export, target, user);
        }
        for (CmPage page : pages) {
            File source = WorkspaceFileSystem.getFile(page.getFile());
            if (source != null) {
                copy(source, new File(dir, fileNamePrefix + source.getName()));
            }
        }
    }

    private void copy(File source, File target) throws IOException {
        try (InputStream in = encrypt.openInputStream(source)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (de.businesslogics.zkasecurity.InvalidPasswordException e) {
            throw new IOException(e);
        }
    }
}
