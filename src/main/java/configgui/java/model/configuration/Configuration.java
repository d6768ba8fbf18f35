package configgui.java.model.configuration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * String settings mirrored to config.json in the working directory; keys are lowercased on get and
 * set.
 */
public class Configuration{
    private HashMap<String,String> configuration = new HashMap<String,String>();

    /**
     * This method returns the configuration file as json pretty print extended string.
     * @return  the configuration file as string.
     */
    public String getConfigurationAsJson(){
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this.configuration);
    }

    /**
     * This method is called when the config file is missing. It creates a new file and writes in it the default configuration.
     */
    public void createDefaultConfiguration(){
        this.setDestinationPath("/home/user/Banananetwork/");
        this.setSourcePath("/home/user/Banananetwork/");
        this.setPort((short) 1550);
        this.setRemotePassword("banana!");
        this.setRemoteUser("user");
        this.setTargetNetwork("192.168.178.255");
        // Put directly, so these reach disk only through the write below, while each setter above
        // rewrites the file itself.
        this.configuration.put("scriptpath", "/home/user/Banananetwork/scripts/");
        this.configuration.put("clocksyncmode", "NONE");
        this.configuration.put("ack_mode", "hashes");
        this.configuration.put("columns", "-1");
        this.configuration.put("rows", "-1");
        this.writeConfigFile();
    }


    /**
     * This method reads the config file and loads its entries to the configuration hashMap.
     * @throws Exception if the config file is missing or cannot be read
     */
    public void loadOrCreateConfiguration()throws Exception{
        BufferedReader bufferedReader = null;
        Gson gson = new Gson();

        final String filename = "config.json";
        // This only reads; a missing file surfaces as FileNotFoundException, and the parsed map
        // replaces the current one entirely.
        bufferedReader = new BufferedReader(new FileReader(filename));
        Type mapType = new TypeToken<HashMap<String,String>>() {}.getType();
        try {
            this.configuration = gson.fromJson(bufferedReader, mapType);
        } finally {
            bufferedReader.close();
        }
    }

    /**
     * This method updates the option to the specific value in configuration.
     * @param option
     * @param value
     */
    public void setConfigEntry(String option, String value){
        // Lowercasing makes "TableViewMaxSize" and "tableviewmaxsize" the same entry. Every call
        // rewrites the whole file.
        this.configuration.put(option.toLowerCase(), value);
        this.writeConfigFile();
    }

    public String getConfigEntry(String option){
        return this.configuration.get(option.toLowerCase());
    }

    public short getPort(){
        // A missing port falls back to 1550; a non-numeric value or one above 32767 throws
        // NumberFormatException.
        return Short.parseShort(this.configuration.getOrDefault("port","1550"));
    }

    public void setPort(short port){
        this.setConfigEntry("port", port+"");
    }

    /**
     * This method overwrites the config-file
     */
    private void writeConfigFile(){

        try {
            // Truncates and rewrites the file with the whole map; if it cannot be opened, changes
            // stay in memory only.
            PrintWriter out = new PrintWriter(new File("config.json"));

            Gson g = new GsonBuilder().setPrettyPrinting().create();
            g.toJson(this.configuration, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    public String getTargetNetwork(){
        return this.getConfigEntry("targetnetwork");
    }

    public void setTargetNetwork(String targetNetwork){
        this.setConfigEntry("targetnetwork", targetNetwork);
    }

    public String getRemoteUser(){
        return this.configuration.getOrDefault("remoteuser","user");
    }

    public void setRemoteUser(String remoteUser){
        this.setConfigEntry("remoteuser", remoteUser);
    }

    public String getRemotePassword(){
        return this.configuration.getOrDefault("remotepassword","banana");
    }

    public void setRemotePassword(String remotePassword){
        this.setConfigEntry("remotepassword", remotePassword);
    }

    public String getSourcePath(){
        return this.getConfigEntry("sourcepath");
    }

    public void setSourcePath(String sourcePath){
        this.setConfigEntry("sourcepath", sourcePath);
    }

    public String getDestinationPath(){
        return this.configuration.getOrDefault("destinationpath","/home/user/Banananetwork");
    }

    public void setDestinationPath(String destinationPath){
        this.setConfigEntry("destinationpath", destinationPath);
    }

    public HashMap<String,String> getMap(){
        // The live map is returned; edits through it are saved only at the next write.
        return this.configuration;
    }

    public void setMap(HashMap<String, String> newMap){
        // The map is used as given, without lowercasing its keys, so mixed-case keys are
        // unreachable through getConfigEntry.
        this.configuration = newMap;
        this.writeConfigFile();
    }
}
