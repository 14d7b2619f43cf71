package eu.evverix.remotecontrol.ehc602.util.update;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;

/**
 * Web-based updating class
 */
public class WebSoftwareUpdate extends ZipSoftwareUpdate
{
    /**
     * WebSoftwareUpdate
     * @param url parameter specifying base URL
     */
    public WebSoftwareUpdate(String url)
    {
        super(url);
    }

    // checks; returns 0 when updates are found, 1 when none, 2 on error
    protected int check()  {
        // Stays 2 when an exception occurs or the product check fails.
        int result_code = 2;

        try {
            // check list files
            String temp_dir_path = makeTempDir();
            // m_downloadUrl is read as a local archive path here; it is unpacked and then deleted.
            unzip(m_downloadUrl, temp_dir_path);
            removeFile(m_downloadUrl);

            prepareLocalDir();
            copyAndRenameFile(temp_dir_path + "/list.txt", "update" + File.separator + "list_remote.upt");
            copyAndRenameFile (temp_dir_path + "/dist/" + "update-info.json" + ".txt", "update" + File.separator + "update-info.json");
            // compare with local list

            if(checkUpdateForProduct("update" + File.separator + "update-info.json")){

                m_fileList = getUpdatedFilesList(); // list of all updated files
                // An empty list of changed files is reported as 1, no updates.
                if(m_fileList.length > 0){
                    result_code = 0;
                }else{
                    result_code = 1;
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

        return result_code;
    }

    private void removeFile(String name){
        File f = new File(name);
        // The result of delete() is ignored, so a leftover file raises no error.
        f.delete();
    }



}
