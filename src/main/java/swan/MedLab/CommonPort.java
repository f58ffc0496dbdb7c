/*
 * Wraps an RXTX serial port for the applet: it lists serial port names, opens a named port and
 * hands each chunk of incoming bytes to the applet's fillReciveBuff. connect must run first,
 * because serialEvent reads from the input stream that connect sets.
 */
package swan.MedLab;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.TooManyListenersException;

public class CommonPort implements SerialPortEventListener {
	swMedLabApplet applet;
	SerialPort serialPort;
	InputStream in;
	OutputStream out;

	public CommonPort(swMedLabApplet applet){
		this.applet = applet;
	}

	public ArrayList<String> getPortsAvailable(){
		ArrayList<String> ports = new ArrayList<String>();
		Enumeration<?> ids = CommPortIdentifier.getPortIdentifiers();
		while(ids.hasMoreElements()){
			CommPortIdentifier id = (CommPortIdentifier) ids.nextElement();
			// Only serial ports are listed; ports of any other type are skipped.
			if(id.getPortType() == CommPortIdentifier.PORT_SERIAL){
				ports.add(id.getName());
			}
		}
		return ports;
	}

	public String connect(String portName) throws NoSuchPortException, PortInUseException, IOException, TooManyListenersException{
		// RXTX refuses a port that is still held, so the one opened before is closed first
		if(serialPort != null){
			serialPort.close();
			serialPort = null;
		}
		CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(portName);
		// Waits up to 2000 ms for another owner to release the port, then throws
		// PortInUseException.
		serialPort = (SerialPort) id.open("swMedLabApplet", 2000);
		in = serialPort.getInputStream();
		out = serialPort.getOutputStream();
		serialPort.addEventListener(this);
		serialPort.notifyOnDataAvailable(true);
		return "connected to " + portName;
	}

	public void serialEvent(SerialPortEvent event){
		// Any event other than incoming data is ignored.
		if(event.getEventType() != SerialPortEvent.DATA_AVAILABLE) return;
		try {
			// The buffer is sized to the bytes ready now, but read may return fewer, so copyOf
			// trims it to n: 12 available and 9 read passes on 9 bytes.
			byte[] buff = new byte[in.available()];
			int n = in.read(buff);
			if(n > 0){
				applet.fillReciveBuff(Arrays.copyOf(buff, n));
			}
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
	}
}
