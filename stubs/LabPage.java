// Stand-in for the laboratory's web page and the browser's Java plug-in that hosts the applet:
// it creates swMedLabApplet, calls init() as the plug-in does, waits (bounded) for a complete
// result and shows the table.
import swan.MedLab.swMedLabApplet;

public class LabPage {
	public static void main(String[] args) throws Exception {
		swMedLabApplet applet = new swMedLabApplet();
		applet.init();
		for (int i = 0; i < 300 && !applet.isComplete(); i++) {
			Thread.sleep(100);
		}
		System.out.println("complete: " + applet.isComplete());
		applet.getResult();
		System.exit(applet.isComplete() ? 0 : 1);
	}
}
