/*
 * Runs the archive-based steps of an update: unzip unpacks an archive into the "temp" directory
 * made by makeTempDir, download copies each name in m_fileList from its ".txt" copy under
 * temp/dist to the same relative path under "update", and cleanup removes the temp tree.
 * makeTempDir and unzip must run, and m_fileList must be filled, as WebSoftwareUpdate's check
 * does, before download is called. Download progress is exposed through m_percItemTotal and
 * m_percItemProcessed.
 */
package eu.evverix.remotecontrol.ehc602.util.update;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip-based software updating class
 */
public abstract class ZipSoftwareUpdate extends SoftwareUpdate
{

    /**
     * ZipSoftwareUpdate
     * @param url parameter specifying base URL
     */
    public ZipSoftwareUpdate(String url)
    {
        super(url);
    }


    // recreates an empty temp dir and returns its path
    protected String makeTempDir(){
        File tempPath = new File("temp");
        // Any earlier temp tree is passed to deleteDir before the directory is created again, so
        // each unpack starts from a new directory.
        deleteDir(tempPath);
        tempPath.mkdirs();
        return tempPath.toString();
    }

    // carries out updates and returns true/false
    protected boolean download()
    {
        boolean result = false;

        // An empty list returns false at once, and the temp tree is left in place because cleanup
        // is not reached.
        if (!(m_fileList.length == 0)) {
            m_percItemTotal = m_fileList.length;

            for (int i = 0; i < m_fileList.length; i++) {
                // The count shown is one-based, so the second of five files logs "(2 of 5)".
                String logMsg = "Copy file " + m_fileList[i] + " ("+(i+1) + " of " + (m_fileList.length) + ")";
                File file = new File("update" + File.separator + m_fileList[i]);
                // Files.copy does not create missing directories, so each target's parent is
                // created under "update" first.
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                Logger.log(logMsg);
                try {
                    // A name such as "lib/a.jar" is read from temp/dist/lib/a.jar.txt and written
                    // to update/lib/a.jar.
                    copyAndRenameFile("temp" + "/dist/" + m_fileList[i] + ".txt", file.getPath());
                } catch (IOException e) {
                    Logger.logException(e);
                    // The first failed copy removes the temp tree and returns false, while files
                    // already copied stay under "update".
                    cleanup();
                    return false;
                }

                // The zero-based index is stored, so after the last of five files the value is 4.
                m_percItemProcessed = i;
            }

            cleanup(); // remove temp dir and everything from there

            result = true;
        }
        return result;
    }



    // free all resources
    protected void cleanup(){
        deleteDir(new File("temp"));
    }

    protected void unzip(String filepath, String to_path) throws IOException {


        File destDir = new File(to_path);
        byte[] buffer = new byte[1024];
        ZipInputStream zis = new ZipInputStream(new FileInputStream(filepath));
        ZipEntry zipEntry = zis.getNextEntry();

        while (zipEntry != null) {

            if(zipEntry.getName().endsWith(File.separator)){
                Logger.log("Make directory: " + zipEntry.getName());
                File path = new File(destDir + "/" + Paths.get(zipEntry.getName()));
                String destDirPath = destDir.getCanonicalPath();
                String dirPath = path.getCanonicalPath();
                // A directory entry is refused unless its canonical path is the target or lies
                // inside it, so "../x/" throws.
                if (!dirPath.equals(destDirPath) && !dirPath.startsWith(destDirPath + File.separator)) {
                    throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
                }
                if(!path.exists()) {
                    Logger.log("Path does not exist, mkdirs: " + path.getAbsolutePath());
                    path.mkdirs();
                }
            }else {

                File newFile = newFile(destDir, zipEntry);
                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                // The stream reports the end of the current entry only, so each file gets just its
                // own bytes.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
            }
            zipEntry = zis.getNextEntry();
        }

        zis.closeEntry();
        zis.close();
    }

    // creates the parent dirs of an entry and rejects entries that resolve outside the target dir
    private File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        Logger.log("Create file: " + zipEntry.getName());

        File destFile = new File(destinationDir, zipEntry.getName());
        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        // A file entry must resolve strictly inside the target, so a name like "../a.txt" throws
        // before any file is opened.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        Path p = Paths.get(zipEntry.getName());
        Logger.log("Entirepath: " + p.getFileName());
        Path parent= p.getParent();

        if (parent != null){
            Logger.log("Parent: " + parent.getFileName());

            // Parent directories are created before the output stream opens, since
            // FileOutputStream fails when they are missing.
            File parentPath = new File(destinationDir + "/" + parent.toString());
            if(!parentPath.exists()) {
                Logger.log("Path does not exist, mkdirs: " + parentPath.getAbsolutePath());
                parentPath.mkdirs();
            }
        }

        return destFile;
    }


    protected void copyAndRenameFile(String old_name, String new_name) throws IOException {
        // copy the file to the new name
        Path result =  Files.copy(Paths.get(old_name), Paths.get(new_name));
        Logger.log("File copied: " + result );
    }


}
