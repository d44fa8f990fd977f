// Stand-in for a Paper server, which can't be had here, and for the Paper API's Server: it loads the plug-in
// that plugin.yml names and plays the lines typed on standard input as players and the console (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final PrintStream out;
    private final CommandSender console;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Command> commands = new HashMap<>();
    // Online players by lower-case name, in the order they joined.
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final JavaPlugin plugin;

    /** Reads plugin.yml from the class path, creates its main class and enables it. */
    public Server(PrintStream out) throws Exception {
        this.out = out;
        this.console = new CommandSender("CONSOLE", out);
        Bukkit.setServer(this);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put(name.toString().toLowerCase(), new Command(name.toString()));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public Command getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * Matches whole names only, ignoring case; Paper's Bukkit.getPlayer(String) also falls back to
     * an online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a copy taken at call time, whereas Paper returns a read-only live view of the
        // online players.
        return List.copyOf(players.values());
    }

    /** Plays one typed line: join, op, tab, die, quit, a player's /command or a console command. */
    public void handle(String line) throws ReflectiveOperationException {
        String[] words = line.strip().split("\\s+");
        Player player = words.length > 1 ? getPlayer(words[1]) : null;
        String typed = line.substring(line.indexOf('/') + 1);
        try {
            if (words[0].equals("join") && words.length == 5) {
                Location at = new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]));
                players.put(words[1].toLowerCase(), new Player(words[1], at, out));
            } else if (words[0].equals("op") && words.length == 2 && player != null) {
                player.setOp(true);
            } else if (words[0].equals("tab") && player != null && words.length > 2 && words[2].startsWith("/")) {
                String[] parts = typed.split(" ", -1);
                Command command = getPluginCommand(parts[0]);
                String[] args = Arrays.copyOfRange(parts, 1, parts.length);
                out.println(player.getName() + " tab: "
                        + (command == null ? List.of() : command.tabComplete(player, parts[0], args)));
            } else if (words[0].equals("die") && words.length == 2 && player != null) {
                pluginManager.callEvent(new PlayerDeathEvent(player));
                player.teleport(new Location(0, 64, 0));
            } else if (words[0].equals("quit") && words.length == 2 && player != null) {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                players.remove(words[1].toLowerCase());
            } else if (getPlayer(words[0]) != null && words.length > 1 && words[1].startsWith("/")) {
                dispatch(getPlayer(words[0]), typed.strip());
            } else if (getPluginCommand(words[0]) != null) {
                dispatch(console, line.strip());
            } else {
                out.println("Unknown line: " + line);
            }
        } catch (NumberFormatException e) {
            out.println("Unknown line: " + line);
        }
    }

    private void dispatch(CommandSender sender, String typed) {
        String[] parts = typed.split(" ");
        Command command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: /" + parts[0]);
        } else {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    /** Disables the plug-in. */
    public void stop() {
        plugin.onDisable();
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Server server = new Server(out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            server.handle(line);
        }
        server.stop();
    }
}
