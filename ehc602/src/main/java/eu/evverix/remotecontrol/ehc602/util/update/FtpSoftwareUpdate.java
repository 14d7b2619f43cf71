/*
 * Performs the update against a remote base URL through the proxy settings loaded at construction.
 * check rebuilds the local update directory and manifest, fetches the remote manifest and update
 * info, and checks the product. It then stores the differing files in m_fileList. download must
 * follow check, because it fetches only those files into the update directory. cleanup removes
 * that directory.
 */
package eu.evverix.remotecontrol.ehc602.util.update;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;

public class FtpSoftwareUpdate extends SoftwareUpdate {
	
	/**
	 * Loaded once, so later edits to the proxy file need a new instance.
	 */
	private ConfigProxy m_proxy = null;
	
	public FtpSoftwareUpdate( String downloadUrl) {
		super(downloadUrl);
		
		m_proxy = new ConfigProxy();
	}
	

	@Override
	protected int check() {
		
		int ret = CHECK_RESULT_ERROR;
		
		try {
			// This must run before the downloads, because it deletes and recreates the update
			// directory where they are saved.
			prepareLocalDir();
			
			NetworkUpdateUtility.download(m_proxy, m_downloadUrl + "/list.txt", LOCAL_DIST_DIR_NAME + File.separator + REMOTE_FILE_LIST_NAME);
			NetworkUpdateUtility.download(m_proxy, m_downloadUrl + "/" + REMOTE_DIST_DIR_NAME + "/" + UPDATE_INFO_NAME + ".txt", LOCAL_DIST_DIR_NAME + File.separator + UPDATE_INFO_NAME);
			
			// Stays CHECK_RESULT_ERROR on a product mismatch, and also on any exception thrown by
			// the steps above.
			if (checkUpdateForProduct(LOCAL_DIST_DIR_NAME + File.separator + UPDATE_INFO_NAME)) {
				// filtered software info - find files to be downloaded
				m_fileList = getUpdatedFilesList();
				if (m_fileList.length > 0)
					ret = CHECK_RESULT_OK;
				else
					ret = CHECK_RESULT_UPDATED;
			}
		
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		return ret;
		
	}

	@Override
	protected boolean download() {
		
		// An empty list, including when check was never called, counts as a failed download.
		if (m_fileList.length == 0)
			return false;

		
		m_percItemTotal = m_fileList.length;
		
		for (int i = 0; i < m_fileList.length; i++) {
			String fileName = m_fileList[i];
			File destFile = new File(LOCAL_DIST_DIR_NAME + File.separator	+ m_fileList[i]);
			
			// prepare sub-directory for local storing
			if(!destFile.getParentFile().exists()) {
				destFile.getParentFile().mkdirs();
			}
			
			Logger.log("Download file " + fileName + " (" + (i + 1) + " of " + m_fileList.length + ")");
			
			// Remote files carry an added ".txt" suffix but are saved under their plain relative
			// name. The first failure stops the loop and leaves earlier files in place.
			if (!NetworkUpdateUtility.download(m_proxy, m_downloadUrl + "/" + REMOTE_DIST_DIR_NAME + "/" + m_fileList[i] + ".txt", destFile.getPath())) {
				return false;
			}
			
			m_percItemProcessed = i;
		}
		
		return true;
	}



	@Override
	protected void cleanup() {
		// Also removes both manifests and any downloaded files, so it is not for use before apply
		// copies them.
		deleteDir(new File(LOCAL_DIST_DIR_NAME));		
	}
	

}
