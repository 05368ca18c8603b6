// Stand-in for the game server, which is not rebuilt: loads the plug-in from plugin.yml as a server
// does, runs its commands, events and ticks, and is driven from a console on standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    public final CommandSender console = new CommandSender("CONSOLE", true);
    public final Player player = new Player("Player", true);

    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    // Each command under its name and under each of its aliases.
    private final Map<String, Command> commands = new HashMap<>();
    private final JavaPlugin plugin;

    // Enables the class that plugin.yml names, with the data folder plugins/<name>/ under folder.
    @SuppressWarnings("unchecked")
    public StandInServer(File folder) throws IOException, ReflectiveOperationException {
        Bukkit.setServer(pluginManager, scheduler);
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> declared =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((name, options) -> {
            Command command = new Command();
            // Each command is keyed by its bare name and aliases only; a Bukkit server also
            // registers them under the plug-in's name as a prefix.
            commands.put(name.toLowerCase(Locale.ROOT), command);
            Object aliases = options == null ? null : options.get("aliases");
            // plugin.yml takes one alias as a string or several as a list.
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                commands.put(alias.toString().toLowerCase(Locale.ROOT), command);
            }
        });
        String name = description.get("name").toString();
        plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), commands);
        plugin.onEnable();
    }

    // A command line without its slash goes to the executor of the command it names.
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
        } else {
            // No permission set in plugin.yml is tested before the executor runs, as a Bukkit
            // plugin command would do.
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    // The last word of a partial line may be empty, as when a space was just typed.
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // A single word returns nothing here, where a Bukkit server would offer matching command
        // names.
        return command == null || words.length < 2 ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void breakBlock(Player breaker) {
        // Only the event is fired: no block is removed and nothing drops, unlike a real break on a
        // server.
        pluginManager.callEvent(new BlockBreakEvent(breaker));
    }

    public void tick() {
        // Tasks run only when this is called, not every game tick as on a Bukkit server.
        scheduler.tick();
    }

    public void stop() {
        // Only onDisable runs; Bukkit would also unregister the plug-in's listeners and cancel its
        // tasks.
        plugin.onDisable();
    }

    // The console: reads lines until stop or the end of input; the working folder holds plugins/.
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        StandInServer server = new StandInServer(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.handle(line.stripLeading());
            } catch (RuntimeException exception) {
                System.out.println("Error: " + exception.getMessage());
            }
            server.printMessages();
        }
        server.stop();
    }

    private void handle(String line) {
        String[] words = line.trim().split(" +");
        PlayerInventory inventory = player.getInventory();
        switch (words[0]) {
            case "" -> { }
            case "op", "deop" -> player.setOp(words[0].equals("op"));
            case "hand" -> inventory.setItemInMainHand(item(words));
            case "offhand" -> inventory.setItemInOffHand(item(words));
            case "give" -> inventory.addItem(item(words)).values()
                    .forEach(rest -> System.out.println("Did not fit: " + describe(rest)));
            case "inv" -> {
                ItemStack[] contents = inventory.getStorageContents();
                for (int slot = 0; slot < contents.length; slot++) {
                    if (contents[slot] != null) {
                        System.out.println("slot " + slot + ": " + describe(contents[slot]));
                    }
                }
                System.out.println("offhand: " + describe(inventory.getItemInOffHand()));
                player.getWorld().dropped.forEach(item -> System.out.println("dropped: " + describe(item)));
            }
            case "break" -> {
                breakBlock(player);
                tick();
            }
            case "tab" -> System.out.println(complete(player, line.substring(3).stripLeading().replaceFirst("^/", "")));
            default -> dispatch(line.startsWith("/") ? player : console, line.replaceFirst("^/", ""));
        }
    }

    // "MATERIAL [amount]", or "empty" (or nothing) for an empty hand.
    private static ItemStack item(String[] words) {
        if (words.length < 2 || words[1].equalsIgnoreCase("empty")) {
            return null;
        }
        Material material;
        try {
            material = Material.valueOf(words[1].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Unknown material: " + words[1]);
        }
        return new ItemStack(material, words.length > 2 ? Integer.parseInt(words[2]) : 1);
    }

    private static String describe(ItemStack item) {
        return item.getType().isAir() ? "empty" : item.getType() + " x" + item.getAmount();
    }

    private void printMessages() {
        for (CommandSender sender : List.of(console, player)) {
            sender.messages.forEach(message -> System.out.println(sender.getName() + ": " + message));
            sender.messages.clear();
        }
    }
}
