/*
 * Exposes an HTTP JSON API under /api/container for stopping and restarting a container, handling
 * its projects, images and license, reading logs and status, and running update, backup and
 * restore jobs. All the work is delegated to m_cwebMgr and m_cweb. doGet, doPost and doDelete
 * first pass the request through isAuthorized, then choose a handler by searching the request URI
 * for one of the route constants, and answer "{}" with 404 when none matches. Uploads are parsed
 * with Commons FileUpload and copied into java.io.tmpdir, and the copy's path goes to the manager.
 * The project list is cached in m_projects by the list call, and a delete resolves its numeric id
 * against that cache, so a list must come before a delete.
 */
package eu.evverix.remotecontrol.ehc602.web.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.evverix.remotecontrol.ehc602.bems.BemsManager;
import eu.evverix.remotecontrol.ehc602.bems.BemsUtils;
import eu.evverix.remotecontrol.ehc602.bems.LicenseFile;
import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

@SuppressWarnings("serial")
public class BemsServlet extends GenericServlet {
                
    /**
     * Routes are matched by substring with indexOf, so a constant may appear anywhere in the URI,
     * after a context path or before trailing segments. For example, /app/api/container/logs/50
     * still matches WG_API_GET_LOGS.
     */
    public static final String WG_API = "/api/container";
    
    protected static final String WG_API_PROJECT = WG_API + "/projects";
    protected static final String WG_API_PRJ_LIST = WG_API_PROJECT + "/list";
    protected static final String WG_API_PRJ_DELETE = WG_API_PROJECT + "/delete";
    protected static final String WG_API_PRJ_BACKUP_START = WG_API_PROJECT + "/backup/start";
    protected static final String WG_API_PRJ_BACKUP_STATUS = WG_API_PROJECT + "/backup/status";
    protected static final String WG_API_PRJ_BACKUP_DOWNLOAD = WG_API_PROJECT + "/backup/download";
    protected static final String WG_API_PRJ_RESTORE_UPLOAD = WG_API_PROJECT + "/restore/upload";
    protected static final String WG_API_PRJ_RESTORE_START = WG_API_PROJECT + "/restore/start";
    protected static final String WG_API_PRJ_RESTORE_CANCEL = WG_API_PROJECT + "/restore/cancel";
    protected static final String WG_API_PRJ_RESTORE_STATUS = WG_API_PROJECT + "/restore/status";
    protected static final String WG_API_SHUTDOWN = WG_API + "/shutdown";
    protected static final String WG_API_RESTART = WG_API + "/restart";
    protected static final String WG_API_IMAGE = WG_API + "/image";
    protected static final String WG_API_IMAGE_ALL = WG_API + "/image/all";
    protected static final String WG_API_WEB_UPDATE = WG_API + "/update/web";
    protected static final String WG_API_FILE_UPDATE = WG_API + "/update/file";
    protected static final String WG_API_UPDATE_STATUS = WG_API + "/update/status";
    protected static final String WG_API_GET_LOGS = WG_API + "/logs";
    protected static final String WG_API_GET_STATUS = WG_API + "/status";
    protected static final String WG_API_GET_HOST_ID = WG_API + "/hostid";
    protected static final String WG_API_LICENSE = WG_API + "/license";
    protected static final String WG_API_LIC_REMOVE = WG_API_LICENSE + "/remove";
    protected static final String WG_API_LIC_UPLOAD = WG_API_LICENSE + "/upload";
    protected static final String WG_API_LIC_INFO = WG_API_LICENSE + "/info";
    protected static final String WG_API_REPOSITORY_STATUS = WG_API + "/repo/status";
    protected static final String WG_API_CLOUD_REGISTRATION_REMOVE = WG_API + "/cloudregistration";
    
    /**
     * The upload limit in MB for update packages. updateWithFile multiplies it in int arithmetic:
     * 1500 × 1024 × 1024 = 1,572,864,000 bytes, which fits an int only while this value stays at
     * or below 2047.
     */
    private static final int MAX_WEBGARAGE_UPDATE_SIZE_MB = 1500;
        
    /**
     * The servlet container normally serves every request with one instance, so these two helpers,
     * created once in the constructor, are shared by concurrent requests.
     */
    BemsManager m_cwebMgr = null;
    BemsUtils m_cweb = null;
    
    /**
     * Refilled by loadProjects on every project-list request and null until the first one.
     * deleteProject maps ids back to names only through this cache.
     */
    List<ProjectJson> m_projects = null;
    
    public BemsServlet() {	
        m_cwebMgr = new BemsManager();
        m_cweb = new BemsUtils();
    }   
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
        
        Logger.log("GET request: " + request.getRequestURL());
        
        // Routing happens only when isAuthorized accepts the request; otherwise the method returns
        // at once.
        if (!isAuthorized(request, response)) {
            return;
        }
        
        String uri = request.getRequestURI();
        
        // The backup, restore and update status routes all go to getUpdateStatus, so all three
        // report the single status code and description held by m_cwebMgr.
        if (uri.indexOf(BemsServlet.WG_API_PRJ_LIST) >= 0) {
            getProjectsList(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_PRJ_BACKUP_STATUS) >= 0) {
            getUpdateStatus(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_PRJ_RESTORE_STATUS) >= 0) {
            getUpdateStatus(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_PRJ_BACKUP_DOWNLOAD) >= 0) {
            downloadPrjBackup(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_UPDATE_STATUS) >= 0) {     
            getUpdateStatus(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_GET_LOGS) >= 0) {
            getLogs(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_GET_STATUS) >= 0) {
            getStatus(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_GET_HOST_ID) >= 0) {
            getHostId(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_LIC_INFO) >= 0) {
            getLicenseInfo(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_REPOSITORY_STATUS) >= 0) {
            getRepoStatus(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_IMAGE_ALL) >= 0) {
            getAllImages(request, response);
        }
        else {
            // Unknown GET paths get an empty JSON object with 404.
            response.setContentType("application/json");
            response.getWriter().println("{}");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }        
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException  {
        
        Logger.log("POST request: " + request.getRequestURL());
        
        if (!isAuthorized(request, response)) {
            return;
        }
        
        // The content type and writer are set once here for every POST branch. Handlers below call
        // getWriter again, which the servlet API allows because getOutputStream is never used on
        // this path.
        response.setContentType("application/json");
        PrintWriter output = response.getWriter();        
                       
        final String uri = request.getRequestURI();
        
        // Shutdown and restart answer 500 when the helper throws and 200 otherwise, and write "{}"
        // in both cases.
        if (uri.indexOf(BemsServlet.WG_API_SHUTDOWN) >= 0) {
            try {
                m_cweb.stopContainer();
                response.setStatus(HttpServletResponse.SC_OK);
            }
            catch (Exception e) {
                Logger.logException(e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            
            output.println("{}");
        }
        else if (uri.indexOf(BemsServlet.WG_API_RESTART) >= 0) {
            try {
                m_cweb.restartContainer();
                response.setStatus(HttpServletResponse.SC_OK);
            }
            catch (Exception e) {
                Logger.logException(e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            
            output.println("{}");
        }
        else if (uri.indexOf(BemsServlet.WG_API_WEB_UPDATE) >= 0) {
            // Web update and backup start are only triggered here, and their progress is read
            // later through the status routes. No try block guards these manager calls.
            m_cwebMgr.update();
            output.println("{}");
            response.setStatus(HttpServletResponse.SC_OK);
        }
        else if (uri.indexOf(BemsServlet.WG_API_FILE_UPDATE) >= 0) {
            updateWithFile(request, response);
        }        
        else if (uri.indexOf(BemsServlet.WG_API_PRJ_BACKUP_START) >= 0) {
            m_cwebMgr.backup();
            output.println("{}");
            response.setStatus(HttpServletResponse.SC_OK);
        }
        else if (uri.indexOf(BemsServlet.WG_API_PRJ_RESTORE_UPLOAD) >= 0) {
            uploadRestoreFile(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_PRJ_RESTORE_START) >= 0) {
            startRestore(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_PRJ_RESTORE_CANCEL) >= 0) {
            cancelRestore(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_LIC_UPLOAD) >= 0) {
            uploadLicense(request, response);
        }
        else {
            // Reached only when no POST route matched; the content type was already set above.
            response.getWriter().println("{}");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }        
    }
    
    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException  {
        
        Logger.log("DELETE request: " + request.getRequestURL());
        
        if (!isAuthorized(request, response)) {
            return;
        }
        
        final String uri = request.getRequestURI();
        
        if (uri.indexOf(BemsServlet.WG_API_PRJ_DELETE) >= 0) {
            deleteProject(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_LIC_REMOVE) >= 0) {
            deleteLicense(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_IMAGE) >= 0) {
            deleteImage(request, response);
        }
        else if (uri.indexOf(BemsServlet.WG_API_CLOUD_REGISTRATION_REMOVE) >= 0) {
            deleteCloudRegistration(request, response);
        }
        else {
            response.setContentType("application/json");
            response.getWriter().println("{}");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }  
    }
    
    /**
     * Stores a multipart update package in java.io.tmpdir under its client file name and passes
     * that path to m_cwebMgr.updateWithFile. Any failure, including an oversized request or one
     * without a file, yields "{}" with 500.
     */
    private void updateWithFile(HttpServletRequest request, HttpServletResponse response) throws IOException {        
        response.setContentType("application/json");
        PrintWriter output = response.getWriter();        
        
        // parse request to check if the file to upload is there.
        FileItem file = null;
        try {
            // Create a factory for disk-based file items
            DiskFileItemFactory factory = new DiskFileItemFactory();

            // Sets the size threshold beyond which files are written directly to disk.
            factory.setSizeThreshold(8192);

            // Sets the directory used to temporarily store files that are larger than the configured size threshold.
            // We use temporary directory for java                  
            File repository = new File(System.getProperty("java.io.tmpdir"));
            factory.setRepository(repository);

            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            // maximum size before a FileUploadException will be thrown
            long maxSize = MAX_WEBGARAGE_UPDATE_SIZE_MB * 1024 * 1024;
            // If the whole request exceeds maxSize, parseRequest throws, and the catch below turns
            // that into 500.
            upload.setSizeMax(maxSize);

            List<FileItem> items = upload.parseRequest(request);
            Iterator<FileItem> itr = items.iterator();
            // Form fields are skipped and each file part overwrites file, so when there are
            // several file parts the last one is used.
            while (itr.hasNext()) {
                FileItem item = (FileItem) itr.next();                
                if (item.isFormField() || item == null) {
                    continue;
                }
                file = item;
            }

            // A request with no file part, or an empty one, is rejected by throwing into the
            // catch, which gives 500.
            if (file == null || file.getSize() <= 0) { 
                throw new Exception("Parameter file to upload is null or is empty!");
            }

            // getName keeps only the text after the last / or \, so C:\tmp\pkg.tar becomes pkg.tar
            // and the copy below lands directly in java.io.tmpdir. A name ending in a separator
            // yields an empty string, which is rejected next.
            String fileToUpload  = FilenameUtils.getName(file.getName());

            Logger.log("Filename to upload: [" + fileToUpload + "]");

            if (fileToUpload.isEmpty()) {
                throw new Exception("File name is empty!");
            }

            // now we need to write this data into temporary file
            String tmpFile = System.getProperty("java.io.tmpdir") + File.separator + fileToUpload;
            // The manager takes a path rather than the upload stream, so the item, whether held in
            // memory or spilled to disk, is written to a named file first.
            file.write(new File(tmpFile));

            // pass the file for updating
            m_cwebMgr.updateWithFile(tmpFile);
            
            output.println("{}");
            
            response.setStatus(HttpServletResponse.SC_OK);
        }
        catch (Exception e) {
            Logger.logException(e);
            output.println("{}");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Rebuilds the cache from scratch with 1-based ids in the order getProjects returns; for
     * example, [alpha, beta] becomes {1, alpha} and {2, beta}. The ids are positions, so they
     * shift if the manager's list changes between a list call and a delete.
     */
    private void loadProjects() {
        m_projects = new ArrayList<ProjectJson>();
        List<String> projects = m_cwebMgr.getProjects();
        int index = 1;
        for (String prj : projects) {
            m_projects.add(new ProjectJson(index, prj));
            index++;
        }
    }
    
    private void getProjectsList(HttpServletRequest request, HttpServletResponse response) throws IOException {        
        response.setContentType("application/json");
        PrintWriter output = response.getWriter();
        try {
            // The list is reloaded on every request, which replaces the cache that deleteProject
            // reads.
            loadProjects();            
            ObjectMapper mapper = new ObjectMapper();
            // Jackson writes the public fields, giving an array such as [{"id":1,"name":"alpha"}];
            // an empty manager list gives [].
            output.print(mapper.writeValueAsString(m_projects));
            response.setStatus(HttpServletResponse.SC_OK);
        }
        catch (Exception e) {
            Logger.logException(e);
            output.println("{}");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Deletes the cached project whose id equals the value getId extracts after WG_API_PRJ_DELETE
     * + "/". For example, DELETE .../projects/delete/2 after the list above removes beta.
     */
    private void deleteProject(HttpServletRequest request, HttpServletResponse response) throws IOException {        
        response.setContentType("application/json");
        PrintWriter output = response.getWriter();
        
        final String uri = request.getRequestURI();        
        final String id = getId(uri, WG_API_PRJ_DELETE + "/");     
        Logger.log("ID = " + id);
        
        try {
            // An id that is not a number, or a failed deletion, gives 500. When no cached project
            // has that id, nothing is deleted.
            int intId = Integer.parseInt(id);
            if (m_projects != null) {
                for (ProjectJson prj : m_projects) {
                    // Ids in the cache are unique by construction, so the loop stops at the first
                    // match.
                    if (prj.id == intId) {
                        m_cwebMgr.deleteProject(prj.name);
                        break;
                    }
                }
            }
            response.setStatus(HttpServletResponse.SC_OK);
        } 
        catch (Exception e) {
            Logger.logException(e);
            output.println("{}");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }  
        
        output.println("{}");
        response.setStatus(HttpServletResponse.SC_OK);
    }
    
    /**
     * The HTTP status is 200 whatever deleteLicense returns; the outcome travels in the result
     * field as ok or error.
     */
    private void deleteLicense(HttpServletRequest request, HttpServletResponse response) throws IOException {  
        response.setContentType("application/json");
        PrintWriter output = response.getWriter();
        
        String result = m_cwebMgr.deleteLicense() ? "ok" : "error";
        
        output.print("{ \"result\" : \"" + result + "\" }");
        
        response.setStatus(HttpServletResponse.SC_OK);
    }
        
    /**
     * An id of all deletes every image through deleteImages. Any other id serves only as that
     * switch, and the image is named by repository and tag in the JSON body, e.g.
     * {"repository":"repo","tag":"1.0"}. As with the license, the outcome goes in result under
     * status 200.
     */
    private void deleteImage(HttpServletRequest request, HttpServletResponse response) throws IOException {  
        String repository = null;
        String tag = null;
        
        JsonNode rootNode = null;
        
        response.setContentType("application/json");
        PrintWriter output = response.getWriter();
        
        String uri = request.getRequestURI();        
        String id = getId(uri, WG_API_IMAGE + "/");     
        Logger.log("ID = " + id);
        
        String result;        
        if (id.equals("all")) {
            result = m_cwebMgr.deleteImages() ? "ok" : "error";
        }
        else {
            ObjectMapper objectMapper = new ObjectMapper();
            // get returns null for a missing key, so the body needs both fields. Nothing in this
            // method catches exceptions from reading or parsing the body.
            rootNode = objectMapper.readTree(getJson(request));
            repository = rootNode.get("repository").asText();
            tag = rootNode.get("tag").asText();        
            result = m_cwebMgr.deleteImage(repository, tag) ? "ok" : "error";
        }
        
        output.print("{ \"result\" : \"" + result + "\" }");
        response.setStatus(HttpServletResponse.SC_OK);
    }
    
    /**
     * On failure only the status becomes 500 and no body is written; success writes "{}".
     */
    private void deleteCloudRegistration(HttpServletRequest request, HttpServletResponse response) throws IOException {  
        response.setContentType("application/json");
        PrintWriter output = response.getWriter();
        
        try {            
            m_cweb.removeCloudRegistration();
            output.print("{}");            
            response.setStatus(HttpServletResponse.SC_OK);
        }
        catch (IOException | InterruptedException e) {
            Logger.logException(e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }        
    }
    
    /**
     * Follows the same upload steps as updateWithFile but is capped at 10 × 1024 × 1024 =
     * 10,485,760 bytes. The stored file's path goes to uploadLicense, whose boolean becomes result
     * ok or error under 200. Parse or write failures give "{}" with 500.
     */
    private void uploadLicense(HttpServletRequest request, HttpServletResponse response) throws IOException {   
        response.setContentType("application/json");
        PrintWriter output = response.getWriter();  
        
        // parse request to check if the file to upload is there.
        FileItem file = null;
        try {
            // Create a factory for disk-based file items
            DiskFileItemFactory factory = new DiskFileItemFactory();

            // Sets the size threshold beyond which files are written directly to disk.
            factory.setSizeThreshold(8192);

            // Sets the directory used to temporarily store files that are larger than the configured size threshold.
            // We use temporary directory for java                  
            File repository = new File(System.getProperty("java.io.tmpdir"));
            factory.setRepository(repository);

            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            // maximum size before a FileUploadException will be thrown
            long maxSize = 10 * 1024 * 1024;
            upload.setSizeMax(maxSize);

            List<FileItem> items = upload.parseRequest(request);
            Iterator<FileItem> itr = items.iterator();
            while (itr.hasNext()) {
                FileItem item = (FileItem) itr.next();                
                if (item.isFormField() || item == null) {
                    continue;
                }
                file = item;
            }

            if (file == null || file.getSize() <= 0) { 
                throw new Exception("Parameter file to upload is null or is empty!");
            }

            String fileToUpload  = FilenameUtils.getName(file.getName());

            Logger.log("Filename to upload: [" + fileToUpload + "]");

            if (fileToUpload.isEmpty()) {
                throw new Exception("File name is empty!");
            }

            // now we need to write this data into temporary file
            String tmpFile = System.getProperty("java.io.tmpdir") + File.separator + fileToUpload;
            file.write(new File(tmpFile));

            // pass the file for uploading
            String result = m_cwebMgr.uploadLicense(tmpFile) ? "ok" : "error";
            
            output.print("{ \"result\" : \"" + result + "\" }");
                        
            response.setStatus(HttpServletResponse.SC_OK);
        }
        catch (Exception e) {
            Logger.logException(e);
            output.println("{}");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }  
    }
    
    /**
     * Builds a ContainerStatus from two JSON documents from m_cweb: the first gives identity and
     * state, the second resource usage. No content type is set in this method.
     */
    private void getStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PrintWriter output = response.getWriter();
        
        try {  
            String json = m_cweb.psContainerJson();        
            // When there is no container JSON, the answer is an empty object with 200, not an
            // error status.
            if (json == null) {
                output.print("{}");
                response.setStatus(HttpServletResponse.SC_OK);
                return;
            }

            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(json);

            // Each of these keys must be present: a missing one makes get return null and asText
            // throw, which the catch turns into 500 with no body.
            String containerId = rootNode.get("ID").asText();
            String containerName = rootNode.get("Names").asText();
            String image = rootNode.get("Image").asText();
            String created = rootNode.get("CreatedAt").asText();
            String status = rootNode.get("Status").asText();
            ContainerStatus cstatus = new ContainerStatus(containerId, containerName, image, created, status);
            
            json = m_cweb.statsContainerJson();
            
            // If stats are unavailable, the status goes out with empty stats fields.
            if (json != null) {
                rootNode = objectMapper.readTree(json);
                String cpu = rootNode.get("CPUPerc").asText();
                String mem = rootNode.get("MemPerc").asText();
                String memUsage = rootNode.get("MemUsage").asText();
                
                cstatus.cpu = cpu;
                cstatus.mem = mem;
                cstatus.memUsage = memUsage;
            }

            ObjectMapper mapper = new ObjectMapper();
            output.print(mapper.writeValueAsString(cstatus));    
            response.setStatus(HttpServletResponse.SC_OK);
        } 
        catch (Exception e) {
            Logger.logException(e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * A null host id is answered with "{}" and 404, an exception with "{}" and 500, and otherwise
     * {"hostId": ...} with 200.
     */
    private void getHostId(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PrintWriter output = response.getWriter();
        
        try { 
            String hostId = m_cweb.readHostId();        
            if (hostId != null) {
                output.print(new ObjectMapper().writeValueAsString(new HostInfo(hostId)));
                response.setStatus(HttpServletResponse.SC_OK);
            }
            else {
                output.print("{}");
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        }
        catch (Exception e) {
            Logger.logException(e);
            output.print("{}");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    private void getLicenseInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {  
        PrintWriter output = response.getWriter();        
        try {  
            ObjectMapper mapper = new ObjectMapper();
            LicenseInfoJson resp = new LicenseInfoJson();
            
            // The count of license files decides the answer: 0 gives error, more than 1 gives
            // toomanyfiles, and any other count, such as 1, reads the file. Each of these cases
            // answers 200; only an exception gives 500.
            final int n = m_cwebMgr.getNumLicenseFiles();
            
            if (n == 0) {
                resp.status = "error";
            }
            else if (n > 1) {
                resp.status = "toomanyfiles";
            }
            else {
                // Fields that are not filled keep the constructor defaults, so an error answer
                // carries an empty hostId and maintDue and zero points.
                LicenseFile li = m_cwebMgr.getLicenseInfo();
                if (li != null) {
                    resp.status = "ok";
                    resp.hostId = li.getHostId();
                    resp.points = li.getPoints();
                    resp.auxPoints = li.getAuxPoints();
                    resp.maintDue = li.getMaintDue();                
                }
                else {
                    resp.status = "error";
                }
            }
            
            output.print(mapper.writeValueAsString(resp));
            response.setStatus(HttpServletResponse.SC_OK);
        }
        catch (Exception e) {
            Logger.logException(e);
            output.print("{}");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Reachability is tested by attempting m_cweb.login(). Any exception from it means down and is
     * neither logged nor reported as an error, so the answer is 200 either way. The outer catch
     * covers only failures while writing the reply.
     */
    private void getRepoStatus(HttpServletRequest request, HttpServletResponse response) throws IOException { 
        PrintWriter output = response.getWriter();        
        try {  
            String status = "up";
            
            try {
                m_cweb.login();
            } catch (Exception e) {
                status = "down";
            }            
            
            output.print("{ \"status\" : \"" + status + "\" }");
            response.setStatus(HttpServletResponse.SC_OK);
        }
        catch (Exception e) {
            Logger.logException(e);
            output.print("{}");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    private void getAllImages(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PrintWriter output = response.getWriter();
        
        try {  
            ObjectMapper mapper = new ObjectMapper();
            // Whatever getAllImages returns is serialized as is; the servlet does not reshape it.
            output.print(mapper.writeValueAsString(m_cwebMgr.getAllImages()));
            response.setStatus(HttpServletResponse.SC_OK);
        } 
        catch (Exception e) {
            Logger.logException(e);
            output.print("{}");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Writes each line returned by m_cweb.readLogs(logLines) as one line of plain text.
     */
    private void getLogs(HttpServletRequest request, HttpServletResponse response) throws IOException {  
        
        PrintWriter output = response.getWriter();        
        String uri = request.getRequestURI();
        
        response.setContentType("text/plain");
        
        // This default applies when no count can be parsed. A value of 250 from getId raises it to
        // 250, while a value such as abc logs the NumberFormatException and keeps 100.
        int logLines = 100;
        
        // the number of log lines may be given as the last path segment
        String id = getId(uri, WG_API_GET_LOGS + "/");
        if (id != null) {
            try {
                logLines = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                Logger.logException(e);
            }
        }
        
        try {
            for (String l : m_cweb.readLogs(logLines)) {
                output.println(l);
            }   
            response.setStatus(HttpServletResponse.SC_OK);
        }
        catch (Exception e) {
            Logger.logException(e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Always answers 200 with the manager's current pair as {"code": ..., "message": ...}.
     */
    private void getUpdateStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        PrintWriter output = response.getWriter();  
        
        WgUpdateStatus status = new WgUpdateStatus(m_cwebMgr.getStatusCode(), m_cwebMgr.getStatusDescr());
        
        ObjectMapper mapper = new ObjectMapper();
        output.print(mapper.writeValueAsString(status));
        
        response.setStatus(HttpServletResponse.SC_OK);
    }
    
    /**
     * Streams the file named by getBackupFile as a zip attachment, then deletes it and calls
     * m_cwebMgr.restart(). If the file cannot be opened or copied, the exception leaves the method
     * before the delete and restart, so the file stays for a later download.
     */
    private void downloadPrjBackup(HttpServletRequest request, HttpServletResponse response) throws IOException { 
        
        response.setContentType("application/zip");
        // getBackupFile is read twice, once for the header name and once for the stream, so both
        // calls must return the same path.
        File f = new File(m_cwebMgr.getBackupFile());
        
        // Only the last name component goes into the header; for example, /var/tmp/prj.zip gives
        // filename=prj.zip.
        response.setHeader("Content-disposition", "attachment; filename=" + f.getName());
        
        try (FileInputStream in = new FileInputStream(m_cwebMgr.getBackupFile()); 
             OutputStream out = response.getOutputStream()) {

            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at end of file, which ends the loop; each pass copies up to 4096
            // bytes.
            while ((length = in.read(buffer)) > 0){
               out.write(buffer, 0, length);
            }
        }
        
        m_cwebMgr.deleteBackupFile();
        
        // restart the updater
        m_cwebMgr.restart();
    }
    
    /**
     * Unlike the other uploads, a missing or empty file part or an empty name answers 400 without
     * a body; only exceptions give 500.
     */
    private void uploadRestoreFile(HttpServletRequest request, HttpServletResponse response) throws IOException {     
        FileItem file = null;
        
        response.setContentType("application/json");
        
        try {
            // Create a factory for disk-based file items
            DiskFileItemFactory factory = new DiskFileItemFactory();

            // Sets the size threshold beyond which files are written directly to disk.
            factory.setSizeThreshold(8192);

            // Sets the directory used to temporarily store files that are larger
            // than the configured size threshold.
            // We use temporary directory for java
            File repository = new File(System.getProperty("java.io.tmpdir"));
            factory.setRepository(repository);

            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            // maximum size 
            long maxSize = SystemPropertiesHelper.getBemsMaxDataSizeMb() * 1024L * 1024L;
            upload.setSizeMax(maxSize);

            List<FileItem> items = upload.parseRequest(request);
            Iterator<FileItem> itr = items.iterator();
            while (itr.hasNext()) {
                FileItem item = (FileItem) itr.next();   
                // As in the other uploads, the last file part that is not a form field wins.
                if (item != null && !item.isFormField()) {
                    file = item;
                }
            }

            if (file != null && file.getSize() > 0) {
                String fileToUpload  = FilenameUtils.getName(file.getName());
                Logger.log("Filename to upload: [" + fileToUpload + "]");

                if (!fileToUpload.isEmpty()) {
                    // now we need to write this data into temporary file
                    String tmpFile = System.getProperty("java.io.tmpdir") + File.separator + fileToUpload;
                    file.write(new File(tmpFile));

                    // check the restore file and get its projects
                    List<BemsRestoreFile> prjs = m_cwebMgr.checkRestoreFile(tmpFile);
                    
                    if (prjs != null) {
                        ObjectMapper mapper = new ObjectMapper();
                        String json = mapper.writeValueAsString(prjs);
                        response.getWriter().print(json);
                    } else {
                        response.getWriter().print("{}");
                    }             

                    response.setStatus(HttpServletResponse.SC_OK);
                }
                else {
                    Logger.log("Parameter file to upload is null or is empty!", 3);
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
            }
            else {
                Logger.log("Parameter file to upload is null or is empty!", 3);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
        catch (Exception e) {
            Logger.logException(e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    
    /**
     * Writes "{}" before starting the restore and leaves the status at the servlet default of 200.
     * An exception from restore is not caught here.
     */
    private void startRestore(HttpServletRequest request, HttpServletResponse response) throws IOException { 
        
        response.setContentType("application/json");
        response.getWriter().print("{}");
        
        m_cwebMgr.restore();
    }
    
    /**
     * Follows the same pattern as startRestore, with a call to cancelRestore.
     */
    private void cancelRestore(HttpServletRequest request, HttpServletResponse response) throws IOException { 
        
        response.setContentType("application/json");
        response.getWriter().print("{}");
        
        m_cwebMgr.cancelRestore();        
    }
    
    private static class CommandJson {
        public String cmd;
    }
    
    /**
     * One element of the project list reply. id is the 1-based position assigned by loadProjects,
     * not an identifier supplied by the manager.
     */
    private static class ProjectJson {
        public int id;
        public String name;
        
        public ProjectJson(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
    
    /**
     * The reply body of getUpdateStatus; Jackson writes its public fields as code and message.
     */
    private static class WgUpdateStatus {
        public int code;
        public String message;
        
        public WgUpdateStatus(int code, String message) {
            this.code = code;
            this.message = message;
        }        
    }
    
    /**
     * The reply body of getStatus. The constructor sets cpu, mem and memUsage to empty strings, so
     * they serialize as "" rather than null when no stats arrive.
     */
    private static class ContainerStatus {
        public String containerId;
        public String containerName;
        public String image;
        public String created;
        public String status;
        public String cpu;
        public String mem;
        public String memUsage;
        
        public ContainerStatus(String containerId, String containerName, 
               String image, String created, String status) {
            this.containerId = containerId;
            this.containerName = containerName;
            this.image = image;
            this.created = created;
            this.status = status;
            this.cpu = "";
            this.mem = "";
            this.memUsage = "";
        }
    }
    
    private static class HostInfo {
        public String hostId;
        
        public HostInfo(String hostId) {
            this.hostId = hostId;
        }
    }
    
    /**
     * The reply body of getLicenseInfo. The constructor defaults let each branch set only status
     * and still emit all five fields; every branch replaces the default status ok.
     */
    private static class LicenseInfoJson {
        public String status;
        public String hostId;
        public int points;
        public int auxPoints;
        public String maintDue;
        
        public LicenseInfoJson() {
            status = "ok";
            hostId = "";
            points = 0;
            auxPoints = 0;
            maintDue = "";
        }
    }
}
