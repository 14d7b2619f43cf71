/*
 * Works on the regular files in one fixed license directory: it counts them, opens the first one
 * listed as a LicenseFile, and deletes them all. Subdirectories are skipped by each of the three
 * methods.
 */
package eu.evverix.remotecontrol.ehc602.bems;

import java.io.File;

public class LicenseUtils implements BemsPaths{
    /**
     * Return number of license files in the license directory
     * @return 
     */
    public static int getNumOfLicenseFiles(){
        int counter = 0;
        
        // The same absolute directory is hard-coded in all three methods, so changing the location
        // means editing each of them.
        File license_dir = new File("/home/pi/docker/lic");
        
        File[] listOfFiles = license_dir.listFiles();
        
        for(File file : listOfFiles){
            if(!file.isDirectory()) counter++;
            
        }
        
        return counter;
        
    }
    
    /**
     * Returns the first regular file in listing order. File.listFiles guarantees no order, so when
     * several license files exist, which one is read is not fixed.
     */
    public static LicenseFile getLicenseFile(){
        
        File license_dir = new File("/home/pi/docker/lic");
        
        File[] listOfFiles = license_dir.listFiles();
        
        for(File file : listOfFiles){
            
            if(!file.isDirectory()){
                
                return new LicenseFile(file.getAbsolutePath());
            }
        }
      // Reached only when the directory holds no regular files.
      return null;  
    }
    
    public static void deleteLicenseFiles() throws SecurityException{
        
        File license_dir = new File("/home/pi/docker/lic");
        
        File[] listOfFiles = license_dir.listFiles();
        
        for(File file : listOfFiles){
            
            if(!file.isDirectory()){
                
                file.delete();
            }
        }
        
                
    }
}
