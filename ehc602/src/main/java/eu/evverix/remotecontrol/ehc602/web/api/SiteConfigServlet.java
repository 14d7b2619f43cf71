package eu.evverix.remotecontrol.ehc602.web.api;

import eu.evverix.remotecontrol.ehc602.config.export.BackupRestoreConfig;
import eu.evverix.remotecontrol.ehc602.log.Logger;
import eu.evverix.remotecontrol.ehc602.util.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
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
 * Servlet responsible to handle the site configuration files actions like backup, restore...
 *
 */
public class SiteConfigServlet extends GenericServlet {
  
  /** ROOT path of the site configuration API */
  public static final String SITE_CONFIG_API = "/api/site/config";
  
  /**
   * Routes are matched by substring anywhere in the request URI.
   */
  protected static final String SITE_CONFIG_API_BACKUP = SITE_CONFIG_API + "/backup";
  protected static final String SITE_CONFIG_API_RESTORE = SITE_CONFIG_API + "/restore";
  
  @Override
  protected void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    Logger.log("GET request, URL = " + request.getRequestURL());
    
    if (isAuthorized(request, response)) {
      
      String path = request.getRequestURI();
      
      if(path.indexOf(SITE_CONFIG_API_BACKUP) >= 0) {
        try {
          response.setContentType("application/zip");
          response.setStatus(HttpServletResponse.SC_OK);
          // Status and content type are set before the body is streamed. If the body is already
          // committed when an exception occurs, the later 500 status cannot change what the client
          // received.
          backupFile(response);
        }
        catch(Exception e) {
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          Logger.logException(e);
        }
      }
      else {
        response.getWriter().println("{}");
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      }
    }
  }
  
  
  @Override
  protected void doPost (HttpServletRequest request, HttpServletResponse response) throws IOException {
    Logger.log("POST request: " + request.getRequestURL());
    
    if (isAuthorized(request, response)) {
      response.setContentType("application/json");
      String path = request.getRequestURI();
      
      PrintWriter writer = response.getWriter();
      
      if(path.indexOf(SITE_CONFIG_API_RESTORE) >= 0) {
        try {
          response.setContentType("text/html");
          response.setStatus(HttpServletResponse.SC_OK);
          // The reboot runs only when restoreFile returns normally; any exception skips it and
          // sets 500.
          restoreFile(request);

          // Reboot the system to have all the restored settings applied
          SystemUtils.rebootSystem(false);
        }
        catch(Exception e) {
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          Logger.logException(e);
        }
      }
      
      else {
        writer.println("{}");
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      }
    }
  }
  
  /**
   * The backup file is created for this request, streamed in 4096-byte chunks and then removed.
   * Removal happens after both streams are closed; if copying throws, removal is not reached.
   */
  private void backupFile(HttpServletResponse response) throws Exception {
    
    // backup all to one file for portability
    String fullPath = BackupRestoreConfig.backupAll();  // TODO: catch exceptions...
    
    File downloadFile = new File(fullPath);
    
    String mimeType = "application/zip";
    
    // modifies response
    response.setContentType(mimeType);
    response.setHeader("Content-disposition", "attachment; filename=" + downloadFile.getName());
    
    // obtains response's output stream
    try(FileInputStream inStream = new FileInputStream(fullPath); OutputStream outStream = response.getOutputStream()) {
      
      byte[] buffer = new byte[4096];
      int bytesRead = -1;
      
      // write bytes read from the input stream into the output stream
      while(((bytesRead = inStream.read(buffer)) > 0)) {
        outStream.write(buffer, 0, bytesRead);
      }
    }
    
    // Remove file after its content is written to the browser...
    BackupRestoreConfig.removeFile(fullPath);
  }
  
  /**
   * The multipart request may total at most 10 * 1024 * 1024 = 10,485,760 bytes, or parseRequest
   * throws. Parts up to 8192 bytes stay in memory and larger ones go to java.io.tmpdir.
   */
  private void restoreFile(HttpServletRequest request) throws Exception {
    
    FileItem file = null;
    
    // Create a factory for disk-based file items
    DiskFileItemFactory factory = new DiskFileItemFactory();
  
    // Sets the size threshold beyond which files are written directly to disk
    factory.setSizeThreshold(8192);         // TODO: Probably not needed...
  
    // Sets the directory used to temporarily store files that are larger than the configured size threshold 
    factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
  
    // Call to instantiate a new file upload handler using the given FileItemFactory
    ServletFileUpload upload = new ServletFileUpload(factory);
  
    // maximum allowed size of the request (10MB)
    upload.setSizeMax(10 * 1024 * 1024);
  
    // Parse the request
    @SuppressWarnings("unchecked")
    List<FileItem> items = upload.parseRequest(request);
  
    // When several file parts are sent, the last one is used.
    Iterator<?> iter = items.iterator();
    while (iter.hasNext()) {
      FileItem item = (FileItem) iter.next();
      if(!item.isFormField() && item != null) {
        file = item;
      }
    }
  
    // checked file must be not null
    if (file != null && file.getSize() > 0) {
      // getName keeps only the last path segment of the client's name, e.g. "C:\dir\site.zip"
      // becomes "site.zip".
      String filename = FilenameUtils.getName(file.getName());
      Logger.log("Filename to upload: [" + filename + "]");
      
      if(!filename.isEmpty()) {
        String tempdir = System.getProperty("java.io.tmpdir");
        
        String filenamePath = tempdir + File.separator + filename;
        File restoreFile = new File(filenamePath);
        file.write(restoreFile);
        
        // The temp file is deleted only if restoreAll returns without throwing.
        BackupRestoreConfig.restoreAll(filenamePath);
        
        // Remove the restore file:
        restoreFile.delete();
      }
      else {
        throw new Exception("File name is empty!");
      }
    }
    else {
      // No file part, or a zero-byte file, ends here, and doPost answers 500 without rebooting.
      throw new Exception("Parameter file to upload is null or is empty!");
    }
  }
}
