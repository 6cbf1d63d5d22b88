/*
 * Checks dvHandler from outside: its hex helpers, its script reader, and how main chooses a tool
 * run under the home in stubs/oracle_home from the count and values of its arguments. Each main
 * test deletes the tool's log, runs main, and compares the lines the tool logged. The exit-code
 * checks instead use a temporary home whose tool floods both output streams. Errors are read
 * through stderrOf, which swaps System.err and restores it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class dvHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Passed to main as the home and also used to build the expected spool line, so the two always
	 * agree.
	 */
	private static final String HOME = new File("stubs/oracle_home").getAbsolutePath();

	@Test
	public void eAndDTurnAPasswordIntoHexAndBack() throws Exception {
		for (String pwd : new String[] { "Welcome1", "pässwörd€" }) {
			String hex = dvHandler.e(pwd);
			assertTrue(hex.matches("[0-9a-f]*"));
			// getBytes() uses the platform default charset, so for the non-ASCII password the
			// expected hex length follows that setting.
			assertEquals(pwd.getBytes().length * 2, hex.length());
			assertEquals(pwd, dvHandler.d(hex));
		}
	}

	@Test
	public void hexHelpersFollowTheirStatedRules() {
		assertEquals("ff00", dvHandler.byteToHex(new byte[] { -1, 0 }));
		// A null input gives null here, but hexToByte turns null into an empty array.
		assertNull(dvHandler.byteToHex(null));
		assertEquals(0, dvHandler.hexToByte(null).length);
		// An odd trailing digit is dropped: "abc" yields the single byte 0xab.
		assertArrayEquals(new byte[] { (byte) 0xab }, dvHandler.hexToByte("abc"));
		assertArrayEquals(new byte[] { (byte) 0xab }, dvHandler.hexToByte("AB"));
		assertArrayEquals(new byte[] { (byte) 0xf1 }, dvHandler.hexToByte("g1"));
	}

	@Test
	public void readScriptAppendsUtf8TextAndOnlyPrintsAMissingFile() throws Exception {
		File script = tmp.newFile();
		Files.write(script.toPath(), "select 'ü€';".getBytes(StandardCharsets.UTF_8));
		StringBuffer buffer = new StringBuffer("-- ");
		dvHandler.readScript(script, buffer);
		assertEquals("-- select 'ü€';", buffer.toString());

		String err = stderrOf(() -> dvHandler.readScript(new File(tmp.getRoot(), "none.sql"), buffer));
		assertTrue(err.contains("FileNotFoundException"));
		// The failed read prints its exception and leaves the buffer as it was.
		assertEquals("-- select 'ü€';", buffer.toString());
	}

	@Test(timeout = 10000)
	public void falseShutsTheDatabaseDown() throws Exception {
		assertEquals(Arrays.asList("connect sys/Sys1 as sysdba", "spool " + HOME + "/cfgtoollogs/install_dv.log",
				"shutdown immediate", "", "spool off", "exit"),
				run("sqlplus", HOME, "ORCL", dvHandler.e("Sys1"), "false"));
		// chattyHome's tool writes about 1 MB to each stream, so the 10 second timeout fails this
		// check if execSQL stops reading either stream before the process exits.
		assertEquals(0, dvHandler.execSQL(chattyHome("sqlplus"), "ORCL", dvHandler.e("Sys1"), "false"));
	}

	@Test
	public void trueSetsTheListenerAndRestarts() throws Exception {
		// The flag is passed in capitals here, yet the listener-and-restart script is still
		// expected.
		assertEquals(Arrays.asList("connect sys/Sys1 as sysdba", "spool " + HOME + "/cfgtoollogs/install_dv.log",
				"startup", "alter system set local_listener=LISTENER_ORCL scope=spfile;", "shutdown immediate",
				"startup", "", "spool off", "exit"),
				run("sqlplus", HOME, "ORCL", dvHandler.e("Sys1"), "TRUE"));
	}

	@Test
	public void aNewPasswordResetsSysmanAndDbsnmp() throws Exception {
		// A fourth argument that is neither flag is decoded as the new password for both accounts,
		// and no spool lines are expected.
		assertEquals(Arrays.asList("connect sys/Sys1 as sysdba", "alter user sysman identified by New2;",
				"alter user dbsnmp identified by New2;", "", "exit"),
				run("sqlplus", HOME, "ORCL", dvHandler.e("Sys1"), dvHandler.e("New2")));
	}

	@Test(timeout = 10000)
	public void fiveArgumentsConfigureDbcontrol() throws Exception {
		// Five arguments select emca; the expected lines are the command options, then the
		// answers: confirm, sys password, the new password twice, confirm.
		assertEquals(Arrays.asList("-config dbcontrol db -PORT 1158 -SID ORCL -EMAIL_ADDRESS  -MAIL_SERVER_NAME ",
				"Y", "Sys1", "New2", "New2", "Y"),
				run("emca", HOME, "ORCL", "1158", dvHandler.e("Sys1"), dvHandler.e("New2")));
		assertEquals(0, dvHandler.execEMCA(chattyHome("emca"), "ORCL", "1158", dvHandler.e("Sys1"), dvHandler.e("New2")));
	}

	@Test
	public void aMissingToolOrArgumentIsOnlyPrinted() throws Exception {
		// The temporary root has no bin/sqlplus, and execSQL is expected to return 1 rather than
		// throw.
		assertEquals(1, dvHandler.execSQL(tmp.getRoot().getPath(), "ORCL", dvHandler.e("Sys1"), "false"));
		// Three arguments are too few, and main is expected to print the index exception instead
		// of throwing it.
		String err = stderrOf(() -> dvHandler.main(new String[] { HOME, "ORCL", "1158" }));
		assertTrue(err.contains("ArrayIndexOutOfBoundsException"));
	}

	/** Runs main with args and returns the lines that the stand-in tool logged. */
	private static List<String> run(String tool, String... args) throws Exception {
		File log = new File(HOME, "cfgtoollogs/" + tool + ".log");
		// Deleting first keeps lines from an earlier run out of the result.
		log.delete();
		dvHandler.main(args);
		return Files.readAllLines(log.toPath());
	}

	/** Makes a home whose tool writes more to stdout and stderr than a pipe holds, and exits 0. */
	private String chattyHome(String tool) throws Exception {
		File script = new File(tmp.newFolder("bin"), tool);
		// 999999 bytes on each stream exceed what a pipe buffers, so the script blocks unless its
		// reader drains both.
		Files.write(script.toPath(), "#!/bin/sh\nhead -c 999999 /dev/zero\nhead -c 999999 /dev/zero >&2\n".getBytes());
		script.setExecutable(true);
		return tmp.getRoot().getPath();
	}

	private static String stderrOf(Runnable action) {
		PrintStream saved = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			action.run();
		} finally {
			// Restored in finally so a throwing action cannot leave later output going into the
			// buffer.
			System.setErr(saved);
		}
		return err.toString();
	}
}
