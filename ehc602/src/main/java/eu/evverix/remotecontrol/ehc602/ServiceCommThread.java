/*
 * Accepts local TCP clients one at a time, reads each until it closes its side, then turns the
 * whole text into one logger command. A client must close or half-close its connection before its
 * command is handled, and the next client waits until then.
 */
package eu.evverix.remotecontrol.ehc602;

import eu.evverix.remotecontrol.ehc602.config.helpers.LoggerConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

public class ServiceCommThread extends Thread {
	
	/**
	 * Bound to localhost only, so only processes on this machine can connect.
	 */
	private static final int LOCAL_PORT = 6011;
	
	@Override
	public void run() {
		
		try {
			// Open it.
			ServerSocketChannel sock = ServerSocketChannel.open();

			// Bind it to the listening port.
			InetSocketAddress address = new InetSocketAddress( "localhost", LOCAL_PORT);
			sock.bind( address );

	        // Prepare decoder
			Charset charset = Charset.defaultCharset();
	        
	        // Loop forever
			while (true) {

				try {
					
						SocketChannel s = sock.accept();
						// read some data from the socket 
						// and append it to the string buffer.
						StringBuffer result = new StringBuffer();
						
						while (true) {
							ByteBuffer buf = ByteBuffer.allocate( 1024 );
							int numRead = -1;
		
							try {
								
								numRead = s.read( buf );
								
							} catch( IOException e ) {
								Logger.logException(e);
								// A read error drops this client and closes its channel.
								s.close();
								break;
							}
							
							if (numRead == -1) {
								// end of stream......
								handleMessage(result.toString());
							
								// close and clean up.....
								s.close();
								break;
							}
							
							// The flip sets the limit to the bytes just read so decode sees them
							// rather than the unused buffer space.
							buf.flip();
							
							result.append(charset.decode(buf).toString());
							
						}
						
				} catch (IOException e) {
					Logger.logException(e);
				}
			}			
			
		} catch (IOException e) {
			// A bind failure ends the thread; nothing retries it.
			Logger.logException(e);
			return;
		}
		
	}
	
	private void handleMessage(String message) {
		String newMessage = message.replaceAll("\n", "").replaceAll("\r", "");
		
		System.out.println("Purified message: [" + newMessage + "] length = " + newMessage.length());

		// The checks match substrings in this order and the first match wins, so "log_pause
		// log_stop" only pauses.
		if(newMessage.indexOf("log_pause") >= 0) {
			System.out.println("Pause logger");
			Logger.pause();
		} else if(newMessage.indexOf("log_resume") >= 0) {
			System.out.println("Resume logger");
			Logger.resume();
		} else if(newMessage.indexOf("log_start") >= 0) {
			String level = "INFO";
			
			// Newlines were stripped first, so "log_start DEBUG" gives DEBUG while
			// "log_start\nDEBUG" becomes one word and falls back to INFO.
			String[] parts = newMessage.split(" ");
			
			if(parts.length > 1) {
				level = parts[1];
			}
			
			System.out.println("Start logger level = [" + level + "]");
			
			LoggerConfigurationHelper.setLevel(level);
		} else if(newMessage.indexOf("log_stop") >= 0) {
			System.out.println("Stop logger");
			LoggerConfigurationHelper.disable();
		}
		
	}
	
}
