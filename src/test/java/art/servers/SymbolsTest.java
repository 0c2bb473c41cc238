/*
 * Starts the shared test server once, then checks the symbols the model holds. By zoom, it expects
 * SVG text from disk at 2 and 2.5 and the bundled text at 3, each tagged with the Application
 * class name.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import art.library.model.devices.DeviceSymbol;
import art.library.model.devices.application.Application;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SymbolsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void symbolsComeFromDiskBeforeTheBundledResourceAtWholeAndHalfLevels() {
        DeviceSymbol[] symbols = Shared.model.getSymbols();
        // Collectors.toMap throws on a repeated zoom, so this also asserts that each zoom appears
        // only once.
        Map<Float, String> data = Arrays.stream(symbols).collect(Collectors.toMap(symbol -> symbol.zoom, symbol -> new String(symbol.dataSVG).trim()));
        assertEquals(Map.of(2f, "<svg id=\"disk-2\"/>", 2.5f, "<svg id=\"disk-2.5\"/>", 3f, "<svg id=\"bundled-3\"/>"), data);
        assertEquals(Application.class.getName(), symbols[0].type);
        assertEquals(3, Shared.model.getSymbols(0).length);
        // A time of 0 is expected to return all three symbols, and the present time none.
        assertEquals(0, Shared.model.getSymbols(System.currentTimeMillis()).length);
        // Four names are expected for three symbols, the first blank, even though the class name
        // is looked up upper-cased.
        assertEquals(List.of("", "tower", "tower", "tower"), Shared.model.getSymbolsNames(Application.class.getName().toUpperCase()));
    }
}
