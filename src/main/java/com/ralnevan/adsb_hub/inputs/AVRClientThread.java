/*
 * Reads AVR text lines from one connected socket on its own thread, turns each framed hex payload
 * into bytes and passes them to the binary processor. The loop runs until the client closes, stop
 * is set, or an exception occurs, and close then releases the reader, streams and socket. shutdown
 * sets stop and shuts the socket input so that a blocked readLine returns.
 */
package com.ralnevan.adsb_hub.inputs;

import com.ralnevan.adsb_hub.interfaces.IBinaryProcessor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class AVRClientThread extends Thread {

	private Socket clientSocket = null;
	private InputStream inStream;
	private OutputStream outStream;
	private BufferedReader reader;
	private IBinaryProcessor processor = null;
	private volatile boolean stop = false;

	public AVRClientThread(Socket s, IBinaryProcessor processor) {
		this.clientSocket = s;
		this.processor = processor;
	}

	/**
	 * Each pair of hex digits becomes one byte, so "8D40" gives {0x8D, 0x40}. An odd-length or
	 * non-hex string throws, and run's outer catch then ends the connection.
	 */
	private static byte[] hexStringToByteArray(String s) {
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < s.length(); i += 2) {
			data[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
		}
		return data;
	}

	@Override
	public void run() {
		String line = null;

		try {
			inStream = clientSocket.getInputStream();
			reader = new BufferedReader(new InputStreamReader(inStream));
			outStream = clientSocket.getOutputStream();
			// AVR frames look like "*<hex>;"
			while((!stop) && (line = reader.readLine())!=null){
				// Other lines are skipped, and only the text between the markers is decoded.
				if(line.startsWith("*") && line.endsWith(";")){
					String hexVal = line.substring(1, line.length() - 1);
					byte[] bytes = hexStringToByteArray(hexVal);
					try{
						processor.Process(bytes, 0, bytes.length, "", "");
					}
					catch(ArrayIndexOutOfBoundsException ex){
						ex.printStackTrace();
						Thread.sleep(10);
					}
					catch(OutOfMemoryError mex) {
						mex.printStackTrace();
						System.out.println("AVRClientThread OutOfMemory");
						System.exit(1);
					}

				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			close();
		}
		System.out.println("AVR app disconnected");
	}



	private void close() {
		try {
			if(reader != null){
				reader.close();
			}
			if(inStream != null){
				inStream.close();
			}
			if(outStream != null){
				outStream.close();
			}
			if(clientSocket != null){
				clientSocket.close();
			}

		} catch (Exception ex) {

		}
	}

	public void shutdown(){
		this.stop = true;
		// Ends a readLine that waits for an idle client
		try {
			clientSocket.shutdownInput();
		} catch (Exception ex) {

		}
	}
}
