package swan.MedLab;

import static org.junit.Assert.*;

import gnu.io.NoSuchPortException;
import gnu.io.RXTXVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class swMedLabAppletTest {
	static byte[] sample() throws Exception {
		return Files.readAllBytes(Paths.get("stubs/sample.astm"));
	}

	@Test
	public void takesResultFromAnalyzerAndAnswers() throws Exception {
		Process analyzer = new ProcessBuilder("stubs/analyzer.sh").redirectErrorStream(true).start();
		try {
			Thread.sleep(500);
			swMedLabApplet applet = new swMedLabApplet();
			applet.init();
			assertEquals(RXTXVersion.getVersion(), RXTXVersion.nativeGetVersion());
			applet.setPortName("/tmp/ttyAnalyzer");
			applet.connect(); // the page opens again the port that init() holds
			for (int i = 0; i < 150 && !applet.isComplete(); i++) Thread.sleep(100);
			assertTrue(applet.isComplete());
			assertEquals("HA^1", applet.getResult().get("header"));
			assertEquals("S-1001", applet.getResult().get("order"));
			assertEquals("6.4", applet.getResult().get("WBC"));
			assertEquals("15.8", applet.getResult().get("PDW"));
			applet.sendACK();
			assertEquals("06", new BufferedReader(new InputStreamReader(analyzer.getInputStream())).readLine());
			applet.setPortName("/dev/ttyNoSuchPort");
			try {
				applet.connect();
				fail();
			} catch (NoSuchPortException expected) {
			}
		} finally {
			analyzer.destroy();
		}
	}

	@Test
	public void parsesOnceLArrivesAndKeepsOnlyKnownKeys() throws Exception {
		swMedLabApplet applet = new swMedLabApplet();
		applet.fillResPack();
		String s = new String(sample(), "ISO-8859-1");
		int l = s.lastIndexOf(2);
		// the L record's STX ends the first read
		applet.fillReciveBuff((s.substring(0, l) + "\u00024R|19|XYZ|1|\r\u0003\u0002").getBytes("ISO-8859-1"));
		assertFalse(applet.isComplete());
		assertEquals("", applet.getResult().get("WBC"));
		applet.fillReciveBuff(s.substring(l + 1).getBytes("ISO-8859-1"));
		assertTrue(applet.isComplete());
		assertEquals("336", applet.getResult().get("MCHC"));
		assertEquals(20, applet.getResult().size());
		applet.fillReciveBuff("\u00021R|1|WBC|9.9|\r\u0003\u00022L|1|N\r\u0003".getBytes());
		assertEquals("6.4", applet.getResult().get("WBC"));
	}

	@Test
	public void resetTakesNextSampleAlone() throws Exception {
		swMedLabApplet applet = new swMedLabApplet();
		applet.fillResPack();
		applet.fillReciveBuff(sample());
		assertTrue(applet.isComplete());
		applet.fillResPack();
		assertFalse(applet.getResult().containsValue("6.4"));
		applet.fillReciveBuff("\u00021R|1|WBC|9.0|\r\u0003\u00022L|1|N\r\u0003".getBytes());
		assertFalse(applet.isComplete());
		assertEquals("9.0", applet.getResult().get("WBC"));
		assertEquals("", applet.getResult().get("Plt"));
	}
}
