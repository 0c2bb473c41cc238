/*
 * Runs against the shared test server and its historical database. One test writes trolley events
 * directly with JDBC and checks the counts, filtering and paging of Model.getEventsTrolley. The
 * other adds actions through the model and checks the monthly partition table and the time bounds
 * of getActions.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.colors.controller.RTZ32.types.eventstrolley.EventTrolley;
import art.library.model.devices.colors.controller.RTZ32.types.eventstrolley.EventTrolleyResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActionsEventsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    private static List<Long> requested(List<DeviceAction> actions) {
        // Sorting makes the comparisons independent of the order in which the model returns
        // actions.
        return actions.stream().map(action -> action.requestTimestamp).sorted().toList();
    }

    @Test
    void trolleyEventsAreCountedFilteredOrderedAndPaged() throws Exception {
        // Emptying the table first means the counts see only the four rows inserted below.
        TestServer.update("test_historical", "DELETE FROM eventstrolley");
        try (Connection connection = TestServer.connect("test_historical");
                PreparedStatement statement = connection.prepareStatement("INSERT INTO eventstrolley (activation, type, value) VALUES (?, ?, ?)")) {
            for (long activation = 100; activation <= 400; activation += 100) {
                EventTrolley event = new EventTrolley();
                event.activation = activation;
                // Four events at 100, 200, 300 and 400; only 200 gets type 2, the rest type 1.
                event.type = activation == 200 ? 2 : 1;
                statement.setLong(1, activation);
                statement.setInt(2, event.type);
                statement.setString(3, Serialization.toPrettyString(event));
                statement.executeUpdate();
            }
        }
        EventTrolleyResult result = Shared.model.getEventsTrolley("en-GB", 100, 400, -1, 0, -1, 1);
        // For these arguments, the expected results leave the event at 400 out of both the total
        // and the returned events.
        assertEquals(3, result.total);
        assertEquals(List.of(100L, 200L, 300L), result.events.stream().map(event -> event.activation).toList());
        // The total stays 3 while only one event, 300, comes back, so the total counts matches
        // beyond the returned page.
        result = Shared.model.getEventsTrolley("en-GB", 0, 1000, 1, 1, 1, -1);
        assertEquals(3, result.total);
        assertEquals(List.of(300L), result.events.stream().map(event -> event.activation).toList());
    }

    @Test
    void anActionLandsInItsMonthlyPartitionCreatedWhenMissing() throws Exception {
        // Three actions are added 0, 1000 and 2000 ms after midnight of one fixed day.
        long timestamp = new SimpleDateFormat("yyyy-MM-dd").parse("2032-05-15").getTime();
        for (long offset = 0; offset <= 2000; offset += 1000) {
            DeviceAction action = new DeviceAction();
            action.requestTimestamp = timestamp + offset;
            Shared.model.addAction(action);
        }
        // The partition table named for that month exists and was created with the autovacuum
        // analyze threshold option set.
        assertEquals(1, TestServer.count("test_historical", "SELECT COUNT(*) FROM pg_class WHERE relname = 'actions_2032_05' AND 'autovacuum_analyze_threshold=1000' = ANY(reloptions)"));
        assertEquals(3, TestServer.count("test_historical", "SELECT COUNT(*) FROM actions_2032_05"));
        // With these bounds only the middle action is returned, so neither bound itself is
        // included.
        assertEquals(List.of(timestamp + 1000), requested(Shared.model.getActions(timestamp, timestamp + 2000)));
        // Moving the lower bound one millisecond earlier brings in the first action, while the
        // upper bound still leaves out the last.
        assertEquals(List.of(timestamp, timestamp + 1000), requested(Shared.model.getActions(timestamp - 1, timestamp + 2000, "type = '" + DeviceAction.class.getName() + "'")));
        assertEquals(List.of(timestamp, timestamp + 1000, timestamp + 2000), requested(Shared.model.getActions()));
    }
}
