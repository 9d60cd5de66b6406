/*
 * Runs the MySQL_Logs plug-in inside the stub server and checks it against a live MySQL database
 * on localhost, reading the mysql_logs table directly over JDBC. Each test gets a fresh server and
 * plug-in from start, with System.out and System.err swapped for buffers so that what players and
 * the console are sent can be searched. cleanUp restores the streams, drops the table and removes
 * the config file and its folders. Console lines go through type.
 */
package mysql.logs;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainTest {
	private static final File CONFIG = new File("plugins/MySQL_Logs/config.yml");
	private static final String NOTICE = "[MySQL_Logs] Want a cheap server hosting? Why do you not try https://hosting.example";
	/**
	 * JUnit builds a new instance per test, so these capture whatever System.out is at
	 * construction; if cleanUp did not restore the streams, the next test would keep the previous
	 * buffer as its stdout.
	 */
	private final PrintStream stdout = System.out, stderr = System.err;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
	private Server server;
	private Main plugin;

	@Before
	public void start() throws Exception {
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		server = new Server();
		// load reads plugin.yml from the test class path and calls onEnable, so every test starts
		// with the plug-in enabled against whatever config file exists then.
		plugin = (Main) server.load(getClass().getClassLoader());
	}

	@After
	public void cleanUp() throws Exception {
		System.setOut(stdout);
		System.setErr(stderr);
		try (Connection connection = connect()) {
			// The table is dropped, not emptied, so each start must create it again.
			connection.createStatement().execute("DROP TABLE IF EXISTS mysql_logs");
		}
		// Each delete only succeeds on an empty folder, so plugins stays if anything else is in
		// it.
		CONFIG.delete();
		CONFIG.getParentFile().delete();
		CONFIG.getParentFile().getParentFile().delete();
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/minecraft", "minecraft", "minecraft");
	}

	private static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection connection = connect()) {
			// Ordering by ID gives a fixed row order for the list comparisons.
			ResultSet rs = connection.createStatement().executeQuery("SELECT Username, UUID, Commad FROM mysql_logs ORDER BY ID");
			while (rs.next())
				rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
		}
		return rows;
	}

	private void type(String... lines) throws Exception {
		for (String line : lines)
			assertTrue(server.handle(line));
	}

	@Test
	public void enableCreatesTheTableAndWritesTheConfig() throws Exception {
		// An empty list rather than an exception shows onEnable created the table.
		assertEquals(List.of(), rows());
		String config = Files.readString(CONFIG.toPath());
		for (String key : new String[] { "Host: localhost", "Data: minecraft", "User: minecraft", "Pass: minecraft", "notify_users: true" })
			assertTrue(config.contains(key));
	}

	@Test
	public void logsTheCommandsOfHoldersOfMysqlLogOrMysqlAdmin() throws Exception {
		// ann holds mysql.log, bob mysql.admin and cid neither, so cid's command must leave no
		// row; the 75-character /say line must come back cut to 70 characters, '/say ' plus 65
		// x's.
		type("perm ann mysql.log", "perm bob mysql.admin", "as ann /mlhelp", "as bob /spawn now", "as cid /mlhelp", "as ann /say " + "x".repeat(70));
		// The stub derives the UUID from the name alone, so a new Player gives the same id as the
		// server's own.
		String ann = "ann " + new Player("ann").getUniqueId();
		assertEquals(List.of(ann + " /mlhelp", "bob " + new Player("bob").getUniqueId() + " /spawn now", ann + " /say " + "x".repeat(65)), rows());
		assertTrue(out.toString().contains("[to ann] §a[MySQL_Logs] Your command has been logged: /mlhelp"));
		assertTrue(out.toString().contains("[to bob] §a[MySQL_Logs] Your command has been logged: /spawn now"));
		assertFalse(out.toString().contains("[to cid] §a"));
	}

	@Test
	public void mlhelpAnswersTheSender() throws Exception {
		// Drops what onEnable printed, so startsWith sees the reply first.
		out.reset();
		type("as ann /mlhelp");
		assertTrue(out.toString().startsWith("[to ann] §9[MySQL_Logs] Plugin Version: 1.1\n[to ann] §b"));
		// Splitting on the marker gives one piece more than it has occurrences, so this demands
		// exactly four messages to ann.
		assertEquals(4, out.toString().split("\\[to ann\\]").length - 1);
	}

	@Test
	public void mlcmdRunsAsTheConsoleForAdminsOnly() throws Exception {
		// mysql.log alone is not enough for mlcmd.
		type("perm ann mysql.log", "as ann /mlcmd mlhelp");
		assertTrue(out.toString().contains("[to ann] §c[MySQL_Logs] Access Denied"));
		assertFalse(out.toString().contains("[to CONSOLE]"));
		type("op bob", "as bob /mlcmd mlhelp", "perm cid mysql.*", "as cid /mlcmd mlhelp");
		// bob holds '*' and cid the literal node mysql.*; each run sends mlhelp's four lines to
		// the console, giving 8.
		assertEquals(8, out.toString().split("\\[to CONSOLE\\] ").length - 1);
	}

	@Test
	public void kickIsReportedOnTheErrorStream() throws Exception {
		type("kick ann Spamming chat");
		// handle splits into at most three words, so the reason keeps its spaces.
		assertTrue(err.toString().contains("ann Was kicked for Spamming chat!"));
	}

	@Test
	public void noticeIsBroadcastEvery6000Ticks() throws Exception {
		type("perm ann mysql.log");
		// 5999 ticks must not reach the notice; the next one, the 6000th, must.
		for (int tick = 1; tick < 6000; tick++)
			server.getScheduler().tick();
		assertFalse(out.toString().contains(NOTICE));
		server.getScheduler().tick();
		// The stub sends a broadcast to players before the console, so ann's line comes directly
		// before the console's.
		assertTrue(out.toString().contains("[to ann] §6" + NOTICE + "\n[to CONSOLE] §6" + NOTICE));
		out.reset();
		// Another 6000 ticks bring the count to 12000, the next repeat.
		for (int tick = 0; tick < 6000; tick++)
			server.getScheduler().tick();
		assertTrue(out.toString().contains("[to ann] §6" + NOTICE));
	}

	@Test
	public void disableClosesTheConnection() throws Exception {
		plugin.GetResult("SELECT 1");
		assertTrue(plugin.isConnected());
		// stop runs onDisable and makes handle return false.
		assertFalse(server.handle("stop"));
		assertFalse(plugin.isConnected());
		assertTrue(out.toString().endsWith("[MySQL_Logs] was unloaded successfully\n"));
	}

	@Test
	public void executeCommandWritesWhatGetResultReads() throws Exception {
		plugin.ExecuteCommand("INSERT INTO mysql_logs (Username, UUID, Commad) VALUES ('ann', 'id', '/home')");
		ResultSet rs = plugin.GetResult("SELECT Commad FROM mysql_logs WHERE Username = 'ann'");
		assertTrue(rs.next());
		assertEquals("/home", rs.getString(1));
		// A failing query gives null and an error line instead of an exception.
		assertNull(plugin.GetResult("SELECT * FROM no_such_table"));
		assertTrue(err.toString().contains("[MySQL_Logs] Error 04"));
	}

	@Test
	public void aWrongPasswordLeavesThePluginEnabledAndLogsNothing() throws Exception {
		// Only Pass is written; the other keys fall back to the jar's defaults.
		Files.writeString(CONFIG.toPath(), "Pass: wrong\n");
		// Loads a second server and plug-in, which read the wrong password.
		start();
		assertTrue(err.toString().contains("[MySQL_Logs] Unable to connect to the database"));
		type("perm ann mysql.log", "as ann /mlhelp");
		assertTrue(out.toString().contains("[to ann] §9[MySQL_Logs] Plugin Version: 1.1"));
		// rows() connects with its own credentials, so an empty result shows nothing was logged.
		assertEquals(List.of(), rows());
	}
}
