/*
 * Drives the docker and aws command-line tools through bash to log into an image registry and to
 * load, run, stop, back up and remove the configured container and image, and manages the host
 * folders that the container bind-mounts. The constructor reads every setting once from
 * BemsConfigurationHelper and builds the full image reference, which all later calls reuse.
 * Commands that only need an exit code go through execCommand, and most callers turn a non-zero
 * code into an IOException; commands whose output is parsed go through
 * SystemUtils.execSystemCommand. makeImageBackup (also run by backupAndRemoveImage) must come
 * before restoreImageFromBackup, because the restore relies on the "-old" tag it creates. Project
 * backup, restore and deletion work on the same host folders that runImage mounts.
 */
package eu.evverix.remotecontrol.ehc602.bems;

import eu.evverix.remotecontrol.ehc602.config.helpers.BemsConfigurationHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SysTime;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;
import eu.evverix.remotecontrol.ehc602.util.ZipUtils;
import eu.evverix.remotecontrol.ehc602.web.api.BemsRestoreFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Class to abstract all the docker commands and operations used to update and manage the container
 */
public class BemsUtils implements BemsPaths {
	/**
	 * Appended to the container name to form m_imageNamePrefix; for a container named "c1" the
	 * prefix is "c1_v.".
	 */
	private static final String IMAGE_NAME_VERSION_PREFIX = "_v.";
	/**
	 * Both suffixes are tested separately in isValidUpdateFile, because a name such as "x.tar.gz"
	 * does not end with ".tar".
	 */
	private static final String IMAGE_NAME_SUFFIX_TAR = ".tar";
	private static final String IMAGE_NAME_SUFFIX_GZ = ".tar.gz";
	
	private String m_repoType;
	private String m_repoServer;
	private String m_repoAccessKey;
	private String m_repoSecretAccessKey;
	private String m_repoRegion;
	private String m_user;
	private String m_password;
	private String m_baseDir;
	private String m_container;
	/**
	 * Full image reference "serverOrUser/name:tag", fixed in the constructor and used by the run,
	 * backup, restore and list calls.
	 */
	private String m_image;
	private String m_imageTag;
	private String m_imageName;
	private String m_imageNamePrefix = null;
	
	/**
	 * When set, the "pub" folder is also mounted, backed up, restored and deleted.
	 */
	private boolean m_hasPubDir = false;
	
	/**
	 * Passed unchanged to the container as the JAVA_HEAP_SIZE environment variable.
	 */
	private int m_heapSize;
	/**
	 * Given to docker in megabytes, because runImage appends "m" to it.
	 */
	private int m_logMaxSize;
	private int m_logMaxFiles;
	
	/**
	 * Marker looked for in the output of "docker image load"; the image name follows it.
	 */
	private static final String LOADED_IMAGE = "Loaded image:";

	/**
	 * Class initialization. Read the repository credentials and the container settings from the configuration
	 */
	public BemsUtils() {
		// Settings are read only here, so configuration changes made after construction are not
		// seen by this instance.
		m_repoType = BemsConfigurationHelper.getRepoType();
		m_repoServer = BemsConfigurationHelper.getRepoServer();
		m_user = BemsConfigurationHelper.getRepoUser();
		m_password = BemsConfigurationHelper.getRepoPassword();
		m_repoAccessKey = BemsConfigurationHelper.getRepoAccessKey();
		m_repoSecretAccessKey = BemsConfigurationHelper.getRepoSecretAccessKey();
		m_repoRegion = BemsConfigurationHelper.getRepoRegion();
		m_imageName = BemsConfigurationHelper.getImageName();
		m_imageTag = BemsConfigurationHelper.getImageTag();
		
		// Any repository type other than "aws" is handled as Docker Hub. Example: user "u", name
		// "img", tag "1.0" give "u/img:1.0".
		if (m_repoType.equals("aws")) {
			// on AWS we have : AWS_SRV/IMAGE_NAME:TAG
			m_image = composeImage(m_repoServer, m_imageName, m_imageTag);
		} else {
			// on dockerhub we have : DHUB_USR/IMAGE_NAME:TAG
			m_image = composeImage(m_user, m_imageName, m_imageTag);
		}
		m_baseDir = BemsConfigurationHelper.getContainerFolder();
		m_container = BemsConfigurationHelper.getContainerName();
		m_hasPubDir = BemsConfigurationHelper.hasContainerPubDir();
		
		m_heapSize = BemsConfigurationHelper.getContainerHeapSize();
		
		m_logMaxSize = BemsConfigurationHelper.getContainerMaxLogSize();
		m_logMaxFiles = BemsConfigurationHelper.getContainerMaxLogFiles();
		
		// Must run after m_container is set, since the prefix is built from the container name.
		m_imageNamePrefix = m_container + IMAGE_NAME_VERSION_PREFIX;
	}

	/**
	 * Login use docker command to login to the repository.
	 */
	public void login() throws IOException, InterruptedException {
		// Uses the same "aws" test as the constructor, so login always targets the registry that
		// m_image was built for.
		if (m_repoType.equals("aws")) {
			loginAWS();
		} else {
			loginDockerHub();
		}
	}

	/**
	 * The password goes on the command line inside double quotes; the second argument to
	 * execCommand is the logged form, with the password replaced by "***".
	 */
	private void loginDockerHub() throws IOException, InterruptedException {
		int errorCode = 0;

		// exec "docker login" command
		int loginErr = execCommand("docker login -u=\"" + m_user + "\" -p=\"" + m_password + "\"",
				"docker login -u=\"" + m_user + "\" -p=\"***\"");
		// A non-zero exit code from bash is turned into an IOException carrying that code.
		if (loginErr != 0) {
			throw new IOException("Error on login error = " + loginErr);
		}
	}

	/**
	 * The three "aws configure" steps run in order and the first failure throws, so the login is
	 * tried only after key, secret and region are all set, which get-login-password then uses.
	 */
	private void loginAWS() throws IOException, InterruptedException {
		int errorCode = 0;
		
		// configure AWS access key
		int awsCfgErr = execCommand("aws configure set aws_access_key_id " + m_repoAccessKey);
		if (awsCfgErr != 0) {
			throw new IOException("Error setting AWS access key = " + awsCfgErr);
		}

		// configure AWS secret access key
		awsCfgErr = execCommand("aws configure set aws_secret_access_key " + m_repoSecretAccessKey,
				"aws configure set aws_secret_access_key ***");
		if (awsCfgErr != 0) {
			throw new IOException("Error setting AWS secres access key = " + awsCfgErr);
		}
		
		// configure AWS default region
		awsCfgErr = execCommand("aws configure set default.region " + m_repoRegion);
		if (awsCfgErr != 0) {
			throw new IOException("Error setting AWS default region = " + awsCfgErr);
		}

		// exec "docker login" command
		int loginErr = execCommand("aws ecr get-login-password --region " + m_repoRegion 
								   + " | docker login --username " + m_user
								   + " --password-stdin " + m_repoServer);
		// Without pipefail, bash returns the exit code of the last command in a pipe, so this
		// checks the result of docker login rather than of the aws call.
		if (loginErr != 0) {
			throw new IOException("Error AWS login = " + loginErr);
		}
	}

	/**
	 * Remove the docker container
	 */
	public void removeContainer() throws IOException, InterruptedException {
		// remove the configured docker container
		removeContainer(m_container);
	}

	/**
	 * Remove the docker container
	 */
	private void removeContainer(String containerId) throws IOException, InterruptedException {
		// docker refuses to remove a running container, so callers stop it first.
		int errorCode = 0;

		// remove container
		int rmErr = execCommand("docker rm " + containerId);
		if (rmErr != 0) {
			throw new IOException("Error removing container : " + containerId + " error = " + rmErr);
		}
		
	}
	
	/**
	 * Each step logs and swallows its own failure, so stop and remove failures do not block the
	 * backup. Because removeImage shares a try block with makeImageBackup, the image is removed
	 * only after the "-old" tag was made.
	 */
	public void backupAndRemoveImage() throws IOException, InterruptedException {
		try {
			stopContainer();
		} catch(Exception e) {
			Logger.log("Error stopping container", 2);
			Logger.logException(e);
		}
		
		try {
			removeContainer();
		} catch(Exception e) {
			Logger.log("Error removing container", 2);
			Logger.logException(e);
		}

		// rename image to an "-old" version so we can restore it later if execution fails
		try {
			makeImageBackup();
		
			// remove image
			removeImage(m_image); 
		} catch(Exception e) {
			Logger.log("Error making image backup", 2);
			Logger.logException(e);
		}
	}

	/**
	 * docker rmi fails while a container still uses the image, and the failure becomes an
	 * IOException.
	 */
	public void removeImage(String imageName) throws IOException, InterruptedException {
		int errorCode = 0;

		// remove image
		int rmiErr = execCommand("docker rmi " + imageName);
		if (rmiErr != 0) {
			throw new IOException("Error removing image : " + imageName + " error = " + rmiErr);
		}

		Logger.log("Removed image: " + imageName);
	}
	
	public void makeImageBackup() throws IOException, InterruptedException {
		// The suffix joins the tag: "u/img:1.0" becomes "u/img:1.0-old".
		String imageNameOld = m_image + "-old";

		// tag the image with the "-old" name
		int renameErr = execCommand("docker image tag " + m_image + " " + imageNameOld);
		if (renameErr != 0) {
			throw new IOException("Error renaming image " + m_image + " to " + imageNameOld);
		}

		Logger.log("Renamed image " + m_image + " to " + imageNameOld);

	}

	/**
	 * If retagging fails the method throws before touching the "-old" name; otherwise "docker rmi"
	 * on the "-old" name only removes that extra tag.
	 */
	public void restoreImageFromBackup() throws IOException, InterruptedException {
		String imageNameOld = m_image + "-old";

		// rename the image back
		int errorCode = execCommand("docker image tag " + imageNameOld + " " + m_image);
		if (errorCode != 0) {
			throw new IOException("Error renaming image " + imageNameOld + " to " + m_image);
		} else {
			Logger.log("Renamed image " + imageNameOld + " to " + m_image);
		}

		// remove image
		int rmiErr = execCommand("docker rmi " + imageNameOld);
		if (rmiErr != 0) {
			throw new IOException("Error removing image : " + imageNameOld + " error = " + rmiErr);
		}		

		Logger.log("Removed image: " + imageNameOld);
	}

	/**
	 * Stops and removes every container listed by docker, not only the configured one, then
	 * removes each image in the list; the first failing command throws and ends the loop.
	 */
	public void removeAllImages() throws IOException, InterruptedException {
		// stop and remove all containers
		for (String id : getAllContainers()) {
			stopContainer(id);
			removeContainer(id);
		}

		for (String image : getImagesList()) {
			ImageInfoJson imgf = ImageInfoJson.parse(image);
			removeImage(imgf.getImageName());
		}
	}

	/**
	 * Containers are matched on their Image field against "name:tag"; only the first match is
	 * stopped and removed, because of the break. A stop failure is logged, but a remove failure
	 * throws before the image is touched.
	 */
	public void removeImage(String imageName, String tag) throws IOException, InterruptedException {
		String fullImageName = imageName + ":" + tag;

		Logger.log("Image to delete: " + fullImageName);
		
		// first check if image is not used by a container
		for (ContainerInfoJson ciJson : getContainersJson()) {
			// This calls ContainerInfoJson.equals(String), which compares the image field, not
			// Object.equals.
			if (ciJson.equals(fullImageName)) {
				// stop container
				try {
					stopContainer(ciJson.getName());
				} catch(Exception e) {
					Logger.logException(e);
				}
				
				// remove container
				removeContainer(ciJson.getName());
				
				break;
			}
		}

		// remove image
		removeImage(fullImageName);
	}

	/**
	 * Never throws: lines that fail to parse are skipped, and a failing docker command leaves the
	 * list empty or partial.
	 */
	public List<ImageInfoJson> getImages() {
		List<ImageInfoJson> imgList = new ArrayList<ImageInfoJson>();
		
		try {
			for (String image : getImagesList()) {
				try {
					imgList.add(ImageInfoJson.parse(image, m_image));
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		} catch (IOException | InterruptedException e) {
			Logger.logException(e);
		}
		
		return imgList;
	}

	/**
	 * Unlike backupAndRemoveImage, a stop or remove failure here throws at once.
	 */
	public void removeAllImagesKnown() throws IOException, InterruptedException {
		int errorCode = 0;

		// stop container
		stopContainer();

		// remove container
		int rmErr = execCommand("docker rm " + m_container);
		if (rmErr != 0) {
			throw new IOException("Error removing container : " + m_container + " error = " + rmErr);
		}

		// get all images
		List<String> images = SystemUtils.execSystemCommand(
				"docker images --filter=reference='" + (m_repoType.equals("aws") ? m_repoServer : m_user) + "/" + m_imageName + "' -aq");
		for (String image : images) {
			// remove image
			rmErr = execCommand("docker rmi " + image);
			if (rmErr != 0) {
				throw new IOException("Error removing image : " + image + " error = " + rmErr);
			} else {
				Logger.log("Removed image: " + image);
			}
		}
	}

	public List<String> readLogs(int lines) throws IOException, InterruptedException {
		// lines is passed straight to "--tail", so it sets how many of the newest log lines are
		// returned.
		return SystemUtils.execSystemCommand("docker logs --tail " + lines + " " + m_container);
	}

	public String readHostId() throws IOException, InterruptedException {
		return readHostId(m_container);
	}

	/**
	 * The command comes from configuration and runs inside the container via "sh -c", so the
	 * container must be running; the first output line is returned, or "" when there is no output.
	 */
	public static String readHostId(String container) throws IOException, InterruptedException {
		String hostId = "";
		
		List<String> output = SystemUtils.execSystemCommand("docker exec " + container + " /bin/sh -c \"" 
				+ BemsConfigurationHelper.getReadHostIdCommand() + "\"");
		if (output.size() > 0) {
			hostId = output.get(0);
		}
		
		return hostId;
	}
	
	/**
	 * Returns null rather than an empty string when nothing runs; otherwise one container ID per
	 * line, each ending in a newline. "docker ps -q" lists all running containers, not only the
	 * configured one.
	 */
	public String psContainerShort() throws IOException, InterruptedException {
		StringBuffer buffer = new StringBuffer();
		List<String> output = null;
		
		output = getRunningContainers();
		if (output.size() == 0) {
			return null;
		}
		
		for (String line : output) {
			buffer.append(line);
			buffer.append("\n");
		}
		
		return buffer.toString();
	}

	public List<String> getRunningContainers() throws IOException, InterruptedException {
		return SystemUtils.execSystemCommand("docker ps -q");
	}

	public List<String> getAllContainers() throws IOException, InterruptedException {
		return SystemUtils.execSystemCommand("docker ps -a -q");
	}

	private List<String> getImagesList() throws IOException, InterruptedException {
		// The json format prints one JSON object per line, which lets each line be parsed on its
		// own.
		return SystemUtils.execSystemCommand("docker image ls --format 'json'");
	}

	/**
	 * Also lists stopped containers because of "-a"; returns null when there are none.
	 */
	public String psContainerJson() throws IOException, InterruptedException {
		StringBuffer buffer = new StringBuffer();
		List<String> output = null;
		
		output = SystemUtils.execSystemCommand("docker ps -a --format 'json'");
		if (output.size() == 0) {
			return null;
		}
		
		for (String line : output) {
			buffer.append(line);
			buffer.append("\n");
		}
		
		return buffer.toString();
	}

	/**
	 * A line that fails to parse ends the whole call with a Jackson exception, which is a kind of
	 * IOException.
	 */
	private List<ContainerInfoJson> getContainersJson() throws IOException, InterruptedException {
		List<ContainerInfoJson> ciList = new ArrayList<ContainerInfoJson>();
		List<String> output = null;
		
		output = SystemUtils.execSystemCommand("docker ps -a --format 'json'");
		for (String line : output) {
			Logger.log("Parsing container: " + line);
			
			ciList.add(ContainerInfoJson.parse(line));
		}
		
		return ciList;
	}

	public String statsContainerJson() throws IOException, InterruptedException {
		StringBuffer buffer = new StringBuffer();
		List<String> output = null;
		
		// "--no-stream" makes docker print one snapshot and exit instead of streaming updates.
		output = SystemUtils.execSystemCommand("docker stats --no-stream --format 'json' " + m_container);
		if (output.size() == 0) {
			return null;
		}
		
		for (String line : output) {
			buffer.append(line);
			buffer.append("\n");
		}
		
		return buffer.toString();
	}

	public void stopContainer() throws IOException, InterruptedException {
		stopContainer(m_container);
	}

	/**
	 * Stop container
	 */
	private void stopContainer(String container) throws IOException, InterruptedException {
		//Run docker stop command to stop container
		int err = execCommand("docker stop " + container);
		if (err != 0) {
			throw new IOException("Error stopping container : " + container + " error = " + err);
		}
	}

	public void restartContainer() throws IOException, InterruptedException {
		//Run docker restart command to restart container
		int err = execCommand("docker restart " + m_container);
		if (err != 0) {
			throw new IOException("Error restarting container : " + m_container + " error = " + err);
		}
	}
	
	/**
	 * Run the docker run command to start the image
	 */
	public void runImage() throws IOException, InterruptedException {
		StringBuilder cmdToRun = new StringBuilder();
		// "--restart always" makes docker restart the container after it exits or the host
		// reboots. Logs rotate at m_logMaxSize megabytes per file and keep m_logMaxFiles files, so
		// 10 and 3 cap logs at about 30 MB.
		cmdToRun.append("docker run --restart always -d --network=\"host\" --name " + m_container
				+ " --log-opt max-size=" + m_logMaxSize + "m --log-opt max-file=" + m_logMaxFiles
				+ " -e JAVA_HEAP_SIZE=\"" + m_heapSize + "\"");
		// Host folders under /home/pi/docker are mounted under m_baseDir/var; these are the same
		// folders that the backup, restore and delete methods work on.
		cmdToRun.append(
				" --mount type=bind,target=" + m_baseDir + "/var/host" + 
				",source=" + "/home/pi/docker/host");
		cmdToRun.append(
				" --mount type=bind,target=" + m_baseDir + "/var/user" + 
				",source=" + "/home/pi/docker/user");
		cmdToRun.append(
				" --mount type=bind,target=" + m_baseDir + "/var/proj" + 
				",source=" + "/home/pi/docker/proj");
		if (m_hasPubDir) {
			cmdToRun.append(
					" --mount type=bind,target=" + m_baseDir + "/var/pub" + 
					",source=" + "/home/pi/docker/pub");
		}
		cmdToRun.append(
				" --mount type=bind,target=" + m_baseDir + "/var/lic" + 
				",source=" + "/home/pi/docker/lic");
		cmdToRun.append(
				" --mount type=bind,target=" + m_baseDir + "/var/etc" + 
				",source=" + "/home/pi/docker/etc");
		cmdToRun.append(
				" --device=/dev/ttyUSB1");
		cmdToRun.append(
				" --device=/dev/ttyUSB2");
		// Read-only mounts give the container the host's time zone, local time and machine id.
		cmdToRun.append(
				" -v /etc/timezone:/etc/timezone:ro");
		cmdToRun.append(
				" -v /etc/localtime:/etc/localtime:ro");
		cmdToRun.append(
				" -v /etc/machine-id:/etc/machine-id:ro");
		cmdToRun.append(
				" -e FAN_ENV_PATH='" + m_baseDir + "'");
		// The trailing space separates the options from the image reference, which must come last
		// because docker reads anything after it as the container command.
		cmdToRun.append(
				" -w=\"" + m_baseDir + "\" ");
		cmdToRun.append(
				m_image);

		int err = execCommand(cmdToRun.toString());
		if (err != 0) {
			throw new IOException("Error updating image : " + m_container + " error = " + err);
		}
	}

	/**
	 * Run the docker image load command from the .tar file zipFilePath
	 */
	public String loadImage(String zipFilePath) throws IOException, InterruptedException {
		String imageName = null;

		// get the output of image load command
		List<String> outImgLoad = SystemUtils
				.execSystemCommand("docker image load -q --input=\"" + zipFilePath + "\"");

		// from output of image load command try to get image name
		if (outImgLoad.size() > 0) {
			String firstLine = outImgLoad.get(0);
			int idx = firstLine.indexOf(LOADED_IMAGE);
			if (idx >= 0) {
				imageName = firstLine.substring(idx + LOADED_IMAGE.length());
				imageName = imageName.trim();
			}
		}
		// docker's error comes on the same output, so a load that names no image failed
		if (imageName == null) {
			throw new IOException("Error loading image : " + m_container + " from file : " + zipFilePath);
		}
		
		return imageName;
	}
	
	public String backupProjects() throws IOException {
		ZipUtils zipUtils = new ZipUtils();
		// The timestamp in the name gives each backup its own file.
		String zipFilePath = "/home/pi/docker" + File.separator + "wg_prjs_backup_" + SysTime.getTimeStampFilename() + ".wgebck";

		Logger.log("Backup projects to file " + zipFilePath);

		// create zip to save WG projects
		zipUtils.createZip(zipFilePath);

    	// add all projects folder
		List<String> projects = listProjects();
    	// Each project folder from listProjects is added whole, followed by the pub folder when
    	// configured, before the archive is closed.
    	for (String project : projects) {
    		Logger.log("Add project " + project + " to archive");
    		zipUtils.addFolder("/home/pi/docker/proj" + File.separator + project);
    	}
		
    	// add the public folder if there is any
    	if (m_hasPubDir) {
    		zipUtils.addFolder("/home/pi/docker/pub");
    	}
    	
    	// close zip
    	zipUtils.closeZip();
    	
		return zipFilePath;
	}
	
	public void restoreProjects(String bckFolder) throws IOException {
		// first remove all the backed up projects from the projects folder
		List<String> bckProjects = listProjectsInFolder(bckFolder + File.separator + "proj");
		// A project that exists in the backup is deleted locally first so the copy replaces it
		// instead of merging; local projects not in the backup are kept. A failed delete is only
		// logged.
		for (String bckProject : bckProjects) {
			String projFolder = "/home/pi/docker/proj" + File.separator + bckProject;
			
			File f = new File(projFolder);
			if (f.exists()) {
				Logger.log("Delete folder: " + projFolder);
				
				try {
				    deleteDirectory(projFolder);
				} catch(IOException e) {
					Logger.logException(e);
				}
			}
		}
		
		// copy all folders 
		copyFolder(Paths.get(bckFolder + File.separator + "proj"), Paths.get("/home/pi/docker/proj"));
		
		// restore public folder content without replacing existing files
    	if (m_hasPubDir) {
    		String bckFolderName = bckFolder + File.separator + "pub";
    		
    		File f = new File(bckFolderName);
    		if (f.exists()) {
    			copyFolderDontReplace(Paths.get(bckFolderName), Paths.get("/home/pi/docker/pub"));
    		}
    	}
	}
	
	public void copyFolderDontReplace(Path source, Path target, CopyOption... options) throws IOException 
	{
		Logger.log("Copy folder : " + source.toFile().getPath() + " to : " + target.toFile().getPath());

		Files.walkFileTree(
          source,
          new SimpleFileVisitor<Path>() {
              public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
            	  // The relative path from the source root is resolved against the target, so
            	  // /b/pub/a/x maps to target/a/x.
            	  Path targetPath = target.resolve(source.relativize(path).toString());

            	  // An existing directory is reused, and its files are still visited, so only
            	  // files missing from the target are copied.
            	  if (!targetPath.toFile().exists()) {
                      Logger.log("Create directory: " + targetPath.toFile().getPath());
	            	  Files.createDirectories(targetPath);
            	  } else {
            		  Logger.log("Skipped directory: " + targetPath.toFile().getPath());
            	  }
            	  
                  return FileVisitResult.CONTINUE;
              }
  
              public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
            	  Path targetPath = target.resolve(source.relativize(path).toString());

            	  if (!targetPath.toFile().exists()) {
            		  Logger.log("Copy file: " + targetPath.toFile().getPath());
	            	  Files.copy(path, targetPath, options);
            	  } else {
            		  Logger.log("Skipped file: " + targetPath.toFile().getPath());
            	  }
            	  
            	  return FileVisitResult.CONTINUE;
              }
          }
	    );
	}

	public void copyFolder(Path source, Path target, CopyOption... options) throws IOException 
	{
		Logger.log("Copy folder : " + source.toFile().getPath() + " to : " + target.toFile().getPath());

		Files.walkFileTree(
          source,
          new SimpleFileVisitor<Path>() {
              // createDirectories does nothing for a directory that already exists, so merging
              // into existing folders works.
              public FileVisitResult preVisitDirectory(
                final Path dir, final BasicFileAttributes attrs) throws IOException {
            	  Path targetPath = target.resolve(source.relativize(dir).toString());
                  Logger.log("Create directory: " + targetPath.toFile().getPath());
                  Files.createDirectories(targetPath);
                  return FileVisitResult.CONTINUE;
              }
  
              public FileVisitResult visitFile(
                final Path file, final BasicFileAttributes attrs) throws IOException {
            	  Path targetPath = target.resolve(source.relativize(file).toString());
                  Logger.log("Copy file: " + targetPath.toFile().getPath());
                  // Without REPLACE_EXISTING in options, Files.copy throws
                  // FileAlreadyExistsException when the target file exists.
                  Files.copy(file, targetPath, options);
                  return FileVisitResult.CONTINUE;
              }
          }
	    );
	}
	
	/**
	 * Returns only the names of direct subdirectories. If the folder is missing, listFiles returns
	 * null and the loop throws NullPointerException.
	 */
	public List<String> listProjects() {
		File projFolder = new File("/home/pi/docker/proj");
		List<String> folders = new ArrayList<>();
		
		// list all folders in the projects folder
		for (final File f : projFolder.listFiles()) {
	        if (f.isDirectory() ) {
	            folders.add(f.getName());
	        }
	    }
		
		return folders;
	}
	
	public List<BemsRestoreFile> checkProjectsToRestore(String backupFolder) throws IOException
	{
		List<BemsRestoreFile> bckPrjs = new ArrayList<>();
		
		// list all project folders inside the projects backup folder
		List<String> bckProjects = listProjectsInFolder(backupFolder + File.separator + "proj");
		
		// IDs start at 1 and follow the listing order; "yes" or "no" tells whether a project of
		// the same name exists locally.
		int id = 1;
		for (String uFile : bckProjects) {
			File fName = new File("/home/pi/docker/proj" + File.separator + uFile);
			
			String exists = "no";
			if (fName.exists()) {
				exists = "yes";
			}
			
			bckPrjs.add(new BemsRestoreFile(id++, uFile, exists));
		}
		
		return bckPrjs;
	}
	
	private List<String> listProjectsInFolder(String folderPath) throws IOException {
		Logger.log("List projects in folder: " + folderPath);
		
		List<String> projs = new ArrayList<>();

        File folder = new File(folderPath);
        // listFiles returns null for a missing folder, which yields an empty list here.
        File[] listOfFiles = folder.listFiles();

        if (listOfFiles != null) {
	        for (File file : listOfFiles) {
	            String fileURL = file.getAbsolutePath();
	            Logger.log("Checking file: " + fileURL);
	            
	            // Every child's parent is folderPath itself, so a path whose last part is not
	            // named "proj" always yields an empty list.
	            if (file.isDirectory() && file.getParentFile().getName().equals("proj")) {
	                Logger.log("Found project directory: " + file.getName());
	                projs.add(file.getName());
	            } 
	        }
        }
		
		return projs;
	}

	public void deleteProject(String prjName) throws IOException {
		// Both paths are normalized so "..", "." and an empty name are caught: "a/../../etc"
		// resolves to /home/pi/docker/etc, which lies outside the base and is rejected, and ""
		// resolves to the base itself, which is rejected too.
		Path projBase = Paths.get("/home/pi/docker/proj").normalize();
		Path projPath = projBase.resolve(prjName).normalize();
		if (!projPath.startsWith(projBase) || projPath.equals(projBase)) {
			throw new IOException("Invalid project name: " + prjName);
		}
		deleteDirectory(projPath.toString());
	}
	
	/**
	 * Folders are deleted before unzipping; if any deletion throws, for example on a folder that
	 * does not exist, the archive is not unpacked.
	 */
	public void restoreFolders(String backupFileName) throws IOException {
		// first delete all folders content
		deleteAllFolders();
		
		// unzip backupFileName to the docker base folder
		ZipUtils.unzipFile(backupFileName, "/home/pi/docker");
	}
	
	/**
	 * Deletions run in this order and the first failure stops the rest.
	 */
	private void deleteAllFolders() throws IOException {
		deleteDirectory("/home/pi/docker/host");
		deleteDirectory("/home/pi/docker/user");
		deleteDirectory("/home/pi/docker/proj");
		deleteDirectory("/home/pi/docker/lic");
		deleteDirectory("/home/pi/docker/etc");
		
		if (m_hasPubDir) {
			deleteDirectory("/home/pi/docker/pub");
		}
	}
	
	public void removeCloudRegistration() throws IOException, InterruptedException {
		// The script path comes from system properties and runs through bash like the docker
		// commands.
		int errorCode = execCommand(SystemPropertiesHelper.getBemsDeleteCloudRegScript());
		if (errorCode != 0) {
			throw new IOException("Error removing cloud registration : " + errorCode);
		}
	}

	private void deleteDirectory(String folderPath) throws IOException {
		Path dirPath = Paths.get(folderPath);

		// A child path sorts after its parent, so reverse order deletes files before the folders
		// that hold them. Single delete results are ignored; success is judged only by whether the
		// root is gone afterwards.
		Files.walk(dirPath)
				.sorted(Comparator.reverseOrder())
        		.map(Path::toFile)
        		.forEach(File::delete);

		// check if the directory was deleted
		if (Files.exists(dirPath)) {
			throw new IOException("Path " + folderPath + " still exists!");
		}
	}

	public String getTarFileName() {
		// For a container "c1" this gives "c1_v.*\.tar".
		return m_imageNamePrefix + "*\\" + IMAGE_NAME_SUFFIX_TAR;
	}
	
	public boolean isValidUpdateFile(String upFile) {
		// The check is case-sensitive and looks at the suffix only.
		if (upFile.endsWith(IMAGE_NAME_SUFFIX_TAR) || upFile.endsWith(IMAGE_NAME_SUFFIX_GZ)) {
			return true;
		} else {
			return false;
		}
	}
	
	private int execCommand(String command) throws IOException, InterruptedException {
		return execCommand(command, command);
	}
	
	// logText is what gets logged instead of the command, so secrets can be masked
	private int execCommand(String command, String logText) throws IOException, InterruptedException {
		// exec command
		Logger.log(logText);
		// Running through "bash -c" lets commands use pipes and quoting; stderr is merged into
		// stdout, and the result is the process exit code.
		ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
		pb.redirectErrorStream(true);

		return pb.start().waitFor();
	}
	
	private String composeImage(String repoServerOrUser, String imageName, String imageTag) {
		// Example: "srv", "img" and "1.0" give "srv/img:1.0".
		return repoServerOrUser + "/" + imageName + ":" + imageTag;
	}
}
