/*
 * Runs a Discord bot through JDA that answers a few exact chat commands. The constructor pulls the
 * bot token from the static web properties, so PropertyLoader must have finished loading before a
 * Disbot is built. hello() then connects with a listener that matches each message's raw text
 * against fixed commands and replies in text channels only.
 */
package study.discode.bot;

import java.util.EnumSet;

import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;

public class Disbot {
    private final PropertyLoader propertyLoader;
    private String token;
    private MessageReceiveListener listener;

    public Disbot(String tokenKind, PropertyLoader propertyLoader){
        this.propertyLoader = propertyLoader;
        try{
            // Looks up the web property, then its discode entry, then tokenKind; a missing key
            // makes get return null and the chain throws, which is logged and rethrown.
            token = PropertyLoader.getWebProperty().get("discode").get(tokenKind).asText();
        }
        catch(Exception e){
            System.err.println("An error occurred: " + e.getMessage());
            throw e;
        }
    }

    /**
     * A command runs only on an exact, whole-message match, and messages outside text channels are
     * ignored.
     */
    public class MessageReceiveListener extends ListenerAdapter {
        @Override
        public void onMessageReceived(MessageReceivedEvent event) {
            if (event.getMessage().getContentRaw().equals("!hello")) {
                if (event.getChannel() instanceof TextChannel channel){
                    System.out.println("Hello, my World!");
                    channel.sendMessage("Hello, my World!").queue();
                }
            }
            else if (event.getMessage().getContentRaw().equals("!shutdown")) {
                // The channel check comes first, so getMember is only reached for text channels;
                // shutdown also needs server-wide administrator rights.
                if (event.getChannel() instanceof TextChannel channel && event.getMember().hasPermission(Permission.ADMINISTRATOR)){
                    System.out.println("shutdown!");
                    channel.sendMessage("shutdown!").queue();
                    event.getJDA().shutdown();
                }
            }
            else if (event.getMessage().getContentRaw().equals("!ip")){
                if (event.getChannel() instanceof TextChannel channel){
                    channel.sendMessage("현재 서버 아이피는 "+ PropertyLoader.myPublicIP + " 입니다.").queue();
                }
            }
            else if (event.getMessage().getContentRaw().equals("!ch-name")){
                if (event.getChannel() instanceof TextChannel channel){
                    channel.sendMessage(channel.getName()).queue();
                }
            }
            else if (event.getMessage().getContentRaw().equals("!clear-all")){
                // Unlike shutdown, this checks the manage-channel permission for this channel
                // only.
                if (event.getChannel() instanceof TextChannel channel && event.getMember().hasPermission(channel, Permission.MANAGE_CHANNEL)){
                    // Recreate the channel empty by copying it and deleting the original
                    channel.createCopy().queue();
                    channel.delete().queue();
                }
            }
        }
    }

    public void hello(){
        try{
            listener = new MessageReceiveListener();
            // build returns without waiting for login; the message-content intent is what makes
            // getContentRaw hold the text that the commands are compared against.
            JDABuilder.createLight(
                this.token,
                EnumSet.of(
                    GatewayIntent.GUILD_MESSAGES,
                    GatewayIntent.MESSAGE_CONTENT
                )
            )
            .setRestConfig(new RestConfig().setBaseUrl(System.getProperty("discord.rest", RestConfig.DEFAULT_BASE_URL)))
            .setSessionController(new ConcurrentSessionController() {
                @Override
                public String getGateway() {
                    // Same override for the gateway address, falling back to the one the default
                    // controller supplies.
                    return System.getProperty("discord.gateway", super.getGateway());
                }
            })
            .addEventListeners(listener)
            .build();
        }
        catch(Exception e){
            System.err.println("An error occurred: " + e.getMessage());
            throw e;
        }
    }
}
