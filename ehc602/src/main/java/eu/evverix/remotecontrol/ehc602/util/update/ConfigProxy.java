/*
 * Reads and writes the proxy settings used for update downloads, kept as a six-line key=value file
 * at properties/site/update.conf. The constructor loads the file at once through readProxy, which
 * falls back to a disabled, empty configuration when the file or a required key is missing. set
 * changes only the in-memory values. salva writes them back by passing the getters to the static
 * writer.
 */
package eu.evverix.remotecontrol.ehc602.util.update;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ConfigProxy {

	/**
	 * Relative, so both paths resolve against the process working directory.
	 */
	public static final String FILE_CONFIG_DIR = "properties/site";
	public static final String FILE_CONFIG = FILE_CONFIG_DIR + "/update.conf";
	private boolean proxyEnabled;
	private boolean authEnabled;
	private String host;
	private String port;
	private String username;
	private String password;

	public ConfigProxy() {
		readProxy();
	}
	
	public void readProxy(){
		String[] proxy = leggiFileConfigurazione(FILE_CONFIG);
		// Any failed read yields null, and only the first five entries are checked, so
		// auth_password alone may be absent and leaves password null. Boolean.parseBoolean gives
		// true only for "true" in any case, so a value such as "yes" disables the proxy.
		if (proxy == null || proxy[0] == null || proxy[1] == null || proxy[2] == null || proxy[3] == null || proxy[4] == null){
			set(false, false, "", "", "", "");
		} else {
			set(Boolean.parseBoolean(proxy[0]), Boolean.parseBoolean(proxy[1]), proxy[2], proxy[3], proxy[4], proxy[5]);
		}
	}
	
	public void set(boolean proxyEnabled, boolean authEnabled, String host, String port,
			String username, String password) {
		this.proxyEnabled = proxyEnabled;
		this.authEnabled = authEnabled;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * The directory is created first because FileWriter does not create missing parent
	 * directories. A write error is only logged by scriviFileConfigurazione, so the caller gets no
	 * signal of failure.
	 */
	public void salva(){
		File dir = new File(FILE_CONFIG_DIR);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		scriviFileConfigurazione(FILE_CONFIG, getProxyEnabled(), getAuthEnabled(), getProxyHost(), getProxyPort(), getProxyUsername(), getProxyPassword());
	}
	
	/**
	 * Each line is matched by key prefix and unknown lines are ignored. If a key appears twice,
	 * the later line wins. A key with no line stays null in the result.
	 */
	public static String[] leggiFileConfigurazione(String path){
		
		String proxyHost = null;
		String proxyPort = null;
		String proxyEnabled = null;
		
		String authUsername = null;
		String authPassword = null;
		String authEnabled = null;
		
		try (BufferedReader br = new BufferedReader(new FileReader(path))){
			String line;
			// Every line is echoed to standard output, so the password is masked there.
			System.out.println("CONF:");
			while ((line = br.readLine()) != null) {
				// the password value is masked on output
				System.out.println("	" + (line.startsWith("auth_password=") ? "auth_password=***" : line));
				if (line.startsWith("proxy_host=")){
					proxyHost = line.replace("proxy_host=", "");
				} else if (line.startsWith("proxy_port=")){
					proxyPort = line.replace("proxy_port=", "");
				} else if (line.startsWith("proxy_enabled=")){
					proxyEnabled = line.replace("proxy_enabled=", "");
				} else if (line.startsWith("auth_username=")){
					authUsername = line.replace("auth_username=", "");
				} else if (line.startsWith("auth_password=")){
					authPassword = line.replace("auth_password=", "");
				} else if (line.startsWith("auth_enabled=")){
					authEnabled = line.replace("auth_enabled=", "");
				}
			}
		} catch (FileNotFoundException e1){
			// A missing file is the normal first-run case, so it returns null without logging.
			// Other read errors print a stack trace and also return null.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// The order here is the parameter order of set: enabled flags first, then host, port and
		// credentials.
		return new String[] {proxyEnabled, authEnabled, proxyHost, proxyPort, authUsername, authPassword};
	}

	/**
	 * Truncates and rewrites the whole file in a fixed key order. Null strings are written as the
	 * text "null", which a later read takes back as that literal value.
	 */
	public static void scriviFileConfigurazione(String path, boolean enabled, boolean auth, String host, String port,
			String username, String password) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(path))){
			bw.write("proxy_enabled=" + enabled + "\n");
			bw.write("auth_enabled=" + auth + "\n");
			bw.write("proxy_host=" + host + "\n");
			bw.write("proxy_port=" + port + "\n");
			bw.write("auth_username=" + username + "\n");
			bw.write("auth_password=" + password + "\n");
		} catch (IOException e) {
			Logger.logException(e);
		}
	}

	public boolean getProxyEnabled(){
		return proxyEnabled;
	}
	
	public boolean getAuthEnabled(){
		return authEnabled;
	}
	
	public String getProxyHost(){
		return host;
	}
	
	public String getProxyPort(){
		return port;
	}
	
	public String getProxyUsername(){
		return username;
	}
	
	public String getProxyPassword(){
		return password;
	}
}
