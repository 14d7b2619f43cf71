package eu.evverix.remotecontrol.ehc602.util.update;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.IOException;

/**
 * Software update background thread class
 */
public class SoftwareUpdateThread extends Thread
{

	// Update statuses
	public static final int STATUS_READY 				=  0;		// Ready for a command
	public static final int STATUS_CHECK_RUNNING 		=  1;		// Check for updates running
	public static final int STATUS_CHECK_OK 			=  2;		// Check completed and updates found
	public static final int STATUS_CHECK_FAILED 		=  3;		// Check failed or no updates found
	public static final int STATUS_DOWNLOAD_RUNNING 	=  4;		// Download is running
	public static final int STATUS_DOWNLOAD_OK 			=  5;		// Download completed
	public static final int STATUS_DOWNLOAD_FAILED 		=  6;		// Download failed
	public static final int STATUS_INSTALL_RUNNING 		=  7;		// Updates installation is running
	public static final int STATUS_INSTALL_OK 			=  8;		// Updates installed
	public static final int STATUS_INSTALL_FAILED 		=  9;		// Updates install failed
	public static final int STATUS_TERMINATE 			= 10;		// Terminating
	public static final int STATUS_RESTARTING 			= 11;		// Restarting

	// Commands
	public static final int COMMAND_NONE			= 0;		// No command
	public static final int COMMAND_CHECK 			= 1;        // Check for updates (from the server)
	public static final int COMMAND_DOWNLOAD		= 2;        // Download the available updates (from the server)
	public static final int COMMAND_APPLY			= 3;        // Copy the downloaded updates to the target
	public static final int COMMAND_TERMINATE		= 4;        // Terminate the update cycle
	public static final int COMMAND_RESTART			= 5;        // Restart application to apply updates


	// Command parameters
	protected boolean m_running = true;
	protected int m_status = STATUS_READY;
	protected int m_command = COMMAND_NONE;
	protected SoftwareUpdate m_swUpdate = null;
	protected int m_swUpdMode = 0;
	protected String m_url = null;

	/**
	 * Poll interval while no update cycle is active; a command can wait up to this long before it
	 * is picked up.
	 */
	private static final long IDLE_TIME_MS = 2000;
	private static final long RUNNING_TIME_MS = 250;
	private long m_sleepTime = IDLE_TIME_MS;
	/**
	 * Restart delay, counted down by the sleep interval of each pass. At 250 ms per pass it takes
	 * 12 passes.
	 */
	private static final long RESTART_TIME_MS = 3000;
	private long m_restartCount = RESTART_TIME_MS;
	private boolean m_restartDone = false;

	protected static SoftwareUpdateThread m_instance = null;

	/**
	 * create
	 * @return instance of the thread
	 */
	public static SoftwareUpdateThread create()
	{
		// Lazily creates and starts the single thread; later calls return the same instance.
		if(m_instance == null) {
			m_instance = new SoftwareUpdateThread();
			m_instance.start();
		}

		return m_instance;
	}

	/**
	 * get
	 * @return instance of the thread
	 */
	public static SoftwareUpdateThread get()
	{
		return m_instance;
	}

	/**
	 * run
	 * runnable thread method
	 */
	public void run()
	{
		while(m_running) {
			// Each pass sleeps first, so a state change or command is acted on at most once per
			// interval.
			sleepMs(m_sleepTime);

			switch(m_status) {
				case STATUS_READY:
					if (m_command == COMMAND_CHECK ) {
						// Start check command, get the current update class parameters
						m_swUpdate = SoftwareUpdate.factoryGet(m_swUpdMode, m_url);
						// There is no update class for this mode. The command is dropped and the
						// status stays READY, so the caller must call check() again.
						if(m_swUpdate == null){
							m_command = COMMAND_NONE;
							break;
						}
						// Clear command and change state
						m_status =  STATUS_CHECK_RUNNING;
						m_command = COMMAND_NONE;
						// Poll faster while a cycle is in progress; TERMINATE restores the idle
						// interval.
						m_sleepTime = RUNNING_TIME_MS;
						Logger.log("Next status: STATUS_CHECK_START (" + m_status + ")");
					}
					break;

				case STATUS_CHECK_RUNNING:
					// Perform a check cycle, then update to state OK or FAILED, depending on the return code
					switch (m_swUpdate.check()) {
						case 0:
							// user could decide whether to continue with any updates available
							m_status =  STATUS_CHECK_OK;
							Logger.log("Next status: STATUS_UPDATE_READY (" + m_status + ")");
							break;
						// Both "no updates" and errors map to CHECK_FAILED, so the status alone
						// cannot tell them apart.
						case 1:
							// no update available
							m_status =  STATUS_CHECK_FAILED;
							Logger.log("Next status: STATUS_UPDATE_CHECK_ERROR (" + m_status + ")");
							break;
						default:
							// user should be notified about the problem
							m_status = STATUS_CHECK_FAILED;
							Logger.log("Next status: STATUS_UPDATE_CHECK_ERROR (" + m_status + ")");
							break;
					}

					break;

				case STATUS_CHECK_OK:
					// We are ready for the next command (download or terminate), check any others
					if (m_command == COMMAND_DOWNLOAD ) {
						m_status = STATUS_DOWNLOAD_RUNNING;
						m_command = COMMAND_NONE;
						Logger.log("Next status: STATUS_DOWNLOAD_START (" + m_status + ")");
					} else if (m_command == COMMAND_TERMINATE ) {
						m_status = STATUS_TERMINATE;
						m_command = COMMAND_NONE;
						Logger.log("Next status: STATUS_TERMINATE (" + m_status + ")");
					} else if (m_command == COMMAND_CHECK ) {
						// COMMAND_CHECK is not cleared here, so on the next pass READY starts a
						// new check with the stored mode and URL.
						m_status = STATUS_READY;
						Logger.log("Next status: STATUS_READY (" + m_status + ")");
					}

					break;

				case STATUS_CHECK_FAILED:
					// We are ready for the next command (terminate or check), check any others
					if (m_command == COMMAND_TERMINATE ) {
						m_status = STATUS_TERMINATE;
						m_command = COMMAND_NONE;
						Logger.log("Next status: STATUS_TERMINATE (" + m_status + ")");
					} else if (m_command == COMMAND_CHECK ) {
						m_status = STATUS_READY;
						Logger.log("Next status: STATUS_READY (" + m_status + ")");
					}
					break;

				case STATUS_DOWNLOAD_RUNNING:
					// Download selected files, then update state to OK, or FAILED
					if (m_swUpdate.download()) {
						m_status = STATUS_DOWNLOAD_OK;
						Logger.log("Next status: STATUS_DOWNLOAD_OK (" + m_status + ")");
					} else {
						m_status = STATUS_DOWNLOAD_FAILED;
						Logger.log("Next status: STATUS_DOWNLOAD_FAILED (" + m_status + ")");
					}
					break;

				case STATUS_DOWNLOAD_OK:
					// We are ready for the next command (apply, terminate or another check), check any others
					if (m_command == COMMAND_APPLY ) {
						m_status = STATUS_INSTALL_RUNNING;
						m_command = COMMAND_NONE;
						Logger.log("Next status: STATUS_APPLY_UPDATE (" + m_status + ")");
					} else if (m_command == COMMAND_TERMINATE ) {
						m_status = STATUS_TERMINATE;
						m_command = COMMAND_NONE;
						Logger.log("Next status: STATUS_TERMINATE (" + m_status + ")");
					} else if (m_command == COMMAND_CHECK ) {
						// Downloaded files are discarded before starting over with a new check.
						m_swUpdate.cleanupUpdateDir();
						m_status = STATUS_READY;
						Logger.log("Next status: STATUS_READY (" + m_status + ")");
					}
					break;

				case STATUS_DOWNLOAD_FAILED:
					// We are ready for the next command (terminate or another check), check any others
					if (m_command == COMMAND_TERMINATE ) {
						m_status = STATUS_TERMINATE;
						m_command = COMMAND_NONE;
						Logger.log("Next status: STATUS_TERMINATE (" + m_status + ")");
					} else if (m_command == COMMAND_CHECK ) {
						m_swUpdate.cleanupUpdateDir();
						m_status = STATUS_READY;
						Logger.log("Next status: STATUS_READY (" + m_status + ")");
					}
					break;

				case STATUS_INSTALL_RUNNING:
					// Install the updates that were downloaded earlier, update the status on completion
					if ((m_swUpdate.apply())){
						m_status = STATUS_INSTALL_OK;
						Logger.log("Next status: STATUS_UPDATE_OK (" + m_status + ")");
					} else {
						m_status = STATUS_INSTALL_FAILED;
						Logger.log("Next status: STATUS_UPDATE_FAILED (" + m_status + ")");
					}
					// The update directory is cleared whether or not the install succeeded.
					m_swUpdate.cleanupUpdateDir();
					break;

				case STATUS_INSTALL_OK:
					// We are ready for the next command (restart or terminate), check any others
					if (m_command == COMMAND_RESTART ) {
						Logger.log("Restart in progress...");
						m_restartCount = RESTART_TIME_MS;
						m_status = STATUS_RESTARTING;
						m_command = COMMAND_NONE;
						Logger.log("Next status: STATUS_RESTARTING (" + m_status + ")");
					} else if (m_command == COMMAND_TERMINATE ) {
						m_status = STATUS_TERMINATE;
						m_command = COMMAND_NONE;
						Logger.log("Next status: STATUS_TERMINATE (" + m_status + ")");
					}
					break;

				case STATUS_INSTALL_FAILED:
					// We are ready for the terminate command
					if (m_command == COMMAND_TERMINATE ) {
						m_status = STATUS_TERMINATE;
						m_command = COMMAND_NONE;
						Logger.log("Next status: STATUS_TERMINATE (" + m_status + ")");
					}
					break;

				case STATUS_TERMINATE:
					// Terminate any services and cleanup

					// Clear current update class
					m_swUpdate.cleanup();
					m_swUpdate.cleanupUpdateDir();
					// Back to READY with idle polling; m_swUpdate keeps the old instance until the
					// next check replaces it.
					m_status = STATUS_READY;
					m_sleepTime = IDLE_TIME_MS;
					Logger.log("Next status: STATUS_READY (" + m_status + ")");
					break;

				case STATUS_RESTARTING:
					// Count down the restart delay, then restart once
					m_restartCount -= m_sleepTime;
					// m_restartDone is never reset, so restart() is called at most once for the
					// lifetime of this thread, and the status stays RESTARTING.
					if ((m_restartCount <= 0) && ! m_restartDone) {
						m_restartDone = true;
						Logger.log("Restart in progress...");
						m_swUpdate.restart();
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * getStatus
	 * @return current status
	 */
	public int getStatus()
	{
		return m_status;
	}

	/**
	 * getPercentage
	 * @return percentage of the completion of the current operation
	 */
	public int getPercentage()
	{
		// Outside the three running states no operation is in progress, so 100 is reported and
		// m_swUpdate is not touched.
		if ((m_status != STATUS_CHECK_RUNNING) && (m_status != STATUS_DOWNLOAD_RUNNING) && (m_status != STATUS_INSTALL_RUNNING))
			return 100;
		else
			return (m_swUpdate.getPercentage());
	}

	/**
	 * getUpdMode
	 * @return current update mode
	 */
	public int getUpdMode()
	{
		return m_swUpdMode;
	}

	/**
	 * check
	 * @param updMode param
	 * @param url param
	 */
	public void check(int updMode, String url)
	{
		// A null URL is ignored: no command is queued and the stored mode and URL are unchanged.
		if (url != null) {
			m_swUpdMode = updMode;
			m_url = url;
			m_command = COMMAND_CHECK;
		}
	}

	/**
	 * download
	 */
	public void download()
	{
		// Commands share one slot, so a command not yet consumed is overwritten by the next call.
		m_command = COMMAND_DOWNLOAD;
	}

	/**
	 * apply
	 */
	public void apply()
	{
		m_command = COMMAND_APPLY;
	}

	/**
	 * restart
	 */
	public void restart()
	{
		m_command = COMMAND_RESTART;
	}

	/**
	 * terminate
	 */
	public void terminate()
	{
		m_command = COMMAND_TERMINATE;
	}


	/**
	 * getVersion
	 * @return version
	 */
	public String getVersion() { return m_swUpdate.getVersion(); }

	/**
	 * getFileList
	 * @return file list
	 */
	public String[] getFileList() throws IOException { return m_swUpdate.getFilesList(); }



	/**
	 * sleep
	 * @param ms parameter
	 */
	protected void sleepMs(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt is swallowed, so interrupting the thread does not end the loop.
			e.printStackTrace();
		}
	}


}
