package controllers;

/**
 * Moving the program's data to another database (settings, database migration).
 */
public class DatabaseMigration {

    /**
     * Percentage (0 to 100) of the running migration. The stand-ins of the banking library offer no
     * migration that reports its progress, so nothing advances this value yet and it stays 0.
     */
    private static volatile int progress = 0;

    private DatabaseMigration() {
    }

    /** The progress of the running migration in percent, which the migration page's script starts from. */
    public static int currentProgress() {
        return progress;
    }
}
