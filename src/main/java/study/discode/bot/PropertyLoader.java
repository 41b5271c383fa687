/*
 * Loads shared settings into static fields: the machine's public IP from a check service, then
 * three JSON files located through a path file in the user's home. Creating an instance performs
 * the loading; the static getters read the result and return null until it has succeeded.
 */
package study.discode.bot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class PropertyLoader {
    /**
     * Keeps this placeholder text if the lookup fails, since the constructor then throws before
     * assigning.
     */
    public static String myPublicIP = "Error : Not Found Public IP";
    public static final String USER_HOME = System.getProperty("user.home");
    private static final ObjectMapper mapper = new ObjectMapper();
    private static JsonNode propertyPath;
    private static JsonNode webProperty;
    private static JsonNode gameProperty;

    public PropertyLoader() throws IOException, Exception{
        URL url;
        try {
            // The checkip.url system property overrides the service address.
            url = new URL(System.getProperty("checkip.url", "http://checkip.amazonaws.com"));
            // Fetch the public IP.
            URLConnection connection = url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line of the reply is kept.
            myPublicIP = in.readLine();
            in.close();
        }catch(Exception e){
            throw e;
        }

        try{
            readPropertyPath();
        }catch(IOException e){
            throw e;
        }
        
    }
    
    public static void readPropertyPath() throws IOException{
        try{
            String initPropertyPath =  USER_HOME + "/minecraft/webServer/property path.json";
            propertyPath = mapper.readTree(new File(initPropertyPath));
        }catch(IOException e){
            throw new IOException("Failed reading initial property path", e);
        }
        try{
            // The web path value is appended straight to the home directory, so it needs a leading
            // slash, e.g. /site gives home/site/web property.json; a missing key throws
            // NullPointerException, which the IOException handler does not catch.
            String initWebPropertyPath = USER_HOME + propertyPath.get("web path").asText() + "/web property.json";
            webProperty = mapper.readTree(new File(initWebPropertyPath));
        }catch(IOException e){
            throw new IOException("Failed reading web property", e);
        }
        try{
            String initGamePropertyPath = USER_HOME + propertyPath.get("game path").asText() + "/game property.json";
            gameProperty = mapper.readTree(new File(initGamePropertyPath));
        }catch(IOException e){
            throw new IOException("Failed reading game property", e);
        }
        
    }

    public static JsonNode getWebProperty(){
        return webProperty;
    }

    public static JsonNode getGameProperty(){
        return gameProperty;
    }
}
