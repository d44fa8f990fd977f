/*
 * Runs a Bukkit plugin that lets players ask to teleport to each other, lets a permitted player
 * summon everyone, and lets players return to where they last died. onCommand dispatches six
 * commands by name. /tpa and /tpahere store a pending request keyed by the target's UUID, and
 * /tpaccept or /tpadeny later removes and acts on it. onPlayerDeath fills the death-location map
 * that /back reads. onPlayerLeave drops a quitting player's entries from both maps, and onDisable
 * clears the maps entirely. onEnable must register the commands and the listener before any
 * handler can run.
 */
package me.welsalin.duckteleport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * One instance serves as plugin, command executor, tab completer and event listener, so every
 * registration in onEnable passes this.
 */
public final class DuckTeleport extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    // Lưu trữ lời mời Teleport Request
    private final Map<UUID, TpaRequest> tpaRequests = new HashMap<>();
    
    // Lưu trữ tọa độ tử vong cuối cùng
    private final Map<UUID, Location> deathLocations = new HashMap<>();

    /**
     * Each name in cmds must also be declared in plugin.yml; otherwise getCommand returns null and
     * requireNonNull throws, which aborts enabling.
     */
    @Override
    public void onEnable() {
        // Đăng ký lệnh & Đăng ký Tab-Complete đầy đủ
        String[] cmds = {"tpa", "tpahere", "tpallhere", "tpaccept", "tpadeny", "back"};
        for (String cmd : cmds) {
            Objects.requireNonNull(getCommand(cmd)).setExecutor(this);
            Objects.requireNonNull(getCommand(cmd)).setTabCompleter(this); // <--- Tự động gợi ý tên người chơi
        }

        // Đăng ký Listener bắt sự kiện chết của người chơi
        getServer().getPluginManager().registerEvents(this, this);

        // MiniMessage turns the gradient and bold tags into styled components for the console
        // banner.
        MiniMessage mm = MiniMessage.miniMessage();
        getServer().getConsoleSender().sendMessage(mm.deserialize("<gradient:#00c6ff:#0072ff><bold>===================================================</bold></gradient>"));
        getServer().getConsoleSender().sendMessage(mm.deserialize("<gradient:#00c6ff:#0072ff><bold>🚀 [DuckTeleport] Kích hoạt thành công hệ thống dịch chuyển!</bold></gradient>"));
        getServer().getConsoleSender().sendMessage(mm.deserialize("<gradient:#00c6ff:#0072ff><bold>✨ Tính năng: Đầy đủ Tab-Complete + Clickable Chat + /back tử vong</bold></gradient>"));
        getServer().getConsoleSender().sendMessage(mm.deserialize("<gradient:#00c6ff:#0072ff><bold>===================================================</bold></gradient>"));
    }

    @Override
    public void onDisable() {
        MiniMessage mm = MiniMessage.miniMessage();
        getServer().getConsoleSender().sendMessage(mm.deserialize("<gradient:#3a7bd5:#3a6073><bold>===================================================</bold></gradient>"));
        getServer().getConsoleSender().sendMessage(mm.deserialize("<gradient:#3a7bd5:#3a6073><bold>🌌 [DuckTeleport] Ngắt kết nối cổng dịch chuyển an toàn.</bold></gradient>"));
        getServer().getConsoleSender().sendMessage(mm.deserialize("<gradient:#3a7bd5:#3a6073><bold>===================================================</bold></gradient>"));
        
        // Clearing drops every pending request and saved death location, so none of them survive a
        // disable or reload.
        tpaRequests.clear();
        deathLocations.clear();
    }

    /**
     * A pending request as stored under the target's UUID. Only the requester's UUID and the
     * direction are kept, so the requester is looked up again when the target answers.
     */
    private static class TpaRequest {
        UUID sender;
        boolean isHereRequest; // false = tpa (A -> B), true = tpahere (B -> A)

        TpaRequest(UUID sender, boolean isHereRequest) {
            this.sender = sender;
            this.isHereRequest = isHereRequest;
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Console and command blocks get a message and true; returning true keeps Bukkit from also
        // printing the usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Hệ thống dịch chuyển chỉ áp dụng cho người chơi thực thi.");
            return true;
        }

        UUID uuid = player.getUniqueId();
        // The switch uses the registered command name rather than the typed label, so any alias
        // reaches the same case.
        String cmdName = command.getName().toLowerCase();

        switch (cmdName) {
            // For /tpa the sender will be moved to the target; for /tpahere the target will be
            // moved to the sender; isHere records which of the two applies.
            case "tpa", "tpahere" -> {
                boolean isHere = cmdName.equals("tpahere");
                if (args.length < 1) {
                    player.sendMessage(ChatColor.RED + "Vui lòng nhập tên mục tiêu! Sử dụng: /" + cmdName + " <tên>");
                    return true;
                }

                // Bukkit.getPlayer looks up an online player by name; null means no online player
                // matched.
                Player target = Bukkit.getPlayer(args[0]);
                if (target == null || !target.isOnline()) {
                    player.sendMessage(ChatColor.RED + "Người chơi mục tiêu hiện không trực tuyến!");
                    return true;
                }

                // Requests to yourself are refused before anything is stored. Past this check, the
                // put below replaces any request already pending for the target, so each player
                // holds at most one request, the newest, whoever sent it.
                if (target.equals(player)) {
                    player.sendMessage(ChatColor.RED + "Bạn không thể tự gửi yêu cầu cho chính mình!");
                    return true;
                }

                // Lưu yêu cầu vào hệ thống
                tpaRequests.put(target.getUniqueId(), new TpaRequest(uuid, isHere));

                // Thông báo cho người gửi
                player.sendMessage(ChatColor.GREEN + "⚡ Đã gửi yêu cầu dịch chuyển đến " + ChatColor.YELLOW + target.getName() + ChatColor.GREEN + ".");

                // Gửi tin nhắn kèm Nút Bấm cho người được mời
                TextComponent requestMsg = new TextComponent(ChatColor.GOLD + "✉️ " + ChatColor.YELLOW + player.getName() + ChatColor.GOLD +
                        (isHere ? " muốn mời bạn dịch chuyển đến vị trí của họ." : " muốn dịch chuyển đến vị trí của bạn.") + "\n");

                TextComponent acceptBtn = new TextComponent(ChatColor.BOLD + "  [CHẤP NHẬN]  ");
                acceptBtn.setColor(net.md_5.bungee.api.ChatColor.GREEN);
                // RUN_COMMAND makes the target's client send /tpaccept when clicked, so accepting
                // takes the same path as typing it. The button names no requester, so it acts on
                // whatever request is pending at click time.
                acceptBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpaccept"));
                acceptBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(ChatColor.GREEN + "Bấm vào để đồng ý dịch chuyển ngay lập tức!")}));

                TextComponent denyBtn = new TextComponent(ChatColor.BOLD + "  [TỪ CHỐI]  ");
                denyBtn.setColor(net.md_5.bungee.api.ChatColor.RED);
                denyBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tpadeny"));
                denyBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(ChatColor.RED + "Bấm vào để từ chối yêu cầu này.")}));

                // The buttons are appended as children after requestMsg's trailing newline, so
                // they appear on a second line: accept, the connecting word, then deny.
                requestMsg.addExtra(acceptBtn);
                requestMsg.addExtra(new TextComponent(ChatColor.GRAY + "hoặc"));
                requestMsg.addExtra(denyBtn);

                // spigot().sendMessage is used because click and hover events only travel in a
                // component message, not in a plain string.
                target.spigot().sendMessage(requestMsg);
            }

            case "tpaccept" -> {
                // The containsKey check guarantees that the remove below returns a non-null
                // request.
                if (!tpaRequests.containsKey(uuid)) {
                    player.sendMessage(ChatColor.RED + "Bạn không có yêu cầu dịch chuyển nào đang chờ duyệt!");
                    return true;
                }

                // The request is removed before the online check, so it is used up even when the
                // requester turns out to have left.
                TpaRequest request = tpaRequests.remove(uuid);
                // onPlayerLeave only drops requests where the quitter is the target, so this
                // lookup is what catches a requester who has since quit.
                Player requester = Bukkit.getPlayer(request.sender);

                if (requester == null || !requester.isOnline()) {
                    player.sendMessage(ChatColor.RED + "Người gửi yêu cầu ban đầu đã thoát game!");
                    return true;
                }

                // Example: A runs /tpahere B, then B's /tpaccept finds isHereRequest true and
                // moves B (player) to A (requester). Had A run /tpa B instead, A would be moved to
                // B.
                if (request.isHereRequest) {
                    // tpahere: B dịch chuyển đến vị trí A
                    player.teleport(requester.getLocation());
                    player.sendMessage(ChatColor.GREEN + "🌀 Bạn đã chấp nhận dịch chuyển đến vị trí của " + ChatColor.YELLOW + requester.getName());
                    requester.sendMessage(ChatColor.GREEN + "✨ " + ChatColor.YELLOW + player.getName() + ChatColor.GREEN + " đã chấp nhận lời mời và bay đến chỗ bạn.");
                } else {
                    // tpa: A dịch chuyển đến vị trí B
                    requester.teleport(player.getLocation());
                    player.sendMessage(ChatColor.GREEN + "🌀 Bạn đã cho phép " + ChatColor.YELLOW + requester.getName() + ChatColor.GREEN + " dịch chuyển đến vị trí của mình.");
                    requester.sendMessage(ChatColor.GREEN + "✨ " + ChatColor.YELLOW + player.getName() + ChatColor.GREEN + " đã đồng ý yêu cầu! Đang tiến hành dịch chuyển...");
                }
            }

            case "tpadeny" -> {
                if (!tpaRequests.containsKey(uuid)) {
                    player.sendMessage(ChatColor.RED + "Bạn không có yêu cầu dịch chuyển nào để từ chối!");
                    return true;
                }

                // The request is discarded whether or not its sender is still online; the notice
                // below only goes out if they are.
                TpaRequest deniedReq = tpaRequests.remove(uuid);
                Player rPlayer = Bukkit.getPlayer(deniedReq.sender);

                player.sendMessage(ChatColor.YELLOW + "Bạn đã từ chối yêu cầu dịch chuyển.");
                if (rPlayer != null && rPlayer.isOnline()) {
                    rPlayer.sendMessage(ChatColor.RED + "❌ " + ChatColor.YELLOW + player.getName() + ChatColor.RED + " đã từ chối yêu cầu dịch chuyển của bạn.");
                }
            }

            // The permission check is done here in code, so only holders of duckteleport.tpallhere
            // can summon.
            case "tpallhere" -> {
                if (!player.hasPermission("duckteleport.tpallhere")) {
                    player.sendMessage(ChatColor.RED + "Bạn không đủ thẩm quyền tối cao để thực thi lệnh triệu tập toàn server!");
                    return true;
                }

                int count = 0;
                // The location is read once before the loop, so every summoned player lands on the
                // same point.
                Location myLoc = player.getLocation();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // The caller is skipped and not counted; with three players online including
                    // the caller, count ends at 2.
                    if (!p.equals(player)) {
                        p.teleport(myLoc);
                        p.sendMessage(ChatColor.GOLD + "🔔 Bạn đã bị Quản trị viên triệu tập khẩn cấp đến vị trí trung tâm!");
                        count++;
                    }
                }
                player.sendMessage(ChatColor.GREEN + "🔥 Đã dịch chuyển thành công toàn bộ " + ChatColor.YELLOW + count + ChatColor.GREEN + " người chơi đến vị trí của bạn.");
            }

            case "back" -> {
                if (!deathLocations.containsKey(uuid)) {
                    player.sendMessage(ChatColor.RED + "Hệ thống không tìm thấy tọa độ tử vong cũ nào của bạn!");
                    return true;
                }

                // The entry stays in the map after teleporting, so /back keeps returning to the
                // same spot until the next death or until the player quits.
                Location targetBack = deathLocations.get(uuid);
                player.teleport(targetBack);
                player.sendMessage(ChatColor.GREEN + "🌌 Đã đưa bạn quay trở lại tọa độ tử vong cuối cùng thành công!");
            }
        }
        // Every path returns true, including a command name that matches no case and falls out of
        // the switch.
        return true;
    }

    /**
     * Lắng nghe sự kiện Người chơi chết
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // event.getEntity() gives the player who died.
        Player victim = event.getEntity();
        // Only the latest death is kept, because put overwrites the previous location for the same
        // UUID.
        deathLocations.put(victim.getUniqueId(), victim.getLocation());
        victim.sendMessage(ChatColor.RED + "☠️ Bạn đã tử vong! Hãy gõ lệnh " + ChatColor.YELLOW + "/back" + ChatColor.RED + " để ngay lập tức quay trở lại nhặt xác.");
    }

    /**
     * Dọn dẹp tạm thời để đảm bảo sạch bộ nhớ khi người chơi rời server
     */
    @EventHandler
    public void onPlayerLeave(PlayerQuitEvent event) {
        // Quitting removes requests where the leaver is the target and removes their saved death
        // location, so /back does not carry over to a later login.
        UUID id = event.getPlayer().getUniqueId();
        tpaRequests.remove(id);
        deathLocations.remove(id);
    }

    /**
     * TAB COMPLETE ENGINE (Tự động gợi ý tên người chơi online)
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        // Other commands and later argument positions get this empty list, which shows no
        // suggestions at all.
        List<String> suggestions = new ArrayList<>();
        String cmd = command.getName().toLowerCase();

        // Chỉ gợi ý tên người chơi khi gõ ở tham số đầu tiên của lệnh tpa hoặc tpahere
        if (args.length == 1 && (cmd.equals("tpa") || cmd.equals("tpahere"))) {
            // Both sides are lowercased for matching, so typing "st" suggests a player named
            // "Steve"; names are added with their original case.
            String input = args[0].toLowerCase();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The p.equals(sender) test leaves the typing player out of their own suggestions,
                // in line with the self-request refusal in onCommand.
                if (!p.equals(sender) && p.getName().toLowerCase().startsWith(input)) {
                    suggestions.add(p.getName());
                }
            }
        }
        // The list is built fresh on each call, so suggestions always reflect the players online
        // at that moment.
        return suggestions;
    }
}
