/*
 * Keeps a process-wide set of string key/value pairs backed by extvars.properties in the site
 * configuration directory. The single instance reads the file once, when get() is first called.
 * After that, set, delete and reset change only the in-memory copy until save() writes the whole
 * set back to the file.
 */
package eu.evverix.remotecontrol.ehc602.config.storage;

import eu.evverix.remotecontrol.ehc602.config.helpers.SystemPropertiesHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

public class ExtVarProperties
{
    /**
     * The path is built once, when the class initializes, from the site config directory.
     */
    private static final String PROPERTIES_FILE_NAME = SystemPropertiesHelper.getSiteConfigDir() + "/extvars.properties";
    
    private Properties m_properties = null;
    
    private static ExtVarProperties m_instance = null;
    
    /**
     * Synchronized so that callers racing on the first use build only one instance and read the
     * file only once.
     */
    public static synchronized ExtVarProperties get()
    {
        if (m_instance == null)
        {
            m_instance = new ExtVarProperties();
        }
        
        return m_instance;
    }
    
    protected ExtVarProperties()
    {
        m_properties = openFile();
    }    
    
    public void save()
    {
        save(m_properties);
    }

    public void reset()
    {
        m_properties.clear();
    }
    
    private Properties openFile()
    {
        Properties properties = new Properties();

        try
        {
            properties.load(new FileInputStream(PROPERTIES_FILE_NAME));
        }
        catch (FileNotFoundException fnfe)
        {
            // A missing file is created empty on disk, and loading goes on with an empty set.
            save(properties);
            return properties;
        }
        catch (IOException ioe)
        {
            // Any other read error leaves the instance without a property set.
            return null;
        }

        return properties;
    }
    
    private void save(Properties properties)
    {
        if (properties != null)
        {
            try (FileOutputStream out = new FileOutputStream(PROPERTIES_FILE_NAME))
            {
                properties.store(out, "EXT vars");
            }
            catch (IOException ioe)
            {
                System.err.println(ioe.getMessage());
            }
        }
    }
        
    /**
     * This is a live view of the backing Properties, so later set or delete calls show through it.
     */
    public Set<Object> getKeys()
    {
        return m_properties.keySet();
    }
    
    /**
     * An absent key reads as an empty string, so callers cannot tell it apart from a stored empty
     * value.
     */
    public String get(String key)
    {
        String value = m_properties.getProperty(key);
        
        if (value == null)
            value = "";
        
        return value;
    }
    
    public void set(String key, String value)
    {
        m_properties.setProperty(key, value);
    }
    
    public void delete(String key)
    {
        m_properties.remove(key);
    }    
}
