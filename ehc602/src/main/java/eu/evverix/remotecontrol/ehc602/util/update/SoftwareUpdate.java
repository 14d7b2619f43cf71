package eu.evverix.remotecontrol.ehc602.util.update;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.Product;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Parent class of every software update mechanism: ftp, web.
 *
 */
public abstract class SoftwareUpdate {

	/**
	 * The values accepted by factoryGet().
	 */
	public static final int SW_UPDATE_MODE_FTP = 0;
	public static final int SW_UPDATE_MODE_WEB = 1;
	
	public static final int CHECK_RESULT_OK = 0;
	public static final int CHECK_RESULT_UPDATED = 1;
	public static final int CHECK_RESULT_ERROR = 2;
	
	protected static final String LOCAL_DIST_DIR_NAME = "update";
	protected static final String LOCAL_FILE_LIST_NAME = "list.upt";
	protected static final String REMOTE_FILE_LIST_NAME = "list_remote.upt";
	protected static final String REMOTE_DIST_DIR_NAME = "dist";
	protected static final String LOCAL_TEMP_DIR_NAME = "temp";
	protected static final String UPDATE_INFO_NAME = "update-info.json";
	
	protected String m_downloadUrl = null;
	protected String[] m_dirToNotComputeChecksum = null;
	
	
	
	protected String[] m_fileList = new String[0];
	/** version of update */
	protected String m_version = "0.0.0";
	
	/** total items to be processed in an activity step */
	protected float m_percItemTotal = 0.0F;
	/** items processed so far */
	protected float m_percItemProcessed = 0.0F;
	
	private SystemUtils m_su = null;
	
	/**
	 * Builds a proper istantiation of the SoftwareUpdate depending on modality.
	 * 
	 * @param mode update modality (ftp/web)
	 * @param downloadUrl base url/ip of machine where to download the software
	 * @return the update instance, or null for an unknown mode
	 */
	public static SoftwareUpdate factoryGet(int mode, String downloadUrl) {
		// Any other mode returns null, so callers must check the result.
		if (mode == SW_UPDATE_MODE_FTP)
			return new FtpSoftwareUpdate(downloadUrl);
		else if (mode == SW_UPDATE_MODE_WEB)
			return new WebSoftwareUpdate(downloadUrl);
		
		return null;
	}
	
	public SoftwareUpdate(String downloadUrl) {
		m_downloadUrl = downloadUrl;
		m_su = new SystemUtils();
	}



	public int getPercentage(){
		// The result is truncated: 2 of 3 items gives 66. A total of 0 reports 100.
		return m_percItemTotal > 0 ? (int) (((float) m_percItemProcessed / (float) m_percItemTotal) * 100) : 100;
	}
	
	/**
	 * Try to download info about update. 
	 * 
	 * @return CHECK_RESULT_ERROR on error, CHECK_RESULT_OK if files are to be updated,
	 *         CHECK_RESULT_UPDATED if nothing is to be updated
	 */
	protected abstract int check();
	
	/**
	 * Method able to download every needed file from the upload source (ftp/web).
	 */
	protected abstract boolean download();
	
	/** cleanup local directories */
	protected abstract void cleanup();

	/**
	 * Applies the update: stop applications -> copy downloaded files to the home dir
	 */
	protected boolean apply() {
		boolean ret = false;
		
		// apply() reports progress as three steps: stop, copy, done.
		m_percItemTotal = 3;
		m_percItemProcessed = 1;
		
		// stop running applications
		m_su.stopForSwUpdate();
		
		m_percItemProcessed = 2;
		
		// apply update: just do a copy all downloaded files to our home dir
		try {
			// The source is the relative "update" directory, so the working directory must be the
			// one used by prepareLocalDir().
			copyUpdatedFiles(new File(LOCAL_DIST_DIR_NAME), SystemPropertiesHelper.getEhcHomeDir());
			ret = true;
		} catch (IOException e) {
			Logger.logException(e);
		}
		m_percItemProcessed = 3;
		
		return ret;
	}
	
	protected void cleanupUpdateDir() {
		deleteDir(new File(LOCAL_DIST_DIR_NAME));
	}

	/**
	 * Reboots the system.
	 */
	protected boolean restart() {
		
		restartApplication();
		
		return true;
	}
	
	public String getVersion() {
		return m_version;
	}

	public String[] getFilesList() {
		return m_fileList;
	}


	
	/**
	 * Creates dist dir and removes it if already exists
	 * creates local file list, list.upt
	 * @throws IOException
	 */
	protected void prepareLocalDir() throws IOException {
		// remove dist dir if exists
		Logger.log("Create local update directory: " + LOCAL_DIST_DIR_NAME);
		
		File distDir = new File(LOCAL_DIST_DIR_NAME);
		// Removing the directory first drops any list or files left by an earlier run before
		// list.upt is rebuilt.
		deleteDir(distDir);
		distDir.mkdirs();
		
		// create local file list
		createLocalFileList(SystemPropertiesHelper.getEhcHomeDir());
	}

	/**
	 * Children are deleted depth-first because File.delete() fails on a non-empty directory. The
	 * first failure stops the walk and returns false.
	 */
	protected boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	/**
	 * Creates local file list - only main files, log ones are excluded
	 * 
	 * @param root
	 * @throws IOException
	 */
	protected String[] createLocalFileList(String root) throws IOException {
		
		Logger.log("Create local file list");
		
		
		// forbidden files/paths
		
		String[] excludedPaths = new String[6];
		excludedPaths[0] = SystemPropertiesHelper.getApplicationDir() + "/log";
		excludedPaths[1] = SystemPropertiesHelper.getApplicationDir() + "/update";
		excludedPaths[2] = SystemPropertiesHelper.getApplicationDir() + "/temp";
		excludedPaths[3] = SystemPropertiesHelper.getApplicationDir() + "/lib";
		
		excludedPaths[4] = SystemPropertiesHelper.getAgentDir(1) + "/log";
		excludedPaths[5] = SystemPropertiesHelper.getAgentDir(2) + "/log";
		
		// Indices 0-4 hold agent 1's files and 5-9 hold agent 2's; index 10 is one extra file.
		String[] excludedFiles = new String[11];

		for (int i = 0; i < 2; i++) {
			excludedFiles[0 + i * 5] = SystemPropertiesHelper.getAgentDir(i + 1) + "/BACnet_BDT_table";
			excludedFiles[1 + i * 5] = SystemPropertiesHelper.getAgentDir(i + 1) + "/eeprom.bin";
			excludedFiles[2 + i * 5] = SystemPropertiesHelper.getAgentDir(i + 1) + "/flash.bin";
			excludedFiles[3 + i * 5] = SystemPropertiesHelper.getAgentDir(i + 1) + "/maintask" +(i+1) + ".log";
			excludedFiles[4 + i * 5] = SystemPropertiesHelper.getAgentDir(i + 1) + "/r_tempfile_0";
		}
		excludedFiles[10] = SystemPropertiesHelper.getAgentDir(1)  + "/maintask2";
		
		// getUpdatedFilesList() reads this field, so this method must run before it.
		m_dirToNotComputeChecksum = new String[1];
		m_dirToNotComputeChecksum[0] = SystemPropertiesHelper.getApplicationDir() + "/lib";
		
		return createLocalFileList(root, excludedPaths, excludedFiles, m_dirToNotComputeChecksum);
	}

	private String[] createLocalFileList(String root, String[] excludedPaths, String[] excludedFiles, String[] dirNoChecksumCompute) throws IOException {
		
		File distDir = new File(LOCAL_DIST_DIR_NAME);
		File localFileList = new File(LOCAL_DIST_DIR_NAME + File.separator + LOCAL_FILE_LIST_NAME);
		
		if(!distDir.exists()) {
			distDir.mkdirs();
		}
		
		// The local list always carries version "1". Only the remote version decides whether an
		// update exists.
		FileListMaker maker = new FileListMaker("1", root, localFileList.getPath(), excludedPaths, excludedFiles, dirNoChecksumCompute);
		
		return maker.getFiles();
	}
	
	/**
	 * Checks that the software update is for the current software/product,
	 * based upon update-info.json file.
	 * 
	 * @param filePath
	 */
	protected boolean checkUpdateForProduct(String filePath) {
		boolean ret = false;

		File jsFile = null;
		try {
			jsFile = new File(filePath);
			ObjectMapper mapper = new ObjectMapper();
			UpdateInfoJson info = mapper.readValue(jsFile, UpdateInfoJson.class);

			int product = Product.getId();
			if (product == info.product) {
				Logger.log("Software update matches product: " + product);

				// m_version changes only when the product matches.
				m_version = info.version;

				ret = true;
			} else {
				Logger.log("Software update mismatch, current product: "
						+ product + ", update product: " + info.product);
			}

		} catch (Exception e) {
			Logger.log("Error on update info file: " + filePath, 3);
			Logger.logException(e);
		}

		// cleanup
		if (jsFile != null && jsFile.exists())
			jsFile.delete();

		return ret;
	}

	

	/**
	 * Looks for a new distribution of files - file doesn't match perfectly; if
	 * the local file checksum is not equal to the remote's one, and if this is not
	 * the version number, then consider the remote file.
	 * 
	 * @throws IOException
	 */
	protected String[] getUpdatedFilesList() throws IOException {
		
		LinkedList<String> list = new LinkedList<String>();
		
		// getting local files
		
		Hashtable localFiles = parseFileList(LOCAL_DIST_DIR_NAME + File.separator + LOCAL_FILE_LIST_NAME);
		
		// getting remote files
		
		Hashtable remoteFiles = parseFileList(LOCAL_DIST_DIR_NAME + File.separator + REMOTE_FILE_LIST_NAME);
		
		/* get version number - if equal to the local one there is nothing to be updated  */
		if (localFiles.get("***VERSION***").equals(remoteFiles.get("***VERSION***"))) {
			Logger.log("Error: local version is the same of remote version = " + localFiles.get("***VERSION***"));
			return new String[0];
		}
		
		// look for different files
		String[] remoteFilesName = (String[])remoteFiles.keySet().toArray(new String[0]);
		
		m_percItemTotal = remoteFilesName.length;
		
		boolean computeCheckSum = true;
		for (int j = 0; j < remoteFilesName.length; j++) {
			
			Long remoteFileCheckSum = (Long) remoteFiles.get(remoteFilesName[j]);
			Long localFileCheckSum = (Long) localFiles.get(remoteFilesName[j]);
			
			if (remoteFilesName[j].equals("***VERSION***"))
				continue;
			
			if(remoteFilesName[j].equals(UPDATE_INFO_NAME))
				continue;
			
			// Canonical paths keep names such as "../x" from resolving outside the update
			// directory.
			if (!isInsideDir(new File(LOCAL_DIST_DIR_NAME), remoteFilesName[j])) {
				Logger.log("Skipped file outside update directory: " + remoteFilesName[j]);
				continue;
			}
			
			computeCheckSum = true;
			
			// The parent directory is compared as a string with m_dirToNotComputeChecksum, so both
			// must be built the same way.
			String completeDirPath = new File(SystemPropertiesHelper.getEhcHomeDir() + "/" + remoteFilesName[j]).getParent();
			Logger.log("Check checksum computation for directory: " + completeDirPath);
			if (completeDirPath != null) {
				for (int i = 0; i < m_dirToNotComputeChecksum.length; i++) {
					if(completeDirPath.equals(m_dirToNotComputeChecksum[i])) {
						Logger.log("Checksum not computed for file: " + remoteFilesName[j]);;
						computeCheckSum = false;
						break;
					}
				}
			}
			
			if (computeCheckSum) {
				if(localFileCheckSum == null || localFileCheckSum.longValue() != remoteFileCheckSum.longValue()) {
					// different: list this file to be downloaded
					list.add(remoteFilesName[j]);
					Logger.log(remoteFilesName[j]);
				}
			}else{
				if (localFileCheckSum == null) {
					list.add(remoteFilesName[j]);
					Logger.log(remoteFilesName[j]);
				}
			}
			
			m_percItemProcessed = j;
		}
		
		
		
		return list.toArray(new String[0]);
	}

	private static boolean isInsideDir(File baseDir, String relativePath) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = new File(baseDir, relativePath).getCanonicalPath();
		// The separator is appended so that "/a/update2" does not count as inside "/a/update".
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * Lines other than the header split on ";". Field 0 is the path, with backslashes turned into
	 * "/", and field 2 is the checksum. The version goes under "***VERSION***" and is 0 without a
	 * header. A missing file throws.
	 */
	private Hashtable<String, Long> parseFileList(String file) throws IOException {

		Hashtable<String, Long> ret = null;
		
		
		long version = 0;

		try (BufferedReader remoteListReader = new BufferedReader(new FileReader(file))){
			
			ret = new Hashtable<String, Long>(); 
			
			String tmp;
			while((tmp = remoteListReader.readLine()) != null) {
				if(tmp.startsWith("[VERSION=")) {
					version = Long.parseLong(tmp.replace("[VERSION=", "").replace("]", ""));
				} else {
					String[] s = tmp.split(";");
					ret.put(s[0].replace("\\", "/"), new Long(s[2]));
				}
			}
			
			ret.put("***VERSION***", version);
		}
		
		return ret;
	}
	
	
	
	
	/**
	 * copies downloaded files from the LOCAL_DIST_DIR_NAME directory to destDir
	 * 
	 * @param root
	 * @param destDir
	 * @throws IOException
	 */
	protected void copyUpdatedFiles(File root, String destDir) throws IOException {
		
		if (root.getPath().endsWith("~"))
			return;
		
		// List files (.upt) in the update directory are never copied.
		if (root.getPath().endsWith(".upt"))
			return;
		
		if (root.isDirectory()) {
			String files[] = root.list();
			for (int i = 0; i < files.length; i++) {
				copyUpdatedFiles(new File(root, files[i]), destDir);
			}
			return;
		} else {
			
			// Example: parent "update/conf" becomes "/conf", then "conf", then "conf/". This
			// relies on root lying under LOCAL_DIST_DIR_NAME, given as a relative path.
			String path = root.getParent().substring(LOCAL_DIST_DIR_NAME.length());
			
			if (path.startsWith(File.separator))
				path = path.substring(1);
			
			if (!path.trim().equals(""))
				path+=File.separator;
			
			// check if target dir exist
			File parentDestDir = new File(destDir + File.separator + path);
			if (!parentDestDir.exists())
				parentDestDir.mkdirs();
			
			copy(root, new File(destDir + File.separator + path + root.getName()));	
			
		}
	}
	
	
	public static void copy(File source, File destination) throws IOException {
	    try (FileChannel in = new FileInputStream(source).getChannel()) {
	        // FileOutputStream truncates the destination, and transferFrom() copies in.size()
	        // bytes starting at position 0.
	        try (FileChannel out = new FileOutputStream(destination).getChannel()) {
	            out.transferFrom(in, 0, in.size());
	        }
	    }
	}
	
	
	protected void restartApplication() {
		Logger.log("Doing reboot");
		SystemUtils.reboot();
	}
	
	
	private static class UpdateInfoJson {
		public int product;
		public String version;
	}
}
