/* Stand-in for SQLCipher's SQLException (not served as a jar that runs on a JVM): the database error type; it is android.database.SQLException. */
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
}
