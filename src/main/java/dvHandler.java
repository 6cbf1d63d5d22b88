/*
 * Runs database command-line tools as child processes and types commands into their standard
 * input. Passwords arrive as hex strings, and d turns them back into text before they are written.
 * main chooses between execSQL, which sends statements to sqlplus, and execEMCA, which answers the
 * prompts of emca. Both wait for the process and return its exit value, or 1 if anything throws.
 * The hex helpers and the shared key serve e and d, and readScript reads a UTF-8 file into a
 * buffer the caller supplies.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class dvHandler {

	/**
	 * Both e and d pass this to the Checksum routines along with the data.
	 */
	private static byte[] key = { 80, 76, 65, 67, 69, 72, 79, 76, 68, 69, 82 };

	/**
	 * Passes the default-charset bytes of in and the key to Checksum.MD5, then returns the result
	 * as lowercase hex with two characters per byte.
	 */
	public static String e(String in) throws Exception {
		byte[] b_out = oracle.security.misc.Checksum.MD5(in.getBytes(), key);
		return byteToHex(b_out);
	}

	/**
	 * Turns the hex back into bytes and passes them with the key to Checksum.SHA. It then builds a
	 * String from the result using the platform charset.
	 */
	public static String d(String hexIn) throws Exception {
		byte[] b_in = hexToByte(hexIn);
		byte[] b_out = oracle.security.misc.Checksum.SHA(b_in, key);
		return new String(b_out);
	}

	private static char[] HEX_DIGIT = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String byteToHex(byte[] data) {

		if (data == null)
			return null;

		int len = data.length;
		StringBuffer buf = new StringBuffer(len * 2);

		for (int pos = 0; pos < len; pos++) {
			// The unsigned shift and the mask keep each nibble in 0..15 even for negative bytes,
			// so byte -1 (0xff) becomes "ff".
			buf.append(HEX_DIGIT[(data[pos] >>> 4) & 0x0f]).append(
					HEX_DIGIT[data[pos] & 0x0f]);
		}

		return buf.toString();
	}

	/**
	 * A null string gives an empty array. Only len/2 pairs are read, so an odd trailing character
	 * is dropped: "abc" gives the single byte 0xab.
	 */
	public static byte[] hexToByte(String str) {

		if (str == null)
			return new byte[0];

		int len = str.length();
		char[] hex = str.toCharArray();
		byte[] buf = new byte[len / 2];

		for (int pos = 0; pos < len / 2; pos++) {
			buf[pos] = (byte) ((toData(hex[2 * pos]) << 4 & 0xf0) | (toData(hex[2 * pos + 1]) & 0x0f));
		}

		return buf;
	}

	/**
	 * Accepts either letter case. Any other character returns -1, which the masks in hexToByte
	 * turn into the nibble 0xf.
	 */
	private static byte toData(char c) {

		if ('0' <= c && c <= '9')
			return (byte) (c - '0');
		if ('a' <= c && c <= 'f')
			return (byte) (c - 'a' + 10);
		if ('A' <= c && c <= 'F')
			return (byte) (c - 'A' + 10);
		return -1;
	}

	public static void readScript(File script, StringBuffer buffer) {

		try {

			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					script), "UTF-8");

			int ch;

			// Reads one char at a time until read returns -1 at end of stream. Errors are only
			// printed, and whatever was already appended stays in buffer.
			while ((ch = isr.read()) > -1) {

				buffer.append((char) ch);
			}

			if (isr != null)
				isr.close();

		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * misc selects the action: "false" shuts the database down, "true"
	 * restarts it with the local listener set, anything else is taken as an
	 * encoded password for the sysman and dbsnmp users.
	 */

	public static int execSQL(String oh, String ucsid, String obf_pwd,
			String misc) {

		Process proc = null;
		String cmd = null;

		try {

			// The output is discarded, so a child that writes much never blocks on a full pipe.
			proc = new ProcessBuilder(oh + "/bin/sqlplus", "/nolog").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			PrintStream out = new PrintStream(proc.getOutputStream());
			// The sys login is sent first, so every later statement runs as sysdba.
			cmd = "connect sys/" + d(obf_pwd) + " as sysdba";
			out.println(cmd);
			if (misc.equalsIgnoreCase("false")) {
				out.println("spool " + oh + "/cfgtoollogs/install_dv.log");
				out.println("shutdown immediate");
				out.println("");
				out.println("spool off");
				out.flush();
			} else if (misc.equalsIgnoreCase("true")) {
				out.println("spool " + oh + "/cfgtoollogs/install_dv.log");
				out.println("startup");
				out.println("alter system set local_listener=LISTENER_"+ucsid+" scope=spfile;");
				out.println("shutdown immediate");
				out.println("startup");
				out.println("");
				out.println("spool off");
				out.flush();
			} else {
				out.println("alter user sysman identified by "+(d(misc))+";");
				out.println("alter user dbsnmp identified by "+(d(misc))+";");
				out.println("");
				out.flush();

			}
			// exit ends the sqlplus session, which lets the process finish so that waitFor can
			// return.
			out.println("exit");
			out.flush();
			// exitValue is read only after waitFor has returned. The finally block destroys the
			// process on every path.
			proc.waitFor();

			return proc.exitValue();

		} catch (Exception e) {

			e.printStackTrace();
			return 1;
		} finally {

			if (proc != null)
				proc.destroy();
		}

	}

	/*
	 * Runs emca and answers its prompts: confirmation, the sys password,
	 * the new password twice, and a final confirmation.
	 */

	public static int execEMCA(String oh, String sid, String port,
			String sys_pwd, String reset_pwd) {

		Process proc = null;
		String cmd = null;

		try {

			// Each argument is passed as it is, so the mail settings reach emca empty.
			proc = new ProcessBuilder(oh + "/bin/emca", "-config", "dbcontrol", "db", "-PORT",
					port, "-SID", sid, "-EMAIL_ADDRESS", "", "-MAIL_SERVER_NAME", "")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			PrintStream out = new PrintStream(proc.getOutputStream());

			// Each println answers the next emca prompt, so these lines must stay in the same
			// order as the prompts.
			out.println("Y");

			cmd = d(sys_pwd);
			out.println(cmd);

			cmd = d(reset_pwd);
			out.println(cmd);
			out.println(cmd);

			out.println("Y");
			out.flush();

			proc.waitFor();

			return proc.exitValue();

		} catch (Exception e) {

			e.printStackTrace();
			return 1;
		} finally {

			if (proc != null)
				proc.destroy();
		}

	}

	/**
	 * Any argument count other than four goes to execEMCA, which reads args[0] through args[4].
	 * Exactly four go to execSQL. Return codes are ignored and exceptions are printed.
	 */
	public static void main(String args[]) {

		try {

			if (args.length != 4) {

				execEMCA(args[0], args[1], args[2], args[3], args[4]);

			} else {

				execSQL(args[0], args[1], args[2], args[3]);

			}

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

}
