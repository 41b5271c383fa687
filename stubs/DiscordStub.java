// Stand-in for Discord and the address service (GET /ip) on one loopback port: java stubs/DiscordStub.java PORT CHANNEL
// A typed line is the owner's message, a guest's after 'guest: '; it prints what the bot does.
import java.io.*;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DiscordStub {
    static PrintStream out = new PrintStream(System.out, true, UTF_8), gateway;
    static Map<String, String> channels = new LinkedHashMap<>();
    static String BOT = "{'id':'1','username':'bot'}";
    static int ids = 100, seq;

    public static void main(String[] args) throws IOException {
        channels.put("100", args[1]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        out.println("listening on " + args[0]);
        new Thread(() -> {
            for (Scanner in = new Scanner(System.in, UTF_8); in.hasNextLine(); ) say(in.nextLine());
        }).start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static synchronized void say(String line) {
        dispatch("MESSAGE_CREATE", "{'id':'%s','type':0,'channel_id':'%s','guild_id':'2','author':{'id':'%s','username':'user'},"
            + "'member':{'roles':[]},'mentions':[],'mention_roles':[],'content':%s}", ++ids, channels.keySet().iterator().next(),
            line.startsWith("guest: ") ? 4 : 3, quote(line.replaceFirst("^guest: ", "")));
    }

    static void serve(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream())) {
            PrintStream o = new PrintStream(socket.getOutputStream(), true, UTF_8);
            for (String head; !(head = head(in)).isEmpty(); ) {
                String key = head.replaceFirst("(?is).*sec-websocket-key: (\\S+).*|.*", "$1");
                if (!key.isEmpty()) {
                    gateway(in, o, key);
                    return;
                }
                String body = new String(in.readNBytes(Integer.parseInt(head.replaceFirst("(?is).*content-length: (\\d+).*|.*", "0$1"))), UTF_8);
                String answer = route(head.split(" HTTP")[0], body, socket.getInetAddress().getHostAddress());
                o.print("HTTP/1.1 200 OK\r\nContent-Length: " + answer.getBytes(UTF_8).length + "\r\n\r\n" + answer);
            }
        } catch (Exception e) { }
    }

    static synchronized String route(String request, String body, String caller) {
        String id = request.replaceFirst(".*/channels/(\\d+).*|.*", "$1"), name = channels.get(id);
        switch (request.replaceAll("\\d+", "#")) {
            case "GET /ip": return caller + "\n";
            case "GET /users/@me": return json(BOT);
            case "POST /guilds/#/channels":
                channels.put(id = "" + ++ids, name = field(body, "name"));
                out.println("created #" + name);
                return channel(id, name);
            case "POST /channels/#/messages":
                out.println("#" + name + ": " + field(body, "content"));
                return json("{'id':'%s','type':0,'channel_id':'%s','author':" + BOT + ",'mentions':[],'mention_roles':[]}", ++ids, id);
            case "DELETE /channels/#":
                // Discord answers a channel delete with the deleted channel object, but this stub
                // returns an empty 200 body.
                out.println("deleted #" + channels.remove(id));
        }
        // Every other route, including unknown ones, gets an empty 200 reply here, whereas Discord
        // answers unknown routes with an error status.
        return "";
    }

    static void gateway(InputStream in, PrintStream o, String key) throws Exception {
        o.print("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + Base64.getEncoder()
            .encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes())) + "\r\n\r\n");
        // Real Discord expects heartbeats at a much shorter interval. This interval is never
        // reached in a test run, and frames other than op 2 are read and dropped, so a heartbeat
        // is never acknowledged.
        send(o, json("{'op':10,'d':{'heartbeat_interval':2000000000}}"));
        for (String frame; (frame = frame(in)) != null; ) if (frame.matches("(?s).*\"op\":2\\b.*")) synchronized (DiscordStub.class) {
            gateway = o;
            StringJoiner list = new StringJoiner(",");
            channels.forEach((id, name) -> list.add(channel(id, name)));
            dispatch("READY", "{'user':" + BOT + ",'guilds':[],'private_channels':[],'session_id':'1'}");
            dispatch("GUILD_CREATE", "{'id':'2','member_count':2,'owner_id':'3','afk_timeout':300,'members':[{'user':" + BOT + ",'roles':['5']}],"
                + "'channels':[%s],'roles':[{'id':'2','name':'@everyone','position':0,'permissions':'0','color':0},{'id':'5','name':'bot','position':1,'permissions':'8','color':0}],'threads':[],'guild_scheduled_events':[],'emojis':[],'voice_states':[]}", list);
            out.println("bot connected");
        }
        out.println("bot disconnected");
    }

    static synchronized void dispatch(String type, String data, Object... values) {
        if (gateway != null) send(gateway, json("{'op':0,'t':'%s','s':%d,'d':%s}", type, ++seq, json(data, values)));
    }

    static void send(PrintStream o, String text) {
        byte[] data = text.getBytes(UTF_8);
        // Only 7-bit and 16-bit lengths are written, so unlike a full WebSocket server this cannot
        // send a text longer than 65535 bytes.
        o.writeBytes(data.length < 126 ? new byte[] {-127, (byte) data.length} : new byte[] {-127, 126, (byte) (data.length >> 8), (byte) data.length});
        o.writeBytes(data);
    }

    static String frame(InputStream in) throws IOException {
        int head = in.read(), size = in.read() & 127;
        if (head < 0 || (head & 15) == 8) return null;
        int length = size == 126 ? in.read() << 8 | in.read() : size;
        byte[] mask = in.readNBytes(4), data = in.readNBytes(length);
        for (int i = 0; i < length; i++) data[i] ^= mask[i % 4];
        return new String(data, UTF_8);
    }

    static String head(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; b.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; ) b.append((char) c);
        return b.toString();
    }

    static String channel(String id, String name) {
        return json("{'id':'%s','type':0,'name':%s,'position':0,'permission_overwrites':[]}", id, quote(name));
    }

    static String json(String template, Object... values) { // the template's ' stand for "
        return String.format(template.replace('\'', '"'), values);
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static String field(String json, String name) {
        return json.replaceFirst("(?s).*\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\".*", "$1").replaceAll("\\\\(.)", "$1");
    }
}
