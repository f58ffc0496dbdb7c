/*
 * Receives a laboratory analyser's serial output inside an applet and collects named result values
 * into a table. A static block loads the serial native library from a bundled resource. init
 * resets the table and connects a CommonPort to the first listed port. Incoming bytes go to
 * fillReciveBuff, which buffers them in packet and calls parseData once a block start followed two
 * bytes later by 'L' appears. parseData sorts header, order and result blocks by their type byte
 * and stores fields through getField and setResultField. Callers poll isComplete and then read
 * getResult.
 */
package swan.MedLab;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TooManyListenersException;

public class swMedLabApplet extends Applet {
	CommonPort port;
	String status;
	private String portName;
	String packet = "";
	byte[] data;

	Hashtable<String, String> result = new Hashtable<String, String>();

	String packetHeader = "";

	boolean resultComplete = false;

	// extract .dll to temp dir and load it
	static {
		// System.load needs a file path, so the bundled library is copied to a temp file in
		// 1024-byte chunks. Any Throwable is only printed, so the class still initializes without
		// the library.
		try {
			System.out.println("rxtxSerial.dll loading");
			URL res = swMedLabApplet.class.getResource("resources/rxtxSerial.dll");
			InputStream is = res.openStream();
			File dll = File.createTempFile("rxtxSerial", ".dll");
			FileOutputStream fos = new FileOutputStream(dll);
			byte[] array = new byte[1024];
			for (int i = is.read(array); i != -1; i = is.read(array)) {
			                    fos.write(array, 0, i);
			}
			fos.close();
			is.close();
			System.load(dll.getAbsolutePath());
			System.out.println("rxtxSerial.dll loaded");
		}
		catch (Throwable e) {
			System.out.println("rxtxSerial.dll loading error");
			e.printStackTrace();
		}
	}
	
    public void init(){
    	System.out.println("preload is don");
    	try {
			fillResPack();
			System.out.println("create port class");
			port = new CommonPort(this);
			System.out.println("available ports: " + port.getPortsAvailable().toString());
			// An empty port list makes get(0) throw; the catch below only prints it, leaving port
			// created but unconnected.
			port.connect(port.getPortsAvailable().get(0));
			System.out.println("connect");
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
    }
      
	public boolean isComplete(){
		return this.resultComplete;
	}

	public ArrayList<String> getPortsAvailable(){
		return port != null ? port.getPortsAvailable() : null;
	}


	public void connect() throws NoSuchPortException, PortInUseException, IOException, TooManyListenersException{
		System.out.println("connect");
		// Uses the name last given to setPortName and keeps the text returned by connect in
		// status.
		status = port.connect(portName);
		
		System.out.println("connect is don");
	}
	
	/**
	 * Every key is preset to "" because setResultField ignores keys not already present, and
	 * completion means no value is empty. packet is also cleared so old blocks are not parsed
	 * again.
	 */
	public void fillResPack(){
		// заполняем результирующий пакет пустыми значениями
		result.clear();
		packet = "";
		this.result.put("header","");
		this.result.put("order","");
		this.result.put("WBC","");
		this.result.put("LY%","");
		this.result.put("MO%","");
		this.result.put("GR%","");
		this.result.put("LY#","");
		this.result.put("MO#","");
		this.result.put("GR#","");
		this.result.put("RBC","");
		this.result.put("Hgb","");
		this.result.put("Hct","");
		this.result.put("MCV","");
		this.result.put("MCH","");
		this.result.put("MCHC","");
		this.result.put("RDW","");
		this.result.put("Plt","");
		this.result.put("MPV","");
		this.result.put("Pct","");
		this.result.put("PDW","");
		
		resultComplete = false;
	}
	
	public Hashtable<String, String> getResult(){
		System.out.println(result.toString());
		return result;
	}
	
	private void setResultField(String key, String value){
		key = key.replace("!", ""); // убираем из имени ключа восклицательный знак
		if(result.containsKey(key)) {
			result.put(key, value);
		}
		// A field that arrives empty keeps the result incomplete.
		if(!result.containsValue("")){
			resultComplete = true;	
		}
	}
	
	/**
	 * These four methods each write one ASCII control byte (ENQ, ACK, NAK, EOT) to port.out and do
	 * not wait for any reply.
	 */
	public void sendENQ() throws IOException{
		byte[] b = { 0x05 };
		port.out.write(b);
	}
	
	public void sendACK() throws IOException{
		byte[] b = { 0x06 };
		port.out.write(b);
	}
		
	public void sendNAK() throws IOException{
		byte[] b = { 0x15 };
		port.out.write(b);
	}
	
	public void sendEOT() throws IOException{
		byte[] b = { 0x04 };
		port.out.write(b);
	}
	
	
	private void parseData(String s){
		System.out.println("Parse data");
		// Once complete, further data is ignored until fillResPack resets the table.
		if(!resultComplete) {
			// преобразуем полученную строку в массив байт
			data = s.getBytes();
			
			// находим нужные блоки
			
			for(int i = 0; i < data.length; i++){
				if(data[i] == 0x02 && i + 2 < data.length){ // встретилось начало блока
					if(data[i+2] == 0x48){ // шапка
						this.setResultField("header", getField(i, 5));
					}
					else if(data[i+2] == 0x4f){ // заказ
						this.setResultField("order", getField(i, 3));
					}
					else if(data[i+2] == 0x52){ // результаты
						// For the bytes STX "1R|1|WBC|5.2|", getField(i, 3) gives "WBC" and
						// getField(i, 4) gives "5.2", so WBC is set to 5.2.
						this.setResultField(getField(i, 3), getField(i, 4));
					}
				}
			}
		}
	}
	
	public void fillReciveBuff(byte[] buff){
		int start = Math.max(packet.length() - 2, 0); // STX and 'L' may come in different reads
		// Bytes are decoded with the platform default charset, and packet keeps growing until
		// fillResPack clears it.
		packet += new String(buff, 0, buff.length);
		
		for(int i = start; i < packet.length(); i++){
			if((packet.charAt(i) == 0x02) && (i + 2 < packet.length()) && (packet.charAt(i+2) == 0x4c)){ // если нашли начало блока и его конец
				// The whole packet is parsed again from its start, so values from earlier blocks
				// are rewritten each time.
				parseData(packet); // парсим пакет
			}
		}
	}
	
	/**
	 * Counts '|' bytes from indexStart. When the count reaches fieldNum - 1, it copies the bytes
	 * up to the next '|' or the end of data, so fieldNum 3 is the text after the second '|'. It
	 * returns "" if fewer separators follow.
	 */
	private String getField(int indexStart, int fieldNum){
		int k = 0;
		int n = 0;
		String s = "";
		
		for(int i = indexStart; i < data.length; i++){
			if(data[i] == 0x7c){ // |
				k++; // номер поля
				
				if(k == (fieldNum - 1)){
					for(n = i + 1; n < data.length && data[n] != 0x7c; n++){
						s += new String(data, n, 1);
					}
				}
			}
		}
		return s;
	}


	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
		System.out.println("set port name " + this.portName);
	}
}
