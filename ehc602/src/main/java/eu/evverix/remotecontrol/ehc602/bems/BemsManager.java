package eu.evverix.remotecontrol.ehc602.bems;

import eu.evverix.remotecontrol.ehc602.config.helpers.BemsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.i18n.Messages;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.ZipUtils;
import eu.evverix.remotecontrol.ehc602.web.api.BemsRestoreFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * This class works as a wrapper/manager class for all the functionalities
 * related to CosterWeb management from the ehc602 site. It contains a BemsUtils
 * object which does the actual job.
 */
public class BemsManager implements BemsPaths {
	
	/**
	 * Status values reported to callers; operations move from READY to RUNNING and end in one of
	 * the TERMINATED codes.
	 */
	public static final int STATUS_READY = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_TERMINATED = 2;
	public static final int STATUS_TERMINATED_ERROR = 3;
	
	private int m_statusCode = STATUS_READY;
	private String m_statusDescr = "";
	
	private BemsUtils m_cwUtils = null;
	private String m_backupFile = null;
	private String m_restorePath = null;
	
	/**
	 * Constructor.
	 */
	public BemsManager() {
		m_cwUtils = new BemsUtils();
	}
	
	/**
	 * Restarts the BemsManager state initializing status fields so that new
	 * actions can be performed.
	 */
	public void restart() {
		
		m_statusCode = STATUS_READY;
		m_statusDescr = "";
	}
	
	public int getStatusCode() {
		return m_statusCode;
	}
	
	public String getStatusDescr() {
		return m_statusDescr;
	}
	
	/**
	 * Automatic update of CosterWeb: starts a new thread that logs in, backs up and
	 * removes the existing CosterWeb image and runs the new image. If running fails,
	 * the backed up image is restored and run again.
	 */
	public void update() {
		
		// Status is reset before the thread starts, so a caller polling right after sees
		// STATUS_READY, not the previous result.
		restart();
		
		new Thread() {

			@Override
			public void run() {
				
				try {
					setStatus(STATUS_RUNNING, Messages.getString("CWEB.StatusRemoveImg"));
					m_cwUtils.login();
					m_cwUtils.backupAndRemoveImage();
					setStatus(STATUS_RUNNING, Messages.getString("CWEB.StatusInstallImg"));
					
					try {
						m_cwUtils.runImage();
						setStatus(STATUS_TERMINATED, Messages.getString("CWEB.StatusInstallOk"));
					} catch (Exception e) {
											
						// Running the new image failed, so the backed-up image is put back and
						// started; the status still ends as an error even if this recovery
						// succeeds.
						m_cwUtils.restoreImageFromBackup();
						m_cwUtils.runImage();
						setStatus(STATUS_TERMINATED_ERROR, Messages.getString("CWEB.StatusInvalidFileErr"));
					}
				} catch (Exception e) {
					Logger.logException(e);
					setStatus(STATUS_TERMINATED_ERROR, Messages.getString("CWEB.StatusInstallErr"));
				}
			}
		}.start();
	}
	
	/**
	 * Update of CosterWeb with update file: checks the file, backs up and removes the
	 * existing image, loads the new image from the file and runs it. On failure the
	 * backed up image is restored. The update file is deleted afterwards.
	 */
	public void updateWithFile(String pathname) {
		
		restart();
		
		if (m_cwUtils.isValidUpdateFile(pathname)) {
		
			new Thread() {

				String newImage = null;

				@Override
				public void run() {

					try {
						setStatus(STATUS_RUNNING, Messages.getString("CWEB.StatusRemoveImg"));
						m_cwUtils.backupAndRemoveImage();

						try {
							// Load new image
							setStatus(STATUS_RUNNING, Messages.getString("CWEB.StatusLoadFile"));
							newImage = loadFile(pathname);
						} catch (Exception e) {
							
							// Loading failed after the old image was already removed, so the
							// backup must be restored and run here; the early return skips the
							// success path.
							m_cwUtils.restoreImageFromBackup();
							m_cwUtils.runImage();
							setStatus(STATUS_TERMINATED_ERROR, Messages.getString("CWEB.StatusInvalidFileErr"));
							// The update file is deleted on every path: here, at the end of run(),
							// and in the invalid-file branch below.
							deleteFile(pathname);
							return;
						}

						setStatus(STATUS_RUNNING, Messages.getString("CWEB.StatusInstallImg"));

						try {
							m_cwUtils.runImage();
							setStatus(STATUS_TERMINATED, Messages.getString("CWEB.StatusInstallOk"));
							Logger.log("CosterWeb updated successfully!");
						} catch (Exception e) {
							// The loaded image is removed before restoring so that the failed
							// image does not stay installed next to the restored one.
							m_cwUtils.removeImage(newImage);
							m_cwUtils.restoreImageFromBackup();
							m_cwUtils.runImage();
							setStatus(STATUS_TERMINATED_ERROR, Messages.getString("CWEB.StatusInvalidFileErr"));
						}
					} catch (Exception e) {
						Logger.logException(e);
						setStatus(STATUS_TERMINATED_ERROR, Messages.getString("CWEB.StatusInstallErr"));
					}

					deleteFile(pathname);
				}
			}.start();
		} else {
			// An invalid file fails synchronously without starting a thread, and is deleted like a
			// processed one.
			setStatus(STATUS_TERMINATED_ERROR, Messages.getString("CWEB.StatusInvalidFileErr"));
			deleteFile(pathname);
		}
	}
	
	/**
	 * Backup of CosterWeb data: stops the container, backups the data in a zip
	 * file and restarts the container.
	 */
	public void backup() {
		
		new Thread() {

			@Override
			public void run() {
				
				boolean stopped = false;
				try {
					setStatus(STATUS_RUNNING, Messages.getDynamicString("CWEB.StatusStopImg", BemsConfigurationHelper.getContainerName()));
					m_cwUtils.stopContainer();
					stopped = true;
		
					//Do backup...
					setStatus(STATUS_RUNNING, Messages.getString("CWEB.StatusBackupRunning"));
					// m_backupFile is set only when backupProjects returns; after a failure it
					// is cleared.
					m_backupFile = m_cwUtils.backupProjects();
					
					setStatus(STATUS_RUNNING, Messages.getDynamicString("CWEB.StatusRestartImg", BemsConfigurationHelper.getContainerName()));
					m_cwUtils.restartContainer();
					stopped = false;
					setStatus(STATUS_TERMINATED, Messages.getString("CWEB.StatusBackupOk"));
					Logger.log("CosterWeb data backed up successfully!");
				} catch (Exception e) {
					Logger.logException(e);
					// A failed backup ends with STATUS_TERMINATED_ERROR, and the container is
					// restarted here if this thread stopped it.
					m_backupFile = null;
					setStatus(STATUS_TERMINATED_ERROR, Messages.getString("CWEB.StatusBackupErr"));
					if (stopped) {
						try {
							m_cwUtils.restartContainer();
						} catch (Exception ex) {
							Logger.logException(ex);
						}
					}
				}
			}
		}.start();	
	}
	
	/**
	 * Checks the backup to restore: fills a List<BemsRestoreFile> object with the
	 * information about the projects to restore. It uncompresses the backup file
	 * in {UPLOAD_CONFIG_DIR}/wgupdate folder and create the list object that returns
	 * to the client.
	 * 
	 * @param zipFile
	 * @return the list of projects to restore
	 */
	public List<BemsRestoreFile> checkRestoreFile(String zipFile) {
		
		List<BemsRestoreFile> fileList = null;
		
		try {
			// The path is kept in a field because restore() and cancelRestore() work on the folder
			// unzipped here.
			m_restorePath = SystemPropertiesHelper.getUploadConfigDir() + "/wgupdate";
			ZipUtils.unzipFile(zipFile, m_restorePath);
			fileList = m_cwUtils.checkProjectsToRestore(m_restorePath);
			deleteFile(zipFile);
		} catch (IOException e) {
			deleteFile(zipFile);
			cancelRestore();
			Logger.logException(e);
		}
		
		// Returns null when unzipping or checking fails; the zip file is deleted in both cases.
		return fileList;	
	}
	
	private void deleteFile(String fileName) {
		
		try {
			File file = new File(fileName);

			if (file.exists()) {
				boolean deleted = file.delete();
				Logger.log("Delete file: " + fileName + " result = " + deleted);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	
	private void deleteFolder(String folderPath) throws IOException {
		File file = new File(folderPath);

		if (file.exists()) {
			FileUtils.deleteDirectory(file);
		}
	}
	
	
	/**
	 * Cancels the restore, deleting the backup directories from the file system.
	 */
	public void cancelRestore() {	
		try {
			deleteFolder(m_restorePath);
		} catch (IOException e) {
			Logger.logException(e);
		}
	}
	
	/**
	 * Restore of CosterWeb projects: stops the container, restores the selected projects.
	 * Container is restarted in any case.
	 */
	public void restore() {
		
		new Thread() {

			boolean m_imageStopped = false;
			
			@Override
			public void run() {
				
				try {
					setStatus(STATUS_RUNNING, Messages.getDynamicString("CWEB.StatusStopImg", BemsConfigurationHelper.getContainerName()));
					m_cwUtils.stopContainer();
					m_imageStopped = true;
					
					//Do restore...
					setStatus(STATUS_RUNNING, Messages.getString("CWEB.StatusRestoreRunning"));
					m_cwUtils.restoreProjects(m_restorePath);
					// The extracted restore folder is removed as soon as the projects are copied,
					// before the container restarts.
					cancelRestore();
					
					setStatus(STATUS_RUNNING, Messages.getDynamicString("CWEB.StatusRestartImg", BemsConfigurationHelper.getContainerName()));
					m_cwUtils.restartContainer();
					m_imageStopped = false;
				
					setStatus(STATUS_TERMINATED, Messages.getString("CWEB.StatusRestoreOk"));
					Logger.log("CosterWeb data restored successfully!");
				} catch (Exception e) {
					Logger.logException(e);
					setStatus(STATUS_TERMINATED_ERROR, Messages.getString("CWEB.StatusRestoreErr"));
					// The extracted folder is removed on failure too, so a failed restore cannot
					// be retried without checking the zip file again.
					cancelRestore();
					// Restart only if this thread stopped the container; if stopping itself failed
					// there is nothing to bring back up.
					if (m_imageStopped) {
						try {
							m_cwUtils.restartContainer();
						} catch (Exception ex) {
							Logger.logException(ex);
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Gets the number of installed license files. 
	 * 
	 * @return the number of installed license files
	 */
	public int getNumLicenseFiles() {
		return LicenseUtils.getNumOfLicenseFiles();
	}
	
	/**
	 * Returns info about the installed license file, if present.
	 * 
	 * @return LicenseFile object with the info.
	 */
	public LicenseFile getLicenseInfo() {
		return LicenseUtils.getLicenseFile();
	}
	
	/**
	 * Installs the uploaded license file if no other license exists
	 * @param filePath
	 * @return true if the license is installed, false otherwise
	 */
	public boolean uploadLicense(String filePath) {
		
		boolean uploaded = false;
		
		// Installs only when no license exists; an existing license makes this return false
		// without touching the file.
		if (getNumLicenseFiles() == 0) {
			try {

				Path srcPath = Paths.get(filePath);
				String fileName = srcPath.getFileName().toString();
				Logger.log("Installing license file: " + fileName);

				// Copy the file to the license folder
				m_cwUtils.copyFolder(srcPath, Paths.get(HOST_LICENSE_DIR + "/" + fileName));

				// The uploaded source file is removed after copying; a failed delete is only
				// logged and does not change the result.
				if (!srcPath.toFile().delete())
					Logger.log("Error deleting file: " + srcPath.toString());

				// The container restart runs in the background, so true means the file was copied,
				// not that the restart succeeded.
				new Thread() {
					@Override
					public void run() {
						try {
							m_cwUtils.restartContainer();
						} catch (Exception e) {
							Logger.logException(e);
						}
					}
				}.start();

				uploaded = true;
			} catch (IOException e) {
				Logger.logException(e);
			}
		}
		
		return uploaded;
	}

	/**
	 * Deletes the installed license file. Restarts the container.
	 * 
	 * @return true if the operation is successful, false otherwise.
	 */
	public boolean deleteLicense() {
		
		boolean success = true;
		
		try {
			LicenseUtils.deleteLicenseFiles();
		} catch (Exception e) {
			Logger.logException(e);
			success = false;
		}
		
		// The container is restarted even when deleting the license files failed.
		new Thread() {
			@Override
			public void run() {
				try {
					m_cwUtils.restartContainer();
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		}.start();
		
		return success;
	}
	
	/**
	 * Deletes all images.
	 * 
	 * @return true if the operation is successful, false otherwise.
	 */
	public boolean deleteImages() {
		
		boolean success = true;

		try {
			m_cwUtils.removeAllImages();
		} catch (Exception e) {
			Logger.logException(e);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Deletes an image.
	 * @param imageName the image name
	 * @param imageTag the image tag
	 * @return true if the operation is successful, false otherwise
	 */
	public boolean deleteImage(String imageName, String imageTag) {
		
		boolean success = true;
		
		try {
			m_cwUtils.removeImage(imageName, imageTag);	
		} catch (IOException | InterruptedException e) {
			Logger.logException(e);
			success = false;
		}
		
		return success;
	}
	
	
	/**
	 * Get all installed CW images
	 * 
	 * @return all installed CW images
	 */
	public List<ImageInfoJson> getAllImages() {
		return m_cwUtils.getImages();
	}
	
	/**
	 * Returns the filename of the data file resulting from the backup operation.
	 * @return the filename of the data file resulting from the backup operation.
	 */
	public String getBackupFile() {
		return m_backupFile;
	}
	
	/**
	 * Deletes the data file resulting from the backup operation. 
	 */
	public void deleteBackupFile() {
		// Throws NullPointerException if no backup has set m_backupFile yet.
		new File(m_backupFile).delete();
	}
	
	/**
	 * Load a new CosterWeb docker image.
	 * 
	 * @param filePath
	 * @return the name of the loaded image.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public String loadFile(String filePath) throws IOException, InterruptedException {
		return m_cwUtils.loadImage(filePath);
	}
	
	/**
	 * Deletes a project from the file system. Stops the container, deletes the project 
	 * and restarts the container. A failure is handed on to the caller once the container is
	 * restarted.
	 * 
	 * @param projectName
	 */
	public void deleteProject(String projectName) throws Exception {
		
		boolean stopped = false;
		try {
			// If any step fails, the remaining steps are skipped, and a stopped container is
			// restarted in the catch block.
			m_cwUtils.stopContainer();
			stopped = true;
			m_cwUtils.deleteProject(projectName);
			m_cwUtils.restartContainer();
			stopped = false;
		} catch (Exception e) {
			Logger.log("Failed to delete project: " + projectName, 3);
			Logger.logException(e);
			if (stopped) {
				try {
					m_cwUtils.restartContainer();
				} catch (Exception ex) {
					Logger.logException(ex);
				}
			}
			throw e;
		}
	}
	
	/**
	 * Gets a list of the existing projects in the file system.
	 * 
	 * @return the list of existing projects in the file system
	 */
	public List<String> getProjects() {
		return m_cwUtils.listProjects();
	}
	
	/**
	 * Status fields are written by worker threads and read through the getters without
	 * synchronization.
	 */
	private void setStatus(int statusCode, String statusDescr) {
		m_statusCode = statusCode;
		m_statusDescr = statusDescr;
	}
}
