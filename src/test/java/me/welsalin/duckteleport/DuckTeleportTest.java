package me.welsalin.duckteleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Loads the plug-in from plugin.yml through the stand-in server, then plays typed lines as players do. */
class DuckTeleportTest {
    /**
     * Same coordinates as Alice's join in start(). Location is a record, so assertEquals compares
     * the three coordinates, and an equal value shows the player never moved or came back exactly.
     */
    private static final Location ALICE = new Location(10, 64, 10);
    private static final Location BOB = new Location(-20, 70, 5);
    /**
     * Shared tail of the reply to a command that finds no pending request; tests put the sender's
     * name and the first word in front of it.
     */
    private static final String NOTHING_PENDING = "không có yêu cầu dịch chuyển nào đang chờ";

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Building the Server also sets it as Bukkit's static server, so at() reads this test's
        // players. The autoflushing UTF-8 stream keeps the emoji in the messages whole in the
        // buffer.
        server = new Server(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        run("join Alice 10 64 10", "join Bob -20 70 5");
    }

    /** Plays the lines and returns what they printed. */
    private String run(String... lines) throws Exception {
        // Without this reset the join lines from start() and earlier calls would stay in the
        // returned text.
        buffer.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static void assertSaid(String out, String... lines) {
        for (String line : lines) {
            // The whole output is the failure message, so a failed match shows what was actually
            // printed.
            assertTrue(out.contains(line), out);
        }
    }

    private static Location at(String name) {
        return Bukkit.getPlayer(name).getLocation();
    }

    @Test
    void tpaAcceptedMovesRequesterToTarget() throws Exception {
        String out = run("Alice /tpa Bob", "Bob /tpaccept");
        assertEquals(BOB, at("Alice"));
        // Bob must not have moved: /tpa only moves the requester.
        assertEquals(BOB, at("Bob"));
        assertSaid(out, "Bob: 🌀 Bạn đã cho phép Alice", "Alice: ✨ Bob đã đồng ý");
    }

    @Test
    void tpahereAcceptedMovesTargetToRequester() throws Exception {
        run("Alice /tpahere Bob", "Bob /tpaccept");
        assertEquals(ALICE, at("Bob"));
        assertEquals(ALICE, at("Alice"));
    }

    @Test
    void requestCarriesAcceptAndDenyButtons() throws Exception {
        assertSaid(run("Alice /tpahere Bob"), "Alice: ⚡ Đã gửi", "Bob: ✉️ Alice muốn mời bạn",
                "[CHẤP NHẬN]  hoặc  [TỪ CHỐI]   {/tpaccept} {/tpadeny}");
    }

    @Test
    void tpadenyMovesNobodyAndConsumesTheRequest() throws Exception {
        // The later /tpaccept checks that denying removed the request, not just refused it.
        String out = run("Alice /tpa Bob", "Bob /tpadeny", "Bob /tpaccept");
        assertEquals(ALICE, at("Alice"));
        assertSaid(out, "Alice: ❌ Bob đã từ chối", "Bob: Bạn " + NOTHING_PENDING);
    }

    @Test
    void tpallhereSummonsEveryOtherPlayer() throws Exception {
        // Carol needs op because the stub's hasPermission returns only the op flag. The count of 2
        // shows the caller is left out of the summon.
        String out = run("join Carol 1 2 3", "op Carol", "Carol /tpallhere");
        assertEquals(new Location(1, 2, 3), at("Alice"));
        assertEquals(new Location(1, 2, 3), at("Bob"));
        assertSaid(out, "Carol: 🔥 Đã dịch chuyển thành công toàn bộ 2 người");
    }

    @Test
    void tpallhereWithoutPermissionMovesNobody() throws Exception {
        assertSaid(run("Alice /tpallhere"), "Alice: Bạn không đủ thẩm quyền");
        assertEquals(BOB, at("Bob"));
    }

    @Test
    void backReturnsToTheLastDeathEveryTime() throws Exception {
        // The stub's die teleports the player to 0 64 0 after the death event, so returning to
        // ALICE proves /back used the death spot.
        run("die Alice", "Alice /back");
        assertEquals(ALICE, at("Alice"));
        // After a later teleport, /back still targets the recorded death, not the spot before
        // /tpa.
        run("Alice /tpa Bob", "Bob /tpaccept", "Alice /back");
        assertEquals(ALICE, at("Alice"));
    }

    @Test
    void quitForgetsTheLeaversRequestAndDeath() throws Exception {
        // Rejoining by the same name gives a new Player with the same UUID, so only the quit
        // handler could have cleared Bob's request and death.
        run("Alice /tpa Bob", "die Bob", "quit Bob", "join Bob 5 5 5");
        assertSaid(run("Bob /tpaccept", "Bob /back"), "Bob: Bạn " + NOTHING_PENDING, "Bob: Hệ thống không tìm thấy");
        assertEquals(new Location(5, 5, 5), at("Bob"));
    }

    @Test
    void tpacceptAfterRequesterLeftConsumesTheRequest() throws Exception {
        // The second /tpaccept shows the request was dropped even though the accept failed.
        String out = run("Alice /tpa Bob", "quit Alice", "Bob /tpaccept", "Bob /tpaccept");
        assertSaid(out, "Bob: Người gửi yêu cầu ban đầu đã thoát game!", "Bob: Bạn " + NOTHING_PENDING);
    }

    @Test
    void nothingPendingOrRecordedSaysSo() throws Exception {
        assertSaid(run("Bob /tpaccept", "Bob /tpadeny", "Bob /back"), "Bob: Bạn " + NOTHING_PENDING,
                "Bob: Bạn không có yêu cầu dịch chuyển nào để từ chối!", "Bob: Hệ thống không tìm thấy");
        assertEquals(BOB, at("Bob"));
    }

    @Test
    void badRequestsStoreNothing() throws Exception {
        // Carol is offline when targeted, and "alice" checks that the self-target test ignores
        // case.
        String out = run("join Carol 0 0 0", "quit Carol", "Alice /tpa", "Alice /tpahere Carol", "Alice /tpa alice");
        assertSaid(out, "Alice: Vui lòng nhập tên mục tiêu! Sử dụng: /tpa <tên>",
                "Alice: Người chơi mục tiêu hiện không trực tuyến!", "Alice: Bạn không thể tự gửi");
        // Neither Alice nor the rejoined Carol has a request, so none of the three bad requests
        // was stored.
        out = run("Alice /tpaccept", "join Carol 0 0 0", "Carol /tpaccept");
        assertSaid(out, "Alice: Bạn " + NOTHING_PENDING, "Carol: Bạn " + NOTHING_PENDING);
    }

    @Test
    void tabCompletesOtherOnlineNamesByPrefix() throws Exception {
        run("join Bella 0 0 0", "join Anna 0 0 0");
        // Bob comes before Bella because players are kept in join order, and the lower-case prefix
        // still matches.
        assertEquals("Alice tab: [Bob, Bella]\n", run("tab Alice /tpa b"));
        // Alice also starts with A, so her absence shows the sender is left out.
        assertEquals("Alice tab: [Anna]\n", run("tab Alice /tpahere A"));
        assertEquals("Alice tab: []\n", run("tab Alice /tpa Bob b"));
        assertEquals("Alice tab: []\n", run("tab Alice /back b"));
    }

    @Test
    void consoleIsRefused() throws Exception {
        // With no slash and no player name first, the line goes to the console sender.
        assertEquals("CONSOLE: Hệ thống dịch chuyển chỉ áp dụng cho người chơi thực thi.\n", run("tpa Bob"));
    }

    @Test
    void enableAndDisablePrintBanners() throws Exception {
        // A second server here prints its enable banner into the buffer; nothing resets it before
        // stop() adds the disable banner.
        server = new Server(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        server.stop();
        assertSaid(buffer.toString(StandardCharsets.UTF_8), "CONSOLE: 🚀 [DuckTeleport] Kích hoạt",
                "CONSOLE: 🌌 [DuckTeleport] Ngắt kết nối");
    }
}
