package eu.evverix.remotecontrol.ehc602.datalogger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/**
 * The datalogger's data tables on the shipped schema: a row a device and logging time, the purge of
 * the rows older than the retention cutoff, and the date queries the export uses.
 */
class DataloggerTablesTest {

	@Test
	void rowsAreLoggedPurgedBeforeTheCutoffAndQueriedByDate() throws Exception {
		// An in-memory SQLite database, gone when the connection closes.
		try (Connection db = DriverManager.getConnection("jdbc:sqlite::memory:")) {
			// The path is relative to the module directory. The schema is split on ';' and only
			// pieces holding CREATE are run, which skips the empty piece after the last ';'.
			for (String create : Files.readString(Paths.get("dist/backend/datalogger/datalogger.sql")).split(";"))
				if (create.contains("CREATE"))
					db.createStatement().execute(create);
			DbTableDataModbusSensor table = new DbTableDataModbusSensor(db);
			// The three times fall on three different days.
			for (String timestamp : new String[] { "2025-12-31 23:45:00", "2026-01-01 00:00:00", "2026-01-02 00:15:00" }) {
				DbRecordModbusSensor row = new DbRecordModbusSensor();
				row.add(0, "sensor-5");
				row.add(1, timestamp);
				row.add(2, new String[] { "21.5", "48", "650", "---", "---", "---" });
				table.insert(row);
			}
			assertEquals(3, table.queryAll().length);
			// Fields come back as device, time, then the six values.
			assertArrayEquals(new String[] { "sensor-5", "2026-01-02 00:15:00", "21.5", "48", "650", "---", "---", "---" },
					table.queryDateFrom("2026-01-02")[0].getFields());
			// Both end dates are included, so 31 December 23:45 and 1 January 00:00 count; the 2
			// January row does not.
			assertEquals(2, table.queryDateInterval("2025-12-31", "2026-01-01").length);

			// the retention cutoff keeps the rows at or after it
			table.deleteOlderRecords("2026-01-01 00:00:00");
			DbRecord[] kept = table.queryAll();
			assertEquals(2, kept.length);
			// The row exactly at the cutoff survives as the first one kept.
			assertEquals("2026-01-01 00:00:00", kept[0].getFields()[1]);
		}
	}
}
