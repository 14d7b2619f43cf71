/*
 * Loads a Java properties file once, in the constructor, and exposes four license values: the host
 * id and maintenance date as strings, and the two point counts as ints. Missing keys read as empty
 * strings, and point values that don't parse as integers fall back to 0. getKeys exposes every key
 * the file contained.
 */
package eu.evverix.remotecontrol.ehc602.bems;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

public class LicenseFile {
    
   private static final String KEY_HOST_ID = "hostId";
   private static final String KEY_POINTS = "points";
   private static final String KEY_AUX_POINTS = "auxPoints";
   private static final String KEY_MAINT_DUE = "maintDue";
    
   /**
    * Stays null when openFile fails. Every getter and getKeys reads through it, so they need a
    * file that loaded successfully.
    */
   private Properties m_properties = null;


    public LicenseFile(String fileName) {
    
        m_properties = openFile(fileName);
    
    }
    
    /**
     * A missing file and a read error both return null instead of throwing, so constructing a
     * LicenseFile never fails on I/O. An empty but readable file gives empty properties, not null.
     */
    private Properties openFile(String fileName){
        
       Properties props = new Properties();
              
        try {
            InputStream is = new FileInputStream(fileName);
            
            props.load(is);
            
        } catch (FileNotFoundException ex) {
           return null;
        } catch (IOException ex) {
            return null;
        }
        
        return props;
        
    }

    public String getHostId() {
    
        return get(KEY_HOST_ID);
    
    }

    public int getPoints() {
    
        return getInt(KEY_POINTS, 0);
    
    }

    public int getAuxPoints() {
    
        return getInt(KEY_AUX_POINTS, 0);
    
    }

    public String getMaintDue() {
    
        return get(KEY_MAINT_DUE);
    
    }

       
    /**
     * get yields "" for a missing key, and parseInt("") throws NumberFormatException. So a missing
     * key and a non-numeric value both return defaultValue: "12" gives 12, while "abc" or no entry
     * gives 0.
     */
    private int getInt(String key, int defaultValue){
        
       int value = 0;
       
       try{
           value = Integer.parseInt(get(key));
           
       }
       catch(NumberFormatException e){
           return defaultValue;
       }
    
       return value;
    }

    private String get(String key){
    
         String ret = m_properties.getProperty(key);    
         
         // Mapping a missing key to "" means the string getters never return null.
         if(ret == null) ret = "";
         
      return ret;
    
    }

    public Set<Object> getKeys() {
    
        return m_properties.keySet();
    
    }

   
}
