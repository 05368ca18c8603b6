package com.cybetix.autocompressor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.DIAMOND_BLOCK;
import static org.bukkit.Material.DIAMOND_PICKAXE;
import static org.bukkit.Material.ENDER_PEARL;
import static org.bukkit.Material.IRON_BLOCK;
import static org.bukkit.Material.IRON_INGOT;
import static org.bukkit.Material.STONE;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

// Each test loads the plug-in through the stand-in server, as the console start does.
class AutoCompressorPluginTest {

    @TempDir
    File folder;

    private StandInServer server;
    private PlayerInventory inventory;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(folder);
        // The inventory belongs to this server's player, so after a restart start must run again
        // to point the helpers at the new one.
        inventory = server.player.getInventory();
    }

    // Runs a command line as the player and returns what it was told, one message a line.
    private String run(String line) {
        // Clearing first means the reply holds only what this command said, not earlier ones.
        server.player.messages.clear();
        server.dispatch(server.player, line);
        return String.join("\n", server.player.messages);
    }

    private void expect(String line, String text) {
        String told = run(line);
        assertTrue(told.contains(text), line + " gave: " + told);
    }

    private void hold(Material main, Material off) {
        inventory.setItemInMainHand(main == null ? null : new ItemStack(main, 1));
        inventory.setItemInOffHand(off == null ? null : new ItemStack(off, 1));
    }

    private void activator(String id, Material item) {
        run("auc create " + id);
        hold(item, null);
        run("auc activator " + id);
        // Emptying both hands afterwards keeps the activator item out of storage slot 0, so later
        // counts see only what mining adds.
        hold(null, null);
    }

    private void recipe(String id, Material input, int inputAmount, Material output, int outputAmount) {
        hold(input, output);
        expect("auc createrecipe " + id + " " + inputAmount + " " + outputAmount, "Created recipe");
        hold(null, null);
    }

    // Gives the items, holds the activator in the offhand and breaks a block.
    private void mine(Material activator, Material item, int amount) {
        // The offhand is replaced rather than added to, so null leaves no activator there and the
        // last one never lingers.
        inventory.setItemInOffHand(activator == null ? null : new ItemStack(activator, 1));
        // An amount of 0 adds nothing, which lets a test break a block with only what the
        // inventory already holds.
        inventory.addItem(new ItemStack(item, amount));
        server.breakBlock(server.player);
        server.tick();
    }

    private int count(Material type) {
        // Storage contents are the 36 slots without the offhand, so the activator held there is
        // never counted.
        return Arrays.stream(inventory.getStorageContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }

    private String data() throws Exception {
        return Files.readString(new File(folder, "plugins/AutoCompressor/data.yml").toPath());
    }

    @Test
    void enablesWithItsFilesAndAnswersBothCommandNamesWithHelp() {
        assertTrue(new File(folder, "plugins/AutoCompressor/config.yml").isFile());
        assertTrue(new File(folder, "plugins/AutoCompressor/data.yml").isFile());
        String help = run("auc");
        assertEquals(8, help.lines().filter(line -> line.startsWith("[AutoCompressor] /auc ")).count());
        assertTrue(help.contains("/auc createrecipe <recipe_id> <item_mainhand_amount> <item_offhand_amount>"));
        assertEquals(help, run("autocompressor help"));
    }

    @Test
    void refusesNonOperatorsAndUnknownSubcommands() {
        expect("auc fly", "Unknown subcommand");
        server.player.setOp(false);
        expect("auc help", "You do not have permission");
    }

    @Test
    void createsActivatorsWithValidUniqueIds() throws Exception {
        // IDs are lowercased on creation, so Pick is saved as pick and PICK later collides with
        // it.
        expect("auc create Pick", "Created activator pick.");
        assertTrue(data().contains("pick:"));
        expect("auc create", "Usage: /auc create <activator_id>");
        expect("auc create a.b", "IDs may only contain");
        // 33 letters get the same reply as an ID with a dot.
        expect("auc create " + "a".repeat(33), "IDs may only contain");
        expect("auc create PICK", "already exists");
    }

    @Test
    void setsTheHeldItemAsActivatorAndGivesItBack() throws Exception {
        server.dispatch(server.console, "auc activator pick");
        // Console replies are never cleared by run, so index 0 is the first thing the console was
        // told in this test.
        assertTrue(server.console.messages.get(0).contains("Only players"));
        expect("auc activator pick", "No activator with that ID");
        run("auc create pick");
        expect("auc activator pick", "has no item yet");

        inventory.setItemInMainHand(new ItemStack(DIAMOND_PICKAXE, 5));
        expect("auc activator pick", "The held item is now activator pick.");
        assertTrue(data().contains("amount: 1\n      type: DIAMOND_PICKAXE"));

        inventory.setItemInMainHand(null);
        expect("auc activator pick", "Gave you activator pick.");
        assertEquals(1, count(DIAMOND_PICKAXE));
    }

    @Test
    void createsRecipesFromBothHandsWithPositiveAmounts() {
        hold(DIAMOND, DIAMOND_BLOCK);
        assertEquals("[AutoCompressor] Created recipe d: 9 Diamond into 1 Diamond Block.\n"
                + "[AutoCompressor] It runs on every activator. Use /auc removerecipe to turn it off for one.",
                run("auc createrecipe D 9 1"));
        expect("auc createrecipe d 9 1", "already exists");
        expect("auc createrecipe e 0 1", "Invalid ID or amount");
        expect("auc createrecipe e x 1", "Invalid ID or amount");
        expect("auc createrecipe e 9 -1", "Invalid ID or amount");
        expect("auc createrecipe e 9", "Usage: /auc createrecipe");
        hold(DIAMOND, null);
        expect("auc createrecipe e 9 1", "Hold the input item");
    }

    @Test
    void removesARecipeFromOneActivatorOnly() {
        activator("pick", DIAMOND_PICKAXE);
        activator("pearl", ENDER_PEARL);
        recipe("d", DIAMOND, 9, DIAMOND_BLOCK, 1);
        expect("auc removerecipe pick d", "Recipe d no longer runs on activator pick.");
        expect("auc removerecipe pick d", "already disabled");
        expect("auc removerecipe nope d", "No activator");
        expect("auc removerecipe pick nope", "No recipe");

        // Nine diamonds with pick give no block since d is off there; the pearl then compresses
        // the same nine into one block, adding none.
        mine(DIAMOND_PICKAXE, DIAMOND, 9);
        assertEquals(0, count(DIAMOND_BLOCK));
        mine(ENDER_PEARL, DIAMOND, 0);
        assertEquals(1, count(DIAMOND_BLOCK));
    }

    @Test
    void deletesRecipesEverywhereAndRemovesActivators() {
        activator("pick", DIAMOND_PICKAXE);
        recipe("d", DIAMOND, 9, DIAMOND_BLOCK, 1);
        run("auc removerecipe pick d");
        expect("auc deleterecipe d", "Deleted recipe d.");
        expect("auc deleterecipe d", "No recipe");

        // A new recipe under the same id starts enabled on the activator.
        recipe("d", DIAMOND, 9, DIAMOND_BLOCK, 1);
        // Nine diamonds become one block, so the earlier removerecipe did not survive
        // deleterecipe.
        mine(DIAMOND_PICKAXE, DIAMOND, 9);
        assertEquals(1, count(DIAMOND_BLOCK));

        expect("auc remove pick", "Removed activator pick from the system.");
        expect("auc remove pick", "No activator");
        // Pick is no longer an activator, so the 9 new diamonds stay; the block made above used
        // all the earlier ones.
        mine(DIAMOND_PICKAXE, DIAMOND, 9);
        assertEquals(9, count(DIAMOND));
    }

    @Test
    void reloadReadsTheConfigAndDataAgain() throws Exception {
        File dataFolder = new File(folder, "plugins/AutoCompressor");
        File config = new File(dataFolder, "config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath())
                .replace("Reloaded config.yml and data.yml.", "Fresh."));
        run("auc create pick");
        // data.yml is replaced by one with only other, so after reload pick, created just before,
        // is gone.
        Files.writeString(new File(dataFolder, "data.yml").toPath(), "activators:\n  other: {}\n");
        expect("auc reload", "Fresh.");
        expect("auc remove pick", "No activator");
        expect("auc remove other", "Removed activator other");
    }

    @Test
    void compressesOnTheNextTickWithTheActivatorInTheOffhand() {
        activator("pick", DIAMOND_PICKAXE);
        recipe("d", DIAMOND, 9, DIAMOND_BLOCK, 1);
        hold(null, DIAMOND_PICKAXE);
        // 70 diamonds fill slot 0 to 64 and slot 1 to 6; 70 / 9 gives 7 blocks, using 63 and
        // leaving 7.
        inventory.addItem(new ItemStack(DIAMOND, 70));
        server.breakBlock(server.player);
        assertEquals(0, count(DIAMOND_BLOCK));
        server.tick();
        assertEquals(7, count(DIAMOND_BLOCK));
        assertEquals(7, count(DIAMOND));

        // Two more make 9, but no activator and then a pearl that is not one leave them
        // uncompressed.
        mine(null, DIAMOND, 2);
        mine(ENDER_PEARL, DIAMOND, 0);
        assertEquals(9, count(DIAMOND));
    }

    @Test
    void compressesEachRecipeInOrderAndOnlyWhenAllOutputsFit() {
        activator("pick", DIAMOND_PICKAXE);
        recipe("ingots", IRON_INGOT, 9, IRON_BLOCK, 1);
        recipe("blocks", IRON_BLOCK, 1, DIAMOND, 1);
        // 18 ingots make 2 iron blocks and the later recipe turns each into a diamond, so recipes
        // run in the order they were created and feed one another.
        mine(DIAMOND_PICKAXE, IRON_INGOT, 18);
        assertEquals(0, count(IRON_BLOCK));
        assertEquals(2, count(DIAMOND));

        // No empty slot is left for the blocks, even though the diamonds would free one.
        recipe("d", DIAMOND, 9, DIAMOND_BLOCK, 1);
        // Slots 0 to 34 get full stacks of stone and slot 35 the only diamonds, replacing the 2
        // left from above: 63 diamonds would make 7 blocks but no slot is free.
        for (int slot = 0; slot < 35; slot++) {
            inventory.setItem(slot, new ItemStack(STONE, 64));
        }
        inventory.setItem(35, new ItemStack(DIAMOND, 63));
        mine(DIAMOND_PICKAXE, DIAMOND, 0);
        assertEquals(63, count(DIAMOND));
        assertEquals(0, count(DIAMOND_BLOCK));
    }

    @Test
    void completesSubcommandsAndIdsSorted() {
        run("auc create b");
        run("auc create a");
        recipe("r2", DIAMOND, 9, DIAMOND_BLOCK, 1);
        recipe("r1", IRON_INGOT, 9, IRON_BLOCK, 1);
        assertEquals(List.of("reload", "remove", "removerecipe"), server.complete(server.player, "auc re"));
        assertEquals(List.of("a", "b"), server.complete(server.player, "auc activator "));
        // The second word of removerecipe completes activator IDs, matched without regard to case.
        assertEquals(List.of("b"), server.complete(server.player, "auc removerecipe B"));
        assertEquals(List.of("r1", "r2"), server.complete(server.player, "auc deleterecipe "));
        assertEquals(List.of("r1"), server.complete(server.player, "auc removerecipe a r1"));
    }

    @Test
    void keepsActivatorsAndRecipesAcrossARestart() throws Exception {
        activator("pick", DIAMOND_PICKAXE);
        run("auc create bare");
        recipe("d", DIAMOND, 9, DIAMOND_BLOCK, 1);
        run("auc removerecipe pick d");
        // onDisable runs, then start builds a new server on the same folder, so only what was
        // written to data.yml survives.
        server.stop();

        start();
        expect("auc activator bare", "has no item yet");
        expect("auc activator pick", "Gave you activator pick.");
        assertEquals(1, count(DIAMOND_PICKAXE));
        expect("auc removerecipe pick d", "already disabled");
    }
}
