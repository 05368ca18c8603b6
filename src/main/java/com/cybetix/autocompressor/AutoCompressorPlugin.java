/*
 * Converts items in a player's inventory right after each block they break, but only while they
 * hold a registered activator item in the off hand. Recipes (an input template and count turned
 * into an output template and count) and activators (a bound item plus a set of disabled recipe
 * ids) live in two insertion-ordered maps. Every command that changes them calls saveData, and
 * loadData rebuilds them from data.yml on enable and on reload. Operators manage both through
 * /autocompressor subcommands, with chat text taken from the config's "messages." keys and parsed
 * as MiniMessage. compressFor applies the enabled recipes in map order, so one recipe's output can
 * feed a later recipe in the same pass.
 */
package com.cybetix.autocompressor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One object serves as the plugin, the block-break listener, the command executor and the tab
 * completer, and onEnable registers it in each role.
 */
public final class AutoCompressorPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * A single MiniMessage parser is reused by sendRaw for every outgoing message.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * Insertion order matters: findActivator returns the first activator whose item matches, and
     * saveData writes entries in this order.
     */
    private final Map<String, Activator> activators = new LinkedHashMap<>();
    /**
     * compressFor walks recipes in this order, so a recipe created earlier runs before one created
     * later within the same pass.
     */
    private final Map<String, Recipe> recipes = new LinkedHashMap<>();

    private File dataFile;
    /**
     * Holds the whole parsed data.yml. saveData replaces only the "recipes" and "activators"
     * sections, so any other top-level keys in the file survive a save.
     */
    private YamlConfiguration data;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so an edited config is never
        // overwritten.
        saveDefaultConfig();

        dataFile = new File(getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            try {
                // Failures here are only logged and enabling continues. In that case loadData runs
                // against a file that may not exist.
                if (!dataFile.getParentFile().exists() && !dataFile.getParentFile().mkdirs()) {
                    getLogger().warning("Could not create plugin data folder.");
                }
                if (!dataFile.createNewFile()) {
                    getLogger().warning("Could not create data.yml.");
                }
            } catch (Exception exception) {
                getLogger().severe("Could not create data.yml: " + exception.getMessage());
            }
        }

        // Loading happens before the command and listener are registered, so the maps are filled
        // before any command or block break can reach them.
        loadData();

        // getCommand returns null when the command is not declared in plugin.yml, and
        // requireNonNull then makes enabling fail at once.
        Objects.requireNonNull(getCommand("autocompressor")).setExecutor(this);
        Objects.requireNonNull(getCommand("autocompressor")).setTabCompleter(this);
        Bukkit.getPluginManager().registerEvents(this, this);

        getLogger().info("AutoCompressor enabled. /auc is an alias for /autocompressor.");
    }

    @Override
    public void onDisable() {
        saveData();
    }

    /**
     * MONITOR with ignoreCancelled means the handler runs after every other priority, and only for
     * breaks that were not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Run on the next tick, after the break has been processed.
        Bukkit.getScheduler().runTask(this, () -> compressFor(player));
    }

    /**
     * isSimilar ignores stack size, so a stack of several copies of the activator item in the off
     * hand still matches.
     */
    private void compressFor(Player player) {
        ItemStack heldActivator = player.getInventory().getItemInOffHand();
        if (heldActivator.getType().isAir()) {
            return;
        }

        Activator activator = findActivator(heldActivator);
        if (activator == null) {
            return;
        }

        // Each recipe not disabled on this activator gets one all-or-nothing attempt, and the
        // inventory changes made by one attempt are visible to the next.
        for (Recipe recipe : recipes.values()) {
            if (activator.disabledRecipes.contains(recipe.id)) {
                continue;
            }
            compressAsMuchAsPossible(player.getInventory(), recipe);
        }
    }

    /**
     * Example: 20 matching inputs, inputAmount 9 and outputAmount 1 give times 2, remove 18 inputs
     * and add 2 outputs, leaving 2 inputs. If all the outputs cannot fit, nothing converts; the
     * method never tries a smaller batch.
     */
    private void compressAsMuchAsPossible(Inventory inventory, Recipe recipe) {
        int inputCount = countSimilar(inventory, recipe.input);
        if (inputCount < recipe.inputAmount) {
            return;
        }

        int times = inputCount / recipe.inputAmount;

        // Each conversion yields outputAmount items of the output template.
        int outputs = times * recipe.outputAmount;
        // Capacity is checked with the inputs still in place, so room the removed inputs would
        // free does not count. Because the check comes before removal, inputs are not consumed
        // when the outputs have no room.
        if (!canFit(inventory, recipe.output, outputs)) {
            return;
        }

        removeSimilar(inventory, recipe.input, times * recipe.inputAmount);
        addItems(inventory, recipe.output, outputs);
    }

    /**
     * Only storage slots are counted, so armor and the off-hand activator are never treated as
     * recipe input.
     */
    private int countSimilar(Inventory inventory, ItemStack target) {
        int total = 0;
        for (ItemStack item : inventory.getStorageContents()) {
            if (item != null && item.isSimilar(target)) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /**
     * Takes from the lowest slots first. Each change is written back with setItem, so the result
     * holds whether or not getStorageContents returns live stacks.
     */
    private void removeSimilar(Inventory inventory, ItemStack target, int amount) {
        int remaining = amount;
        ItemStack[] contents = inventory.getStorageContents();

        for (int index = 0; index < contents.length && remaining > 0; index++) {
            ItemStack item = contents[index];
            if (item == null || !item.isSimilar(target)) {
                continue;
            }

            // Example: with 18 still to remove and a slot of 64, take is 18 and the slot keeps 46.
            int take = Math.min(remaining, item.getAmount());
            item.setAmount(item.getAmount() - take);
            remaining -= take;

            if (item.getAmount() <= 0) {
                inventory.setItem(index, null);
            } else {
                inventory.setItem(index, item);
            }
        }
    }

    /**
     * An empty slot counts as one full stack of the template's max size, and a similar stack
     * counts as its unused room; other items add nothing. Example: 70 outputs with a max of 64
     * need one empty slot plus at least 6 free spaces on similar stacks.
     */
    private boolean canFit(Inventory inventory, ItemStack template, int amount) {
        int remaining = amount;
        int max = template.getMaxStackSize();

        for (ItemStack item : inventory.getStorageContents()) {
            if (item == null || item.getType().isAir()) {
                remaining -= max;
            } else if (item.isSimilar(template)) {
                remaining -= Math.max(0, item.getMaxStackSize() - item.getAmount());
            }

            // Returns as soon as enough room is found, so the rest of the slots are not examined.
            if (remaining <= 0) {
                return true;
            }
        }

        return remaining <= 0;
    }

    /**
     * Hands items to addItem in chunks of at most one max-size stack, each a clone of the template
     * with its amount set to the chunk size.
     */
    private void addItems(Inventory inventory, ItemStack template, int amount) {
        int remaining = amount;
        int max = template.getMaxStackSize();

        while (remaining > 0) {
            int give = Math.min(max, remaining);
            ItemStack stack = template.clone();
            stack.setAmount(give);
            Map<Integer, ItemStack> leftover = inventory.addItem(stack);
            remaining -= give;

            if (!leftover.isEmpty()) {
                // Should not normally happen because canFit checked capacity. Fail safely.
                getLogger().warning("Unexpected inventory overflow while compressing.");
                return;
            }
        }
    }

    /**
     * Activators made by /auc create have a null item until they are bound, and they never match.
     */
    private Activator findActivator(ItemStack held) {
        for (Activator activator : activators.values()) {
            if (activator.item != null && held.isSimilar(activator.item)) {
                return activator;
            }
        }
        return null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Access is gated only on operator status, not on permission nodes.
        if (!sender.isOp()) {
            send(sender, "no-permission");
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing with Locale.ROOT keeps subcommand matching independent of the server's
        // default locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> createActivator(sender, args);
            case "activator" -> setActivator(sender, args);
            case "createrecipe" -> createRecipe(sender, args);
            case "removerecipe" -> removeRecipe(sender, args);
            case "deleterecipe" -> deleteRecipe(sender, args);
            case "remove" -> removeActivator(sender, args);
            case "reload" -> reload(sender);
            default -> send(sender, "unknown-command");
        }

        return true;
    }

    /**
     * The new activator has no item, so it stays inert until /auc activator binds one.
     */
    private void createActivator(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sendRaw(sender, "<#FFAA00>Usage: <#FFFFFF>/auc create <activator_id></#FFFFFF>");
            return;
        }

        String id = cleanId(args[1]);
        if (id == null) {
            sendRaw(sender, "<#FF5555>IDs may only contain letters, numbers, _ and -.</#FF5555>");
            return;
        }

        if (activators.containsKey(id)) {
            sendRaw(sender, "<#FFAA00>That activator already exists.</#FFAA00>");
            return;
        }

        activators.put(id, new Activator(id, null));
        saveData();
        send(sender, "created-activator", Map.of("id", id));
    }

    /**
     * Works in two modes: with an empty main hand it gives the player one copy of the bound item,
     * otherwise it binds the held item.
     */
    private void setActivator(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            send(sender, "player-only");
            return;
        }

        if (args.length != 2) {
            sendRaw(sender, "<#FFAA00>Usage: <#FFFFFF>/auc activator <activator_id></#FFFFFF>");
            return;
        }

        String id = cleanId(args[1]);
        Activator activator = id == null ? null : activators.get(id);
        if (activator == null) {
            send(sender, "activator-not-found");
            return;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.getType().isAir()) {
            if (activator.item == null || activator.item.getType().isAir()) {
                send(sender, "held-item-required");
                return;
            }

            ItemStack give = activator.item.clone();
            give.setAmount(1);
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(give);
            if (!leftover.isEmpty()) {
                // Only the first leftover entry is dropped at the player's feet; since a single
                // item is given, there is at most one.
                player.getWorld().dropItemNaturally(player.getLocation(), leftover.values().iterator().next());
            }

            send(sender, "gave-activator", Map.of("id", id));
            return;
        }

        // The bound copy has amount 1 because matching uses isSimilar, which ignores amount.
        ItemStack saved = held.clone();
        saved.setAmount(1);
        activator.item = saved;
        saveData();
        send(sender, "set-activator", Map.of("id", id));
    }

    /**
     * Example: /auc createrecipe iron 9 1, holding ingots in the main hand and a block in the off
     * hand, stores a recipe that turns 9 ingots into 1 block.
     */
    private void createRecipe(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            send(sender, "player-only");
            return;
        }

        if (args.length != 4) {
            sendRaw(sender, "<#FFAA00>Usage: <#FFFFFF>/auc createrecipe <recipe_id> <item_mainhand_amount> <item_offhand_amount></#FFFFFF>");
            return;
        }

        String id = cleanId(args[1]);
        int inputAmount = parsePositive(args[2]);
        int outputAmount = parsePositive(args[3]);

        // parsePositive returns -1 for any unusable number, so a single check covers bad ids and
        // bad amounts.
        if (id == null || inputAmount <= 0 || outputAmount <= 0) {
            sendRaw(sender, "<#FF5555>Invalid ID or amount. Amounts must be positive whole numbers.</#FF5555>");
            return;
        }

        if (recipes.containsKey(id)) {
            send(sender, "recipe-already-exists");
            return;
        }

        ItemStack input = player.getInventory().getItemInMainHand();
        ItemStack output = player.getInventory().getItemInOffHand();
        if (input.getType().isAir() || output.getType().isAir()) {
            sendRaw(sender, "<#FF5555>Hold the input item in your main hand and the output item in your offhand.</#FF5555>");
            return;
        }

        // Both templates are cloned with amount 1, so later changes to the held stacks do not
        // affect the stored recipe.
        ItemStack inputTemplate = input.clone();
        inputTemplate.setAmount(1);
        ItemStack outputTemplate = output.clone();
        outputTemplate.setAmount(1);

        recipes.put(id, new Recipe(id, inputTemplate, inputAmount, outputTemplate, outputAmount));
        saveData();

        send(sender, "recipe-created", Map.of(
                "id", id,
                "main_amount", String.valueOf(inputAmount),
                "off_amount", String.valueOf(outputAmount),
                "main_item", pretty(input.getType()),
                "off_item", pretty(output.getType())
        ));
        send(sender, "recipe-created-hint");
    }

    /**
     * Nothing is deleted here. The recipe id is added to the activator's disabled set, and
     * compressFor then skips that recipe for this activator only.
     */
    private void removeRecipe(CommandSender sender, String[] args) {
        if (args.length != 3) {
            sendRaw(sender, "<#FFAA00>Usage: <#FFFFFF>/auc removerecipe <activator_id> <recipe_id></#FFFFFF>");
            return;
        }

        String activatorId = cleanId(args[1]);
        String recipeId = cleanId(args[2]);

        Activator activator = activatorId == null ? null : activators.get(activatorId);
        Recipe recipe = recipeId == null ? null : recipes.get(recipeId);

        if (activator == null) {
            send(sender, "activator-not-found");
            return;
        }

        if (recipe == null) {
            send(sender, "recipe-not-found");
            return;
        }

        // Set.add returns false when the id is already disabled, which is reported as
        // recipe-not-on-activator.
        if (!activator.disabledRecipes.add(recipe.id)) {
            send(sender, "recipe-not-on-activator");
            return;
        }

        saveData();
        send(sender, "recipe-removed", Map.of(
                "activator", activator.id,
                "recipe", recipe.id
        ));
    }

    /**
     * Deletes the recipe for every activator.
     */
    private void deleteRecipe(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sendRaw(sender, "<#FFAA00>Usage: <#FFFFFF>/auc deleterecipe <recipe_id></#FFFFFF>");
            return;
        }

        String id = cleanId(args[1]);
        if (id == null || recipes.remove(id) == null) {
            send(sender, "recipe-not-found");
            return;
        }

        // Purging the id from every disabled set means a recipe later created with the same id
        // starts enabled everywhere.
        for (Activator activator : activators.values()) {
            activator.disabledRecipes.remove(id);
        }

        saveData();
        send(sender, "recipe-deleted", Map.of("id", id));
    }

    private void removeActivator(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sendRaw(sender, "<#FFAA00>Usage: <#FFFFFF>/auc remove <activator_id></#FFFFFF>");
            return;
        }

        String id = cleanId(args[1]);
        // Copies of the removed activator's item stay in players' inventories; they simply stop
        // matching in findActivator.
        if (id == null || activators.remove(id) == null) {
            send(sender, "activator-not-found");
            return;
        }

        saveData();
        sendRaw(sender, "<#55FF55>Removed activator <#FFFFFF>" + id + "</#FFFFFF> from the system.</#55FF55>");
    }

    /**
     * loadData discards the in-memory maps and rebuilds them from data.yml.
     */
    private void reload(CommandSender sender) {
        reloadConfig();
        loadData();
        send(sender, "reloaded");
    }

    private void sendHelp(CommandSender sender) {
        for (String line : getConfig().getStringList("help")) {
            sendRaw(sender, line);
        }
    }

    private void send(CommandSender sender, String key) {
        send(sender, key, Collections.emptyMap());
    }

    private void send(CommandSender sender, String key, Map<String, String> replacements) {
        // When the key is missing, a red "Missing message" text naming the key is shown instead.
        String text = getConfig().getString("messages." + key, "<red>Missing message: " + key + "</red>");
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // Placeholders of the form {name} are replaced with plain string substitution before
            // MiniMessage parsing.
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        sendRaw(sender, text);
    }

    private void sendRaw(CommandSender sender, String miniMessageText) {
        // The configured prefix goes in front of every message, including usage texts and each
        // help line.
        String prefix = getConfig().getString("messages.prefix", "");
        sender.sendMessage(miniMessage.deserialize(prefix + miniMessageText));
    }

    private void loadData() {
        // Clearing first means entries removed from the file disappear from memory.
        activators.clear();
        recipes.clear();
        data = YamlConfiguration.loadConfiguration(dataFile);

        ConfigurationSection recipeSection = data.getConfigurationSection("recipes");
        if (recipeSection != null) {
            for (String id : recipeSection.getKeys(false)) {
                ConfigurationSection section = recipeSection.getConfigurationSection(id);
                if (section == null) {
                    continue;
                }

                ItemStack input = section.getItemStack("input");
                ItemStack output = section.getItemStack("output");
                // getInt yields 0 for a missing key, so recipes with absent amounts fail the
                // positive check below and are skipped without a warning.
                int inputAmount = section.getInt("input-amount");
                int outputAmount = section.getInt("output-amount");

                if (input != null && output != null && inputAmount > 0 && outputAmount > 0) {
                    // Stored stacks are normalized to amount 1, matching the templates created by
                    // the commands.
                    input.setAmount(1);
                    output.setAmount(1);
                    recipes.put(id, new Recipe(id, input, inputAmount, output, outputAmount));
                }
            }
        }

        ConfigurationSection activatorSection = data.getConfigurationSection("activators");
        if (activatorSection != null) {
            for (String id : activatorSection.getKeys(false)) {
                ConfigurationSection section = activatorSection.getConfigurationSection(id);
                if (section == null) {
                    continue;
                }

                // An activator is kept even when its item is missing, in the same unbound state
                // that /auc create produces.
                ItemStack item = section.getItemStack("item");
                if (item != null) {
                    item.setAmount(1);
                }

                // Copied into a HashSet so that removerecipe and deleterecipe can change it later.
                Set<String> disabled = new HashSet<>(section.getStringList("disabled-recipes"));
                activators.put(id, new Activator(id, item, disabled));
            }
        }
    }

    private void saveData() {
        if (data == null) {
            data = new YamlConfiguration();
        }

        // Clearing both sections before rewriting them makes deleted recipes and activators vanish
        // from the file.
        data.set("recipes", null);
        data.set("activators", null);

        for (Recipe recipe : recipes.values()) {
            String path = "recipes." + recipe.id;
            data.set(path + ".input", recipe.input);
            data.set(path + ".input-amount", recipe.inputAmount);
            data.set(path + ".output", recipe.output);
            data.set(path + ".output-amount", recipe.outputAmount);
        }

        for (Activator activator : activators.values()) {
            String path = "activators." + activator.id;
            data.set(path + ".item", activator.item);
            data.set(path + ".disabled-recipes", new ArrayList<>(activator.disabledRecipes));
        }

        try {
            // A failed save is only logged, and the in-memory state keeps the change.
            data.save(dataFile);
        } catch (Exception exception) {
            getLogger().severe("Could not save data.yml: " + exception.getMessage());
        }
    }

    /**
     * Example: "Iron-Block" becomes "iron-block", while "iron block" and any id longer than 32
     * characters give null.
     */
    private String cleanId(String raw) {
        if (raw == null) {
            return null;
        }

        String id = raw.toLowerCase(Locale.ROOT);
        return id.matches("[a-z0-9_-]{1,32}") ? id : null;
    }

    /**
     * Zero, negative, non-numeric and out-of-range input all map to -1.
     */
    private int parsePositive(String raw) {
        try {
            int value = Integer.parseInt(raw);
            return value > 0 ? value : -1;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * Example: DIAMOND_BLOCK becomes "Diamond Block".
     */
    private String pretty(Material material) {
        return Arrays.stream(material.name().toLowerCase(Locale.ROOT).split("_"))
                .map(part -> part.isEmpty() ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1))
                .collect(Collectors.joining(" "));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(List.of("help", "create", "activator", "createrecipe", "removerecipe", "deleterecipe", "remove", "reload"), args[0]);
        }

        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // For removerecipe the second argument is an activator id, so activator names are
            // offered.
            if (sub.equals("activator") || sub.equals("remove") || sub.equals("removerecipe")) {
                return filter(new ArrayList<>(activators.keySet()), args[1]);
            }
            if (sub.equals("deleterecipe") || sub.equals("removerecipe")) {
                return filter(new ArrayList<>(recipes.keySet()), args[1]);
            }
        }

        // The third argument of removerecipe is a recipe id.
        if (args.length == 3 && args[0].equalsIgnoreCase("removerecipe")) {
            return filter(new ArrayList<>(recipes.keySet()), args[2]);
        }

        return Collections.emptyList();
    }

    /**
     * The prefix match ignores case and the results come back sorted; an empty prefix returns
     * every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
                .sorted()
                .toList();
    }

    /**
     * Only item can change after construction, through rebinding; the disabled set is changed in
     * place.
     */
    private static final class Activator {
        final String id;
        ItemStack item;
        final Set<String> disabledRecipes;

        Activator(String id, ItemStack item) {
            this(id, item, new HashSet<>());
        }

        Activator(String id, ItemStack item, Set<String> disabledRecipes) {
            this.id = id;
            this.item = item;
            this.disabledRecipes = disabledRecipes;
        }
    }

    /**
     * input and output are templates with amount 1, while inputAmount and outputAmount hold the
     * real counts, which are always positive.
     */
    private record Recipe(String id, ItemStack input, int inputAmount, ItemStack output, int outputAmount) {
    }
}
