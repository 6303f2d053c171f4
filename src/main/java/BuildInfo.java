/*
 * Reads a build number from the /build.txt resource into the shared static fields buildNumber and
 * version. getInstance returns the single static instance, and its loadBuildNumber does the
 * parsing. A successful load is done only once, because a non-null version skips it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public class BuildInfo {

	public static String version = null;
	public static BuildInfo instance = new BuildInfo();

	public static int sequence = 0;
	public static long timestamp = 0L;

	public static int buildNumber = 0;
	public static String hashId = "";

	public BuildInfo() {

		timestamp = 0L;
	}

	public static void setHashId(String s) {
		hashId = s;
	}
	
	public static BuildInfo getInstance() {
		return instance;
	}
	
	public void loadBuildNumber() {
		int i = 0;
		if (version == null) {
			try {
				InputStream inputstream = getClass().getResourceAsStream("/build.txt");
				DataInputStream datainputstream = new DataInputStream(inputstream);
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				// skip everything up to and including '='
				for (i = -1; i != 61; i = datainputstream.readUnsignedByte()) {

				}
				// collect digit values up to the end of the line
				i = -1;
				// Each byte becomes its value minus 48, the code of '0'. Carriage returns are
				// dropped so lines ending in CRLF also parse.
				while (i != 10) {
					i = datainputstream.readUnsignedByte();
					if (i != 10 && i != 13) {
						i -= 48;
						bytearrayoutputstream.write(i);

					}
				}
				i = 1;
				int j = 0;
				int k = 0;
				// Any exception, such as a missing resource or the end of the stream before '=' or
				// a newline, leaves buildNumber and version unchanged. Since version stays null, a
				// later call tries again.
				datainputstream.close();
				byte digits[] = bytearrayoutputstream.toByteArray();
				// Builds the number from the last digit backward, multiplying the place value by
				// ten each step. For digits 1,2,3 the total goes 3, then 23, then 123.
				for (k = 0; k < digits.length; ++k) {
					j = i * (digits[digits.length - 1 - k]) + j;
					i *= 10;
				}
				buildNumber = j;
				version = String.valueOf(j);
			} catch (Exception e) {
			}
		}
		timestamp = 0L;
	}
}
