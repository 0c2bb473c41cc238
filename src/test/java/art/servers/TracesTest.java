/*
 * Seeds the historical traces table before all tests and checks the model's trace queries against
 * those rows: ranges and their bounds, filters by application, username and type, ordering, paging
 * and totals. One test instead saves a live trace and waits for it to reach both the table and the
 * application's realtime state. That trace has a present timestamp, so it falls outside every
 * seeded range and leaves the other tests' numbers unchanged.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.application.ApplicationRealtime;
import art.library.model.transactions.traces.Trace;
import art.library.model.transactions.traces.TracePersistance;
import art.library.model.transactions.traces.TraceResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Traces stored at fixed times of 1970, where nothing else lies.
 */
class TracesTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Removes rows left at these times by a previous run, so the counts below see only the
        // five seeded rows.
        TestServer.update("test_historical", "DELETE FROM traces WHERE timestamp < 10000");
        // Seeded rows as timestamp, type, application, username: 1000/1/probe/ann,
        // 2000/3/probe/bob, 3000/1/other/ann, 4000/2/probe/ann. The raw row below adds 6000/1/bare
        // with no user.
        store(1000, 1, "probe", "ann");
        store(2000, 3, "probe", "bob");
        store(3000, 1, "other", "ann");
        store(4000, 2, "probe", "ann");
        // A row holding a bare trace, as older writers stored them
        try (Connection connection = TestServer.connect("test_historical");
                PreparedStatement statement = connection.prepareStatement("INSERT INTO traces (timestamp, type, application, value) VALUES (6000, 1, 'bare', ?)")) {
            // The value column gets the Trace itself as JSON, not wrapped in a TracePersistance,
            // and the controller-events test expects this row to be read back.
            statement.setString(1, Serialization.toPrettyString(trace(6000, 1, "bare", null)));
            statement.executeUpdate();
        }
    }

    private static Trace trace(long timestamp, int type, String application, String username) {
        Trace trace = Trace.getTraceInformation(application, "Probe", "Probe", "Success");
        // Timestamp, type and username are overwritten after creation so that each seeded row has
        // fixed, known values.
        trace.timestamp = timestamp;
        trace.type = type;
        trace.username = username;
        return trace;
    }

    private static void store(long timestamp, int type, String application, String username) throws Exception {
        // Written through the server's own database controller, so these rows take whatever form
        // the server stores.
        Shared.controllerDatabase.historical_addObject(new TracePersistance(trace(timestamp, type, application, username)));
    }

    private static List<Long> timestamps(List<Trace> traces) {
        return traces.stream().map(trace -> trace.timestamp).toList();
    }

    @Test
    void aSavedTraceLandsInTheTableAndTheApplicationsRealtime() throws Exception {
        Trace trace = Shared.traceInformation("Trace probe", "Probing", "Probe resource");
        // The row is waited for rather than checked at once. A failed query counts as not there
        // yet, and exactly one match is required.
        assertTrue(TestServer.waitFor(5000, () -> {
            try {
                return TestServer.count("test_historical", "SELECT COUNT(*) FROM traces WHERE service = 'Trace probe' AND value LIKE '%Probe resource%'") == 1;
            } catch (Exception exception) {
                return false;
            }
        }));
        ApplicationRealtime realtime = (ApplicationRealtime)Shared.controllerStatus.getApplication().getDeviceRealtime();
        // The very trace returned when saving is expected among the application's realtime traces.
        assertTrue(realtime.traces.contains(trace));
    }

    @Test
    void tracesOfARangeLeaveOutItsEndAndComeOldestFirst() throws Exception {
        // From 1000 to 3000 only 1000 and 2000 come back, so the end bound is excluded. Of the
        // probe rows 1000, 2000 and 4000, the call with 2 returns the oldest two.
        assertEquals(List.of(1000L, 2000L), timestamps(Shared.model.getTraces("en-GB", 1000, 3000, null, 0)));
        assertEquals(List.of(1000L, 2000L), timestamps(Shared.model.getTraces("en-GB", 0, 5000, "probe", 2)));
        // The newest two probe rows are expected, newest first.
        assertEquals(List.of(4000L, 2000L), timestamps(Shared.model.getLastTraces("en-GB", "probe", 2)));
        assertTrue(Shared.model.getTraceValues("Application", null).containsAll(List.of("probe", "other", "bare")));
        // Sorted because no order is asserted. ann appears on two probe rows but is expected once.
        assertEquals(List.of("ann", "bob"), Shared.model.getTraceValues("username", "probe").stream().sorted().toList());
    }

    @Test
    void controllerEventsCountTheRangeAndPageNewestFirstWithBareTraces() throws Exception {
        // Newest first, the range 1000 to 7000 holds 6000, 4000, 3000, 2000 and 1000, so the total
        // is 5. The expected 4000 and 3000 are the two entries after the first.
        TraceResult result = Shared.model.getEventsController("en-GB", 1000, 7000, -1, 2, 1, null, false, false);
        assertEquals(5, result.total);
        assertEquals(List.of(4000L, 3000L), timestamps(result.traces));
        // Here only the type-1 rows 6000, 3000 and 1000 count, and again the two after the first
        // are expected.
        assertEquals(List.of(3000L, 1000L), timestamps(Shared.model.getEventsController("en-GB", 1000, 7000, 1, 2, 1, null, false, false).traces));
        // The range 5000 to 7000 holds only the raw row, whose application must be read back from
        // its bare JSON.
        assertEquals("bare", Shared.model.getEventsController("en-GB", 5000, 7000, -1, 0, 0, null, false, false).traces.get(0).application);
    }

    @Test
    void tracesWithAnOrderFilterTheTypeAndSortEitherWay() throws Exception {
        // Type 1 up to 5000 matches 1000 and 3000, so the total is 2, listed newest first here and
        // oldest first on the next line.
        TraceResult descending = Shared.model.getTraces("en-GB", 0, 5000, 1, 0, -1, -1, false, false);
        assertEquals(2, descending.total);
        assertEquals(List.of(3000L, 1000L), timestamps(descending.traces));
        assertEquals(List.of(1000L, 3000L), timestamps(Shared.model.getTraces("en-GB", 0, 5000, 1, 0, -1, 1, false, false).traces));
        // All types, oldest first, give 1000, 2000, 3000 and 4000. The expected 2000 and 3000 are
        // the two after the first.
        assertEquals(List.of(2000L, 3000L), timestamps(Shared.model.getTraces("en-GB", 0, 5000, -1, 2, 1, 1, false, false).traces));
    }

    @Test
    void aTraceRequestIncludesBothBoundsFiltersAndPages() throws Exception {
        // Both bounds are included here: 1000, 2000 and 3000 give a total of 3, and an offset of 1
        // with a limit of 1 leaves 2000.
        TraceResult request = new TraceResult();
        request.timestampfrom = 1000;
        request.timestampto = 3000;
        request.offset = 1;
        request.limit = 1;
        request.traces = new ArrayList<>();
        TraceResult result = Shared.model.getTraces(request);
        assertEquals(3, result.total);
        assertEquals(List.of(2000L), timestamps(result.traces));

        request.traces = new ArrayList<>();
        request.offset = 0;
        request.limit = 10;
        request.application = "probe";
        request.username = "ann";
        request.type = 1;
        // Only 1000 matches probe, ann and type 1 together; 4000 is also ann on probe, but of type
        // 2.
        assertEquals(List.of(1000L), timestamps(Shared.model.getTraces(request).traces));
    }
}
