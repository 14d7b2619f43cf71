package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.config.helpers.ProfileHelper;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.config.network.InternetCheckerThread;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.update.SoftwareUpdateThread;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

/** 
 * Servlet responsible for interaction with the update facility.
 *
 */
public class SoftwareUpdateServlet extends GenericServlet {
	
	// The number of parameter error and app incompability handling
	// 0 - no error
	// 1 - param error in the update request; 
	// 2 - incompatible version for downloading;
	private int paramError = 0;
	
	
  @Override
  protected void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    Logger.log("GET request: " + request.getRequestURL());
    
    if (isAuthorized(request, response)) {
      // The status and content type are set up front. Only the failure branches change the status.
      response.setContentType("application/json");
      response.setStatus(HttpServletResponse.SC_OK);
      
      PrintWriter writer = response.getWriter();
      String path = request.getRequestURI();
      
      // 1. get status
      if (path.indexOf("/swupdate/getstatus") >= 0) {
        try {
          // Status and percentage are inserted unquoted, so both must print as JSON numbers or
          // literals.
          writeResponse(writer, "{ \"status\" : " + SoftwareUpdateThread.get().getStatus() + ", \"percentage\" : " + SoftwareUpdateThread.get().getPercentage() + " }");
        } catch (Exception e) {
          writeServerErrorResponse(response, e);
        }
      }
      
      // 2. get update files
      else if (path.indexOf("/swupdate/getupdfiles") >= 0) {
        try {
          FilesWrapper files = new FilesWrapper(SoftwareUpdateThread.get().getVersion(), SoftwareUpdateThread.get().getFileList());
          ObjectMapper mapper = new ObjectMapper();
          writeResponse(writer, mapper.writeValueAsString(files));
        } catch (Exception e) {
          writeServerErrorResponse(response, e);
        }
      }
      
    	// 3. get status of the software update repository 
      else if (path.indexOf("/swupdate/repo/status") >= 0) {
        try {

        	String status = null;
        	
        	// Get the internet status calling ping method on an updater url
          try { 
          	// A malformed or missing update URL, or a failed ping, reports "down" instead of an
          	// error. A ping result of 0 or more counts as up.
          	String urlHost = new URL(ProfileHelper.getUpdateURL()).getHost();
          	
          	// Check the ping value to determine the status
      			if (InternetCheckerThread.get().ping(urlHost) >= 0)
      				status = "up";
      			else  
      				status = "down";
      			
          }
          
    			catch (Exception e) {
    				// Update url in the path is not valid
    				status = "down";
    			}
          
				writer.print("{ \"status\" : \"" + status + "\" }");
      	response.setStatus(HttpServletResponse.SC_OK);
          
        } catch (Exception e) {
          writeServerErrorResponse(response, e);
        }
      }
      
      else {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        writeEmptyResponse(writer);
      }
    }
  }
	
	@Override
	protected void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Logger.log("POST request: " + request.getRequestURL());
		
    String path = request.getRequestURI();
		PrintWriter writer = response.getWriter();
		
    if (isAuthorized(request, response)) {
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("application/json");
      
  		int mode = 0;
  		String filePath = null;
  		
  	   // 1. check for updates
        if (path.indexOf("check") >= 0) {
        	// from file
            if (path.indexOf("/swupdate/filecheck") >= 0) {
            	mode = 1;
            	filePath = uploadFile(request);
            }
            // from internet
            else if (path.indexOf("/swupdate/urlcheck") >= 0) {
            	mode = 0;
            	String jsonText = getJson(request);
          		ObjectMapper mapper = new ObjectMapper();
          		JsonNode rootNode = mapper.readTree(jsonText);
          		try {
          			// A missing "mode" makes get return null and asInt throw, which is caught and
          			// reported as a parameter error.
          			mode = rootNode.get("mode").asInt();
          			// If URL is needed take it from Profile
            		if (mode == 0) {
            			filePath = ProfileHelper.getUpdateURL();
            		}
          		}
          		catch (Exception e) {
          			paramError = 1;
          			Logger.logException(e);
          		}
            }
            
            // Check if received path was valid
        	if (filePath != null) {
        		// Only a non-null path starts a check. It stays null for a path with "check" but
        		// neither sub-path, for a failed upload, or for a urlcheck mode other than 0.
        		SoftwareUpdateThread.get().check(mode, filePath);

            	// Send answer to client
                sendStartAnswer(response);
        	}
        	else {
        		 // The HTTP status stays 200 either way. Clients tell the outcomes apart by the
        		 // code: 0 started, 1 parameter error, 2 incompatible version.
        		 if (paramError == 2)
    	        	 sendIncompatibleVersionAnswer(response);
    	         else
    	        	 sendParamErrorAnswer(response);
        	}
        }
        
        // 2. cancel update
        else if (path.indexOf("/swupdate/cancel") >= 0) {
          SoftwareUpdateThread.get().terminate();
          writeEmptyResponse(writer);
        }
        
        // 3. download files
        else if (path.indexOf("/swupdate/download") >= 0) {
        	SoftwareUpdateThread.get().download();
            writeEmptyResponse(writer);
        }
        
        // 4. apply
        else if (path.indexOf("/swupdate/apply") >= 0) {
        	SoftwareUpdateThread.get().apply();             
            writeEmptyResponse(writer);
        }
        
        // 5. restart
        else if (path.indexOf("/swupdate/restart") >= 0) {
        	SoftwareUpdateThread.get().restart();
            writeEmptyResponse(writer);
        } 
        
        else {
          response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          writeEmptyResponse(writer);
        }
      }
	}
	
	
	/**
	 * Saves the uploaded file under the configuration directory and returns its path. On any
	 * failure it returns null and sets paramError to 1.
	 */
	private String uploadFile (HttpServletRequest request){

		String filePath = null;
		FileItem file = null;
		
		// Create a factory for disk-based file items
		DiskFileItemFactory factory = new DiskFileItemFactory();

		// Sets the size threshold beyond which files are written directly to disk
		factory.setSizeThreshold(8192);

		// Sets the directory used to temporarily store files that are larger than the configured size threshold 
		factory.setRepository(new File(System.getProperty("java.io.tmpdir")));

		// Call to instantiate a new file upload handler using the given FileItemFactory
		ServletFileUpload upload = new ServletFileUpload(factory);              
	       
	    // maximum file size to be uploaded (30MB)
		upload.setSizeMax(30000000);

		// parseRequest throws when the whole request exceeds 30000000 bytes, about 28.6 MiB. Parts
		// above 8192 bytes are buffered in java.io.tmpdir before being written.
		try {
      
			// Parse the request
      @SuppressWarnings("unchecked")
			List<FileItem> items = upload.parseRequest(request);
			
			Iterator<?> iter = items.iterator();
            while (iter.hasNext()) {
                // If several file parts are sent, the last one is kept. Form fields are ignored.
                FileItem item = (FileItem) iter.next();
                if(!item.isFormField() && item != null){
        			file = item;
                }
            }
           
            // checked file must be not null
            if (file != null && file.getSize() > 0) {
	            String filename = FilenameUtils.getName(file.getName());
	            Logger.log("Filename to upload: [" + filename + "]");
	            
	            // A name made only of a directory path, such as one ending in a separator, becomes
	            // empty here and is rejected.
	            if (!filename.isEmpty()){             	            	
                	
					// Makes a new file using the configuration directory and filename of the file name
	                String tempdir = SystemPropertiesHelper.getConfigDir();
		            String filenamePath = tempdir + "/" + filename;
		            File copyFile = new File(filenamePath);
		            
		            // Delete previous file with the same name
		            if (copyFile.exists()){
		            	        copyFile.delete();        	
		            }
		            
		            // Copy file  
		            file.write(copyFile);
		            
		            filePath = filenamePath;
		            
	            }
	            else {
	            	paramError = 1;
		        	Logger.log("Parameter file to upload is is empty!", 3);
	            }
            }
            else {
            	paramError = 1;
	        	Logger.log("Parameter file to upload is null!", 3);
          }
    }
		catch (Exception e) {
			paramError = 1;
			Logger.logException(e);
    }
		
		return filePath;
    }
	
	
	/**
	 * Private method to sending answer to HttpRequest in case check for updates is ended with a param error.
	 * @param response
	 * @throws IOException
	 */
	private void sendParamErrorAnswer(HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		PrintWriter printWriter = response.getWriter();
		printResponse(printWriter, 1);   
	}
	
	/**
	 * Private method to sending answer to HttpRequest in case check for updates is ended because of incompatible version.
	 * @param response
	 * @throws IOException
	 */
	private void sendIncompatibleVersionAnswer(HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		PrintWriter printWriter = response.getWriter();
		printResponse(printWriter, 2);   
	}

	/**
	 * Private method to sending answer to HttpRequest in case check for updates is successfully started.
	 * @param response
	 * @throws IOException
	 */
	private void sendStartAnswer(HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		PrintWriter printWriter = response.getWriter();
		printResponse(printWriter, 0);   
	}
	
	private void printResponse(PrintWriter writer, int number) {
		writeResponse(writer, getJson(number)); 
	}
	
	/**
	 * Unlike getJson(request), this builds the answer body, so 2 gives { "code" : 2 }.
	 */
	private String getJson(int number){
		return "{ \"code\" : " + number + " }";  
	}
	
	private void writeEmptyResponse(PrintWriter writer) {
		writeResponse(writer, "{}"); 
	}
	
	private void writeResponse(PrintWriter writer, String text) {
		writer.print(text); 
		Logger.log("Response: " + text);
	}
	
	private void writeServerErrorResponse(HttpServletResponse response, Exception e) throws IOException {
	  Logger.logException(e);
	  response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	  writeEmptyResponse(response.getWriter());
	}

	
	// WRAPPED CLASS -------------------------------------------------------------
	private class FilesWrapper {
		/**
		 * Jackson writes the public fields as the keys "version" and "files".
		 */
		public String version;
		public String[] files;

		public FilesWrapper(String version, String[] files) {
			this.version = version;
			this.files = files;
		}
	}
}
