/*
 * Checks message lookup by language with the identifier as fallback, language switching and its
 * locale, database parameters by area, and the version string, all on the test server's
 * Shared.configuration.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import art.servers.configuration.Configuration;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigurationTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void messagesFollowTheLanguageAndFallBackToTheIdentifier() throws Exception {
        Configuration configuration = Shared.configuration;
        configuration.sortMessages();
        assertEquals("Arrancando", configuration.getMessage("es-ES", "Starting"));
        // An identifier with no translation comes back unchanged.
        assertEquals("Not translated", Shared.getMessage("es-ES", "Not translated"));
        assertEquals("Starting", Shared.getMessage("Starting"));
        assertEquals(new Locale("en", "GB"), configuration.getLocale());
        configuration.setLanguage("es-ES");
        try {
            assertEquals("Correcto", Shared.getMessage("Success"));
            assertEquals(new Locale("es", "ES"), configuration.getLocale());
        } finally {
            // Restored in finally because Shared.configuration is shared with the other tests.
            configuration.setLanguage("en-GB");
        }
        // An unknown language throws and, as the next line checks, leaves the current language in
        // place.
        assertThrows(Exception.class, () -> configuration.setLanguage("fr-FR"));
        assertEquals("en-GB", Shared.getLanguage());
        assertEquals("jdbc:postgresql://127.0.0.1:5433/test_historical", configuration.getDatabaseParameters("HISTORICAL").connectionString);
        // An area with no parameters yields null rather than throwing.
        assertNull(configuration.getDatabaseParameters("Archive"));
        assertEquals("1.0.0 build 1, 2026-12-18", Shared.version());
    }
}
