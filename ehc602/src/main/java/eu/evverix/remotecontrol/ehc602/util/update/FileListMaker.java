/*
 * Builds a manifest of every file under a root directory and writes it to destFile while the
 * constructor runs. The first line is "[VERSION=v]", followed by one
 * "relativePath;version;checksum" line per file. scanFiles recurses depth-first and skips names
 * ending in "~", excluded directories and excluded files. Per-file versions come from the optional
 * table, with 1 as the default. Checksums are Adler-32 over the file bytes, or 0 for files
 * directly inside the listed no-checksum directories. getFiles then returns the relative paths
 * that were written.
 */
package eu.evverix.remotecontrol.ehc602.util.update;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

public class FileListMaker {

	private String m_root;
	private BufferedWriter out;
	private LinkedList<String> files;

	/**
	 * Keyed by relative path as written in the manifest. It may be null, and then every entry gets
	 * version 1.
	 */
	private Hashtable<String, Integer> tabellaVersioni;
	
	public FileListMaker(String version, String root, String destFile, String[] excludedPaths, String[] excludedFiles, String[] dirNoChecksumCompute) throws IOException{
		this(version, null, root, destFile, excludedPaths, excludedFiles, dirNoChecksumCompute);
	}
	
	public FileListMaker(String version, Hashtable<String, Integer> tabellaVersioni, String root, String destFile, String[] excludedPaths, String[] excludedFiles, String[] dirNoChecksumCompute) throws IOException{
		m_root = root;
		this.tabellaVersioni = tabellaVersioni;
		files = new LinkedList<String>();
		// The trailing separator makes the prefix strip in scanFiles also remove the slash, so
		// entries never start with one.
		if (!m_root.endsWith(File.separator))
				m_root = m_root + File.separator;
		
		out = new BufferedWriter(new FileWriter(destFile));
		out.write("[VERSION=" + version + "]\n");
			
		// The root File is passed as given, not m_root, so exclusion lists must spell paths the
		// way File.getPath builds them from this root.
		scanFiles(new File(root), excludedPaths, excludedFiles, dirNoChecksumCompute, true);
		
		out.close();
			
	}
	
	/**
	 * For a directory, the computeChecksum argument is ignored and recomputed from the directory's
	 * own path. A file inside a subdirectory of a no-checksum directory therefore gets a real
	 * checksum again.
	 */
	private void scanFiles(File root, String[] excludedPaths, String[] excludedFiles, String[] dirNoChecksumCompute, boolean computeChecksum) throws IOException {
		
		if (root.getPath().endsWith("~"))
				return;
		
		if (root.isDirectory()) {
			
			if (excludedPaths != null) {
				for (int i = 0; i < excludedPaths.length; i++)
					if (root.getPath().equals(excludedPaths[i])) {
						Logger.log("Excluded path: " + root.getPath());
						return;
					}
			}
			
			// File.list gives no guaranteed order, so manifest line order can vary between runs.
			String files[] = root.list();
			
			boolean fileCheckSumCompute = true;
			// Unlike excludedPaths, this array and excludedFiles have no null check and must be
			// non-null.
			for (int i = 0; i < dirNoChecksumCompute.length; i++) {
				if (root.toString().equals(dirNoChecksumCompute[i])) {
					fileCheckSumCompute = false;
					break;
				}
			}
			
				
			Logger.log("Processing directory: " + root.toString());
			

			for (int i = 0; i < files.length; i++) {
				scanFiles(new File(root, files[i]), excludedPaths, excludedFiles, dirNoChecksumCompute, fileCheckSumCompute);
			}
			
			return;
			
		} else {
			// get relative path 
			String relativePath = root.getPath();
			// Example: with root "/opt/app", m_root is "/opt/app/", and "/opt/app/conf/a.xml"
			// becomes "conf/a.xml".
			if (relativePath.startsWith(m_root))
				relativePath = relativePath.substring(m_root.length());

			int version = 1;
			if (tabellaVersioni != null) {
				Integer v = tabellaVersioni.get(relativePath);
				if (v != null)
					version = v.intValue();
			}
				
			
			Logger.log("Processing entry: " + root.toString());
			
			
			
						
			// filter excluded files
			boolean needToExclude = false;
			for (int i = 0; i < excludedFiles.length; i++) {
				// Matched against the full path, not the relative one.
				if(root.toString().equals(excludedFiles[i])) {
					needToExclude = true;
					Logger.log("Excluded file: " + root.toString());
					break;
				}
			}
			
			if (!needToExclude) {
				long checksum = 0;
				if (computeChecksum)
					checksum = getChecksumAdler32(root.getPath());
			
				// Example output line: "conf/a.xml;1;305419896". A file skipped for checksumming
				// still gets a line, with 0 as its checksum.
				out.write(relativePath + ";" + version + ";" + checksum + "\n");
				files.add(relativePath);
			}
			return;
		}
		
		


	}
	
	/**
	 * Reads the whole file through CheckedInputStream and discards the data. The Adler32 value
	 * accumulates as bytes pass through.
	 */
	private static long getChecksumAdler32(String fileName) throws IOException {
		int BUFFER_SIZE = 4096;
		FileInputStream fileInputStream = new FileInputStream(new File(
				fileName));
		CheckedInputStream checkedInputStream = new CheckedInputStream(
				fileInputStream, new Adler32());
		
		byte[] buffer = new byte[BUFFER_SIZE];
		// The body is empty because reading alone updates the checksum. read returns -1 at end of
		// file.
		while (checkedInputStream.read(buffer, 0, buffer.length) >= 0) {
		}
		long checksum = checkedInputStream.getChecksum().getValue();
		checkedInputStream.close();
		
		return checksum;
	
	}


	/**
	 * Relative paths in scan order, with excluded entries left out.
	 */
	public String[] getFiles() {
		return files.toArray(new String[0]);
	}
}
