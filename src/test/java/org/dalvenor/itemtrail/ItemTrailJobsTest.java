/*
 * Runs whole play sessions through Launcher by feeding it scripted command lines, then checks the
 * printed screens for expected text. Each test calls play once or, for restart checks, twice
 * against the same game directory, so the second session sees what the first one wrote. Slot
 * numbers in the scripts are menu slot indices, and slot and cursor changes are grouped between
 * tick lines.
 */
package org.dalvenor.itemtrail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** The mod's jobs, driven as a player would through the stand-in game's command lines. */
class ItemTrailJobsTest {
    /**
     * JUnit gives each test method a fresh directory, so history never carries over from one test
     * to another, while two play calls inside one test share it.
     */
    @TempDir
    Path gameDirectory;

    /**
     * Joins the lines with newlines, adds a final quit line, runs one session and returns its
     * whole output.
     */
    private String play(String... lines) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Launcher.run(gameDirectory, new StringReader(String.join("\n", lines) + "\nquit\n"),
                new PrintStream(output, true, StandardCharsets.UTF_8));
        String printed = output.toString(StandardCharsets.UTF_8);
        // Dot-all matching makes this fail the test when the output starts with, or has any line
        // starting with, "cannot ".
        assertFalse(printed.matches("(?s)(.*\n)?cannot .*"), printed);
        return printed;
    }

    @Test
    void startRegistersTheKeyAndOpensTheEmptyBrowser() throws Exception {
        // A fresh world has no history, so the first browser shows the empty-state text along with
        // the Settings button.
        String screen = play("join singleplayer world", "tick", "key i", "tick", "screen");
        assertTrue(screen.contains(" ItemTrail\n"), screen);
        assertTrue(screen.contains("No item trails recorded in this world yet"), screen);
        assertTrue(screen.contains("[Settings]"), screen);
    }

    @Test
    void observesMovesAndADropFromTheHotbar() throws Exception {
        // Slot 36 is shown as Hotbar slot 1 and slot 37 as Hotbar slot 2. The diamonds are
        // observed, picked up into the cursor and put down in 37. They are then dropped after
        // select 1 makes that slot current, and the first trail's timeline lists each step.
        String screen = play("join singleplayer world",
                "set 36 minecraft:diamond 3", "tick",
                "click 36 0 PICKUP", "set 36 empty", "carry minecraft:diamond 3", "tick",
                "click 37 0 PICKUP", "carry empty", "set 37 minecraft:diamond 3", "tick",
                "select 1", "drop all", "set 37 empty", "tick",
                "key i", "tick", "row 1", "screen");
        assertTrue(screen.contains("Observed"), screen);
        assertTrue(screen.contains("Hotbar slot 1 → Cursor"), screen);
        assertTrue(screen.contains("Cursor → Hotbar slot 2"), screen);
        assertTrue(screen.contains("Dropped\n"), screen);
        assertTrue(screen.contains("Hotbar slot 2 → Dropped at 1, 64, 1"), screen);
    }

    @Test
    void namesBlockContainersByPositionAndOthersAsVirtual() throws Exception {
        // Slots 81 and 55 are the hotbar slots holding the diamonds and emeralds in the chest and
        // barrel menus. The diamonds go into the left chest half and the emeralds into a barrel
        // opened with no position. The diamonds then come back out of the right half at x 11,
        // which the timeline still names by the left half's position 10, 64, -5.
        String screen = play("join singleplayer world",
                "set 36 minecraft:diamond 3", "set 37 minecraft:emerald 2", "tick",
                "open chest 10 64 -5 left", "tick",
                "click 81 0 QUICK_MOVE", "set 81 empty", "set 0 minecraft:diamond 3", "tick",
                "close", "tick", "open barrel", "tick",
                "click 55 0 QUICK_MOVE", "set 55 empty", "set 0 minecraft:emerald 2", "tick",
                "close", "tick", "open chest 11 64 -5 right", "set 0 minecraft:diamond 3", "tick",
                "click 0 0 QUICK_MOVE", "set 0 empty", "set 81 minecraft:diamond 3", "tick",
                "close", "tick", "key i", "tick", "screen", "row 1", "screen");
        assertTrue(screen.contains("Diamond\n") && screen.contains("Chest at 10, 64, -5"), screen);
        assertTrue(screen.contains("Emerald\n") && screen.contains("Unknown or virtual container"), screen);
        assertTrue(screen.matches("(?s).*2 results.*Chest at 10, 64, -5 → Hotbar slot 1.*"), screen);
    }

    @Test
    void resultSlotsCraftAndMutate() throws Exception {
        // In the anvil, slot 0 holds the plain sword and slot 2 holds the renamed result, and
        // taking the result empties both, shown as Changed. In the crafting table, slot 1 holds
        // the planks and slot 0 the result, and taking it is expected as Crafted from an unknown
        // or virtual container into the cursor.
        String screen = play("join singleplayer world",
                "open anvil", "set 0 minecraft:diamond_sword 1", "tick",
                "set 2 minecraft:diamond_sword 1 Excalibur", "click 2 0 PICKUP",
                "set 0 empty", "set 2 empty", "carry minecraft:diamond_sword 1 Excalibur", "tick",
                "click 3 0 PICKUP", "carry empty", "set 3 minecraft:diamond_sword 1 Excalibur", "tick",
                "close", "tick", "open crafting_table", "set 1 minecraft:oak_planks 4", "tick",
                "set 0 minecraft:crafting_table 1", "click 0 0 PICKUP",
                "set 1 empty", "set 0 empty", "carry minecraft:crafting_table 1", "tick",
                "key i", "tick", "row 1", "screen", "press Back", "row 2", "screen");
        assertTrue(screen.contains("Crafted\n"), screen);
        assertTrue(screen.contains("Unknown or virtual container → Cursor"), screen);
        assertTrue(screen.contains("Changed\n"), screen);
        assertTrue(screen.contains(" Excalibur\n"), screen);
    }

    @Test
    void historyIsKeptPerWorldAcrossRejoinAndRestart() throws Exception {
        // Opens the browser, prints it and leaves it again, so the same steps can repeat within
        // one session.
        String browser = String.join("\n", "key i", "tick", "screen", "press Back");
        // Only alpha gets a chest entry, so beta then shows 0 results and rejoining alpha shows
        // its 1 result.
        String firstRun = play("join singleplayer alpha",
                "open chest 1 64 1", "tick", "set 0 minecraft:diamond 3", "tick", "close", "tick",
                "disconnect", "join singleplayer beta", browser,
                "disconnect", "join singleplayer alpha", browser);
        // This second session uses the same directory: alpha still lists the diamond, and a server
        // scope starts at 0 results.
        String secondRun = play("join singleplayer alpha", browser, "join server play.example.org:25565", browser);
        assertTrue(firstRun.matches("(?s).*0 results.*Chest at 1, 64, 1.*1 results.*"), firstRun);
        assertTrue(secondRun.matches("(?s).*\\[minecraft:diamond].*Chest at 1, 64, 1.*1 results.*0 results.*"),
                secondRun);
    }

    @Test
    void browserSearchesFiltersCountsAndOpensRows() throws Exception {
        // Pressing the Show button cycles its label from All to Pinned to Problematic to Recent,
        // and Pinned shows 0 results because nothing is pinned. Typing wand narrows the list to
        // the named stick, whose tooltip at the hovered point gives its name, registry id and
        // count. Typing zzz leaves no match.
        String screen = play("join singleplayer world",
                "set 36 minecraft:diamond 3", "set 37 minecraft:stick 1 Magic Wand", "tick",
                "key i", "tick", "screen",
                "press Show: All", "screen", "press Show: Pinned", "screen",
                "press Show: Problematic", "press Show: Recent",
                "type wand", "tick", "hover 320 80", "screen",
                "type zzz", "tick", "screen");
        assertTrue(screen.matches("(?s).*2 results.*Show: Pinned.*0 results.*Show: Problematic.*"), screen);
        assertTrue(screen.matches("(?s).*<wand>.*1 results.*tooltip: Magic Wand \\(minecraft:stick\\) x1.*"), screen);
        assertTrue(screen.contains("No trails match your search"), screen);
        // A separate session checks that a timeline header starts with the registry id and a
        // separator.
        String timeline = play("join singleplayer world", "set 36 minecraft:diamond 3", "tick",
                "key i", "tick", "row 1", "screen");
        assertTrue(timeline.contains("minecraft:diamond  •  #"), timeline);
    }

    @Test
    void timelinePinIsKeptAcrossRestarts() throws Exception {
        // Pinning turns the Pin button into Unpin and marks the browser row with a star. A second
        // session in the same directory still shows the star after observing the same diamonds
        // again.
        String firstRun = play("join singleplayer world", "set 36 minecraft:diamond 3", "tick",
                "key i", "tick", "row 1", "screen", "press Pin", "screen", "press Back", "screen");
        assertTrue(firstRun.matches("(?s).*\\[Pin].*Last seen just now.*Hotbar slot 1.*\\[Unpin].*★ Diamond.*"),
                firstRun);
        String secondRun = play("join singleplayer world", "set 36 minecraft:diamond 3", "tick",
                "key i", "tick", "screen");
        assertTrue(secondRun.contains("★ Diamond"), secondRun);
    }

    @Test
    void settingsCycleTheModeAndDeleteAfterConfirmation() throws Exception {
        // A fresh directory shows Mode: Smart, and one press moves it to Pinned and special only.
        // Deleting asks for confirmation before the browser falls to 0 results.
        String firstRun = play("join singleplayer world",
                "open chest 1 64 1", "tick", "set 0 minecraft:diamond 1", "tick", "close", "tick",
                "key i", "tick", "press Settings", "screen", "press Mode: Smart", "screen",
                "press Delete this world's history", "screen", "press Yes", "press Back", "screen");
        assertTrue(firstRun.matches("(?s).*Mode: Smart.*Mode: Pinned and special only.*"
                + "The item history will be deleted for good.*0 results.*"), firstRun);
        // A new session still has no history and keeps the chosen mode, so the mode outlives the
        // restart.
        String secondRun = play("join singleplayer world", "key i", "tick", "screen", "press Settings", "screen");
        assertTrue(secondRun.matches("(?s).*0 results.*Mode: Pinned and special only.*"), secondRun);
    }
}
