/*
 * Entry point that loads the property files and public IP, printing an error and exiting if that
 * fails, then starts the bot.
 */
package study.discode.bot;

public class App {

    public String getGreeting() {
        return "Hello World!";
    }

    public static void main(String[] args) {
        PropertyLoader pl;
        try {
            pl = new PropertyLoader();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Failed to load properties");
            return;
        }
        
        Disbot disbot = new Disbot("develop token", pl);
        disbot.hello();
    }
}
