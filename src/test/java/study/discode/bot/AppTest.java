/*
 * Runs the bot end to end against the Discord stub, which is started as a separate process: owner
 * and guest messages are typed into the stub's standard input, and the test checks both the stub's
 * printed lines and the bot's captured standard output. All tests share the process, its output
 * scanner and the captured buffer. They must run in their numbered order, because the first test
 * connects the bot and the last one shuts it down.
 */
package study.discode.bot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.*;
import org.junit.jupiter.api.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppTest {
    static ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static Process stub;
    static Scanner stubOut;

    @BeforeAll
    static void startStub() throws IOException {
        stub = new ProcessBuilder("timeout", "60", "java", "stubs/DiscordStub.java", "8765", "general").start();
        stubOut = new Scanner(stub.getInputStream(), UTF_8);
        assertEquals("listening on 8765", stubOut.nextLine());
        // These properties point the home folder at the working directory and aim the address
        // check, REST calls and gateway at the stub's port. They must be in place before App.main
        // runs in the first test.
        System.getProperties().load(new StringReader("user.home=.\ncheckip.url=http://localhost:8765/ip\n"
            + "discord.rest=http://localhost:8765/\ndiscord.gateway=ws://localhost:8765/"));
        System.setOut(new PrintStream(printed, true));
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    static String send(String message) {
        new PrintStream(stub.getOutputStream(), true, UTF_8).println(message);
        return stubOut.nextLine();
    }

    @Test @Order(1)
    void startReadsSettingsAndConnects() {
        App.main(null);
        assertEquals("bot connected", stubOut.nextLine());
    }

    @Test @Order(2)
    void hello() {
        assertEquals("#general: Hello, my World!", send("!hello"));
        assertEquals("Hello, my World!\n", printed.toString());
    }

    @Test @Order(3)
    void ip() {
        assertEquals("#general: 현재 서버 아이피는 127.0.0.1 입니다.", send("!ip"));
    }

    @Test @Order(4)
    void chNameAnswersAndOtherTextGetsNoReply() {
        // The plain text gets no reply, so the next line the stub prints must be the answer to
        // !ch-name; any reply to the first line would fail this match.
        assertEquals("#general: general", send("hello, bot\n!ch-name"));
    }

    @Test @Order(5)
    void clearAll() {
        assertEquals("#general: general", send("guest: !clear-all\n!ch-name"));
        // Creating and deleting the channel may be printed in either order, so the two lines are
        // compared as a set.
        assertEquals(Set.of("created #general", "deleted #general"), Set.of(send("!clear-all"), stubOut.nextLine()));
    }

    @Test @Order(6)
    void shutdown() {
        assertEquals("#general: general", send("guest: !shutdown\n!ch-name"));
        assertEquals(Set.of("#general: shutdown!", "bot disconnected"), Set.of(send("!shutdown"), stubOut.nextLine()));
        assertTrue(printed.toString().endsWith("shutdown!\n"));
    }
}
