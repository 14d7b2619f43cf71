/*
 * YLC service settings: a protocol name, flags for data exchange, alarms and sending alarms, and a
 * communication timeout kept as a string rather than a number. All are mapped to JSON through the
 * getters and setters.
 */
package eu.evverix.remotecontrol.ehc602.config.storage.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ServiceYLCItem {
    private String protocol;
    private boolean enableDataExchange;
    private boolean enableAlarms;
    private boolean sendAlarms;
    private String commTimeout;

    /*
     *  Getter and Setter methods
     */
    public String getProtocol(){
        return protocol;
    }
    public void setProtocol(String protocol){
        this.protocol = protocol;
    }
    
    public boolean isEnableDataExchange() {
        return enableDataExchange;
    }
    public void setEnableDataExchange(boolean enableDataExchange){
    	this.enableDataExchange = enableDataExchange;
    }
    
    public boolean isEnableAlarms(){
        return enableAlarms;
    }
    public void setEnableAlarms(boolean enableAlarms){
        this.enableAlarms = enableAlarms;
    }
    
    public boolean isSendAlarms(){
        return sendAlarms;
    }
    public void setSendAlarms(boolean sendAlarms){
        this.sendAlarms = sendAlarms;
    }

    public String getCommTimeout(){
        return commTimeout;
    }
    public void setCommTimeout(String commTimeout){
        this.commTimeout = commTimeout;
    }

    @JsonIgnore
    static public ServiceYLCItem create(String protocol,
            boolean enableDataExchange, boolean salarms, boolean sendAlarms, String timeout) {
        ServiceYLCItem service = new ServiceYLCItem();
        
        service.protocol = protocol;
        service.enableDataExchange = enableDataExchange;
        service.enableAlarms = salarms;
        service.sendAlarms = sendAlarms;
        service.commTimeout = timeout;
        return service;
    }
}
