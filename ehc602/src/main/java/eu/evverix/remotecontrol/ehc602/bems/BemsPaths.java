/*
 * Holds fixed directory paths as constants: absolute paths under /var for the image side and
 * matching host paths under one application directory. BemsManager implements this interface and
 * copies uploaded license files into HOST_LICENSE_DIR.
 */
package eu.evverix.remotecontrol.ehc602.bems;

public interface BemsPaths {

	/****************************************************************
	 * IMAGE AND HOST DIRECTORIES
	 ****************************************************************/

	public static final String IMAGE_HOST_DIR = "/var/host";
	public static final String IMAGE_USER_DIR = "/var/user";
	public static final String IMAGE_PROJECT_DIR = "/var/proj";
	public static final String IMAGE_PUB_DIR = "/var/pub";
	public static final String IMAGE_ETC_DIR = "/var/etc";
	public static final String IMAGE_LICENSE_DIR = "/var/lic";

	/**
	 * Every HOST_* path below is built from this value, so changing it moves all six host
	 * directories together.
	 */
	public static final String HOST_DOCKER_APP_DIR = "/home/pi/docker";
	public static final String HOST_HOST_DIR = HOST_DOCKER_APP_DIR + "/host";
	public static final String HOST_USER_DIR = HOST_DOCKER_APP_DIR + "/user";
	public static final String HOST_PROJECT_DIR = HOST_DOCKER_APP_DIR + "/proj";
	public static final String HOST_PUB_DIR = HOST_DOCKER_APP_DIR + "/pub";
	public static final String HOST_ETC_DIR = HOST_DOCKER_APP_DIR + "/etc";
	public static final String HOST_LICENSE_DIR = HOST_DOCKER_APP_DIR + "/lic";
	/**
	 * These two names have no leading slash, unlike the absolute paths above.
	 */
	public static final String PROJECTS_SUB_DIR = "proj";
	public static final String PUB_SUB_DIR = "pub";
}
