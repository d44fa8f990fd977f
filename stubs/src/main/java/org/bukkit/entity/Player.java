// Stand-in for the Paper API's Player: an online player of the stand-in server, standing at a Location.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    private final UUID uniqueId;
    private Location location;
    private boolean op;

    public Player(String name, Location location, PrintStream out) {
        super(name, out);
        // As on a server in offline mode, the same name always has the same UUID.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(uniqueId) == this;
    }

    public Location getLocation() {
        return location;
    }

    public boolean teleport(Location to) {
        // This always succeeds, while Bukkit's teleport can return false.
        location = to;
        out.println(getName() + " teleported to " + to);
        return true;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String permission) {
        // The permission node is ignored and only op counts here, unlike Bukkit's permission
        // checks.
        return op;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        /** Prints the component's plain text, then the command that each clickable part runs. */
        public void sendMessage(BaseComponent message) {
            StringBuilder line = new StringBuilder(message.toPlainText());
            if (message.getExtra() != null) {
                for (BaseComponent part : message.getExtra()) {
                    if (part.getClickEvent() != null) {
                        line.append(" {").append(part.getClickEvent().getValue()).append('}');
                    }
                }
            }
            Player.this.sendMessage(line.toString());
        }
    }
}
