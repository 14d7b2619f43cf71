/*
 * Writes zip archives incrementally and extracts them. Writing is stateful: createZip opens the
 * stream and records the archive's parent directory as the base folder. addFolder and addFile then
 * name each entry by its path relative to that base and read its bytes from base plus name, so
 * their sources must lie under the archive's directory, and closeZip finishes the archive. The
 * static unzipFile works on its own and rejects entries that resolve outside the destination.
 */
package eu.evverix.remotecontrol.ehc602.util;

import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private FileOutputStream m_fos = null;
    private ZipOutputStream m_zos = null;
    /**
     * Prefix that is cut from source paths to form entry names.
     */
    private String m_baseFolder = null;

    /**
     * Must be called before any add; an existing file at zipFile is overwritten. zipFile needs a
     * directory part, because its parent becomes the base folder.
     */
    public void createZip(String zipFile) throws FileNotFoundException {
        m_fos = new FileOutputStream(zipFile);
        m_zos = new ZipOutputStream(m_fos);
        m_baseFolder = new File(zipFile).getParent();
        Logger.log("Base folder: " + m_baseFolder);
    }

    /**
     * Collects every regular file under sourceFolder recursively, then writes them. For example,
     * archive /data/out.zip and folder /data/cfg holding a.txt give the entry cfg/a.txt.
     */
    public void addFolder(String sourceFolder){
        List<String> fileList = new ArrayList<>();

        // generate file list
        addFileList(sourceFolder, fileList);

        // generate zip file
        zipIt(fileList);
    }

    public void addFile(String fileFolder, String fileName){
        List<String> list = new ArrayList<>();
        list.add(generateZipEntry(fileFolder + File.separator + fileName));

        zipIt(list);
    }

    /**
     * An IOException from closeEntry propagates to the caller; one from close is only logged.
     */
    public void closeZip() throws IOException{
        m_zos.closeEntry();
        Logger.log("Folder successfully compressed");

        try {
            m_zos.close();
        } catch (IOException ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Creates directory entries and missing parents, then copies file content in 1 KB chunks,
     * overwriting existing files. Throws if a directory cannot be created.
     */
    public static void unzipFile(String zipFilePath, String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        byte[] buffer = new byte[1024];
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath));
        ZipEntry zipEntry = zis.getNextEntry();

        while (zipEntry != null) {
            File newFile = newFile(destDir, zipEntry);
            if (zipEntry.isDirectory()) {
                if (!newFile.isDirectory() && !newFile.mkdirs()) {
                    throw new IOException("Failed to create directory " + newFile);
                }
            } else {
                // create missing parent directories
                File parent = newFile.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Failed to create directory " + parent);
                }

                // write file content
                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                // read returns only the current entry's bytes, so the loop stops at that entry's
                // end.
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

    private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        // Appending the separator rejects siblings: with destination /tmp/x, "/tmp/xy/z" starts
        // with "/tmp/x" but not with "/tmp/x/". An entry like ../y resolves to /tmp/y and is also
        // rejected.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        return destFile;
    }

    /**
     * Write the listed files into the zip
     */
    private void zipIt(List<String> fileList){
        // On any IOException, closes the archive and rethrows it wrapped in a RuntimeException.
        byte[] buffer = new byte[1024];
        String baseFolder = m_baseFolder;

        try{
            FileInputStream in = null;

            for(String file : fileList) {
                Logger.log("File entry added : " + file);
                ZipEntry ze = new ZipEntry(file);
                m_zos.putNextEntry(ze);

                try {
                    in = new FileInputStream(baseFolder + File.separator + file);

                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        m_zos.write(buffer, 0, len);
                    }

                } finally {
                    if(in != null){
                        in.close();
                    }
                }
            }
        }catch(IOException ex){
            Logger.logException(ex);
            try {
                m_zos.close();
            } catch (IOException closeEx) {
                Logger.logException(closeEx);
            }
            throw new RuntimeException(ex);
        }
    }

    /**
     * Traverse a directory and get all files,
     * and add the file into fileList
     */
    private void addFileList(String node, List<String> fileList){
        // Depth-first; a path that is neither a file nor a directory adds nothing.
        File file = new File(node);

        if(file.isFile()){
            fileList.add(generateZipEntry(file.toString()));
        }

        if(file.isDirectory()){
            String[] subNote = file.list();
            for(String filename : subNote){
                addFileList(node + File.separator + filename, fileList);
            }
        }
    }

    private String generateZipEntry(String file){
        // Drops the base folder and the separator after it: base /data and /data/cfg/a.txt give a
        // substring from index 6, which is cfg/a.txt.
        String fileEntry = file.substring(m_baseFolder.length() + 1, file.length());
        Logger.log("File: " + fileEntry);
        return fileEntry;
    }
}
