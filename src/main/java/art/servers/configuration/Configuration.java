/*
 * Holds the server settings that Jackson reads from a JSON document whose keys are the
 * @JsonProperty names, with one field per section such as listeners, databases, SMTP and message
 * tables. Its helpers resolve localized messages and a Locale from general.language, switch the
 * language only to one that has a message table, sort each table, and pick database parameters by
 * area; any section may be null, so most helpers catch failures and fall back.
 */
package art.servers.configuration;

import art.library.model.devices.application.ApplicationInformation;
import art.library.persistence.PersistenceDatabaseParameters;
import art.library.utils.mail.SMTPConfiguration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@JsonRootName("Configuration")
public class Configuration {
    
    @JsonProperty("General")
    public ConfigurationGeneral general;
    
    @JsonProperty("Application")
    public ApplicationInformation application;

    @JsonProperty("Listener")
    public ConfigurationListener listener;
    
    /**
     * The plain, secure and web listeners share the ConfigurationListenerHttp type and differ only
     * by their JSON key.
     */
    @JsonProperty("Listener http")
    public ConfigurationListenerHttp listenerHttp;
    
    @JsonProperty("Listener https")
    public ConfigurationListenerHttp listenerHttps;
    
    @JsonProperty("Listener web")
    public ConfigurationListenerHttp listenerWeb;
    
    @JsonProperty("NTP HTTP")
    public ConfigurationNtpHttp controllerNTPHTTP;

    @JsonProperty("Database")
    public List<PersistenceDatabaseParameters> database;
    
    @JsonProperty("SMTP")
    public List<SMTPConfiguration> lsmtp;
    
    @JsonProperty("Symbols")
    public List <String> symbols;

    /**
     * Message tables keyed by the same language strings that general.language holds; getMessage
     * and setLanguage look them up here.
     */
    @JsonProperty("Messages")
    public Map <String, ConfigurationMessages> lmessage; 

    @JsonProperty("Transactions")
    public ConfigurationTransactions transactions;

    @JsonProperty("Listener debug")
    public ConfigurationListenerDEBUG debug;
    
    /**
     * Every section starts null, so a section absent from the JSON stays null and the helpers
     * below have to cope with it.
     */
    public Configuration() {

        general = null;
        application = null;
        
        listener = null;
        listenerHttp = null;
        listenerHttps = null;
        listenerWeb = null;
        controllerNTPHTTP = null;
        
        database = null;
        
        lsmtp = null;
        symbols = null;
        
        lmessage = null;
        
        transactions = null;
        
        debug = null;

    }

    @JsonIgnore
    public String getMessage(String identifier) {
        
        String message;
        
        try {
            
            // Any failure in the lookup, including a null lmessage or general or no table for the
            // language, makes the identifier itself the result.
            ConfigurationMessages configurationMessages = lmessage.get(general.language);

            message = configurationMessages.getMessage(identifier);
            
        } catch(Exception exception) {
            
            message = identifier;
            
        }
        
        return message;
        
    }

    @JsonIgnore
    public String getMessage(String language, String identifier) {
        
        String message;
        
        try {
            
            ConfigurationMessages configurationMessages = lmessage.get(language);

            message = configurationMessages.getMessage(identifier);
            
        } catch(Exception exception) {
            
            message = identifier;
            
        }
        
        return message;
        
    }
    
    /**
     * Changes general.language only when a message table exists for the new language; otherwise,
     * or if lmessage or general is null, throws an Exception without a message and leaves the
     * language unchanged.
     */
    @JsonIgnore
    public void setLanguage(String language) throws Exception {

        try {

            ConfigurationMessages configurationMessages = lmessage.get(language);

            if(configurationMessages == null) 
                throw new Exception();
            
            general.language = language;

        } catch(Exception exception) {

            throw new Exception();

        }
        
    }

    @JsonIgnore
    public Locale getLocale() {

        try {
            
            String language; 
            String country;
            
            // Takes characters 0 to 2 as language and 3 to 5 as country, skipping whatever sits at
            // index 2; e.g. "es_ES" gives "es" and "ES", while a null or shorter string throws and
            // the default locale is returned.
            language = general.language.substring(0, 2);
            country = general.language.substring(3, 5);
            
            return new Locale(language, country);
            
        } catch (Exception exception) {
            
            return Locale.getDefault();
            
        }
        
    }
    
    /**
     * Unlike the lookups this has no catch, so lmessage must be loaded before it is called.
     */
    @JsonIgnore
    public void sortMessages() {
        
        for(String language : lmessage.keySet()) {
            
            ConfigurationMessages configurationMessages = lmessage.get(language);
            
            configurationMessages.sort();
            
        }
        
    }

    @JsonIgnore
    public PersistenceDatabaseParameters getDatabaseParameters(String area) {
        
        try {
            
            // Matches area ignoring case and returns the first match; no match, a null list or any
            // exception during the scan gives null.
            for(PersistenceDatabaseParameters parameters : database) 
                if(parameters.area.equalsIgnoreCase(area))
                    return parameters;
            
            return null;
            
        } catch(Exception exception) {
            
            return null;
            
        }
        
    }

}
