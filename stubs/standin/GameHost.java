// Stand-in for the game itself: runs the command lines that stand for the game, its server and the player.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Creates the game with its folder, calls the client entrypoints, runs one command line at a time until
 * {@code quit} or the end of the input, then fires {@code CLIENT_STOPPING}.
 */
public final class GameHost {
    /**
     * Shulker boxes get a three-row ChestMenu here, whereas the game opens a ShulkerBoxMenu for
     * them; chests, trapped chests, barrels and ender chests get a three-row chest menu, as in the
     * game.
     */
    private static final Map<String, BiFunction<Integer, Inventory, AbstractContainerMenu>> MENUS = Map.ofEntries(
            Map.entry("chest", (id, inventory) -> new ChestMenu(id, inventory, 3)),
            Map.entry("trapped_chest", (id, inventory) -> new ChestMenu(id, inventory, 3)),
            Map.entry("barrel", (id, inventory) -> new ChestMenu(id, inventory, 3)),
            Map.entry("shulker_box", (id, inventory) -> new ChestMenu(id, inventory, 3)),
            Map.entry("ender_chest", (id, inventory) -> new ChestMenu(id, inventory, 3)),
            Map.entry("crafting_table", CraftingMenu::new),
            Map.entry("anvil", AnvilMenu::new),
            Map.entry("smithing_table", SmithingMenu::new),
            Map.entry("stonecutter", StonecutterMenu::new),
            Map.entry("loom", LoomMenu::new),
            Map.entry("cartography_table", CartographyTableMenu::new),
            Map.entry("grindstone", GrindstoneMenu::new),
            Map.entry("merchant", MerchantMenu::new),
            Map.entry("creative", CreativeModeInventoryScreen.ItemPickerMenu::new));

    private final Minecraft client;
    private final PrintStream output;
    private int nextContainerId = 1;
    private int mouseX;
    private int mouseY;

    private GameHost(Minecraft client, PrintStream output) {
        this.client = client;
        this.output = output;
    }

    public static void run(Path gameDirectory, List<String> entrypoints, BufferedReader input, PrintStream output)
            throws ReflectiveOperationException, IOException {
        Minecraft client = new Minecraft(gameDirectory.toFile());
        for (String entrypoint : entrypoints) {
            ((ClientModInitializer) Class.forName(entrypoint).getConstructor().newInstance()).onInitializeClient();
        }
        GameHost host = new GameHost(client, output);
        String line;
        while ((line = input.readLine()) != null && !line.strip().equals("quit")) {
            if (!line.isBlank()) {
                try {
                    host.execute(line.strip().split("\\s+"));
                } catch (RuntimeException exception) {
                    output.println("cannot " + line.strip() + ": " + exception.getMessage());
                }
            }
        }
        ClientLifecycleEvents.CLIENT_STOPPING.fire(listener -> listener.onClientStopping(client));
    }

    private void execute(String[] words) {
        switch (words[0]) {
            case "join" -> join(words);
            case "disconnect" -> disconnect();
            case "set" -> menu().getSlot(Integer.parseInt(words[1])).set(stack(words, 2));
            case "carry" -> menu().setCarried(stack(words, 1));
            case "click" -> client.gameMode.handleContainerInput(menu().containerId, Integer.parseInt(words[1]),
                    Integer.parseInt(words[2]), ContainerInput.valueOf(words[3].toUpperCase(Locale.ROOT)), player());
            case "select" -> player().getInventory().setSelectedSlot(Integer.parseInt(words[1]));
            case "drop" -> player().drop(words.length > 1 && words[1].equals("all"));
            case "open" -> open(words);
            // This only swaps the player's menu back to the inventory menu, whereas the game's
            // closeContainer also tells the server and clears the open screen.
            case "close" -> player().containerMenu = player().inventoryMenu;
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "key" -> key(words[1]);
            case "screen" -> printScreen();
            case "type" -> type(String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
            case "press" -> press(String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
            case "row" -> row(Integer.parseInt(words[1]));
            case "hover" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
            }
            default -> output.println("unknown command: " + words[0]);
        }
    }

    private void join(String[] words) {
        if (client.player != null) {
            disconnect();
        }
        ClientPacketListener connection;
        IntegratedServer server = null;
        if (words[1].equals("singleplayer")) {
            Path save = client.gameDirectory.toPath().resolve("saves").resolve(words[2]);
            try {
                Files.createDirectories(save);
            } catch (IOException exception) {
                throw new IllegalStateException("no save folder " + save, exception);
            }
            server = new IntegratedServer(save);
            connection = new ClientPacketListener(client, new Connection(InetSocketAddress.createUnresolved("local", 0)));
        } else if (words[1].equals("server")) {
            String[] address = words[2].split(":");
            int port = address.length > 1 ? Integer.parseInt(address[1]) : 25565;
            connection = new ClientPacketListener(client,
                    new Connection(InetSocketAddress.createUnresolved(address[0], port)));
        } else {
            throw new IllegalArgumentException("join singleplayer <save> or join server <host:port>");
        }
        client.join(connection, server);
        ClientPlayConnectionEvents.JOIN.fire(listener -> listener.onPlayReady(connection, new PacketSender() { }, client));
    }

    private void disconnect() {
        ClientPacketListener connection = client.getConnection();
        if (connection == null) {
            throw new IllegalStateException("not in a world");
        }
        ClientPlayConnectionEvents.DISCONNECT.fire(listener -> listener.onPlayDisconnect(connection, client));
        client.leave();
    }

    /** Opens a menu; with a position, the block is placed and used first. */
    private void open(String[] words) {
        BiFunction<Integer, Inventory, AbstractContainerMenu> menu = MENUS.get(words[1]);
        if (menu == null) {
            throw new IllegalArgumentException("unknown menu kind " + words[1]);
        }
        LocalPlayer player = player();
        if (words.length >= 5) {
            BlockPos position = new BlockPos(
                    Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            Identifier blockId = Identifier.fromNamespaceAndPath("minecraft", words[1]);
            // Block ids that are not yet known are registered on first use, whereas the game's
            // built-in registries are frozen after startup and refuse new entries.
            Block block = BuiltInRegistries.BLOCK.getOptional(blockId).orElseGet(() -> BuiltInRegistries.BLOCK.register(blockId,
                    words[1].endsWith("chest") && !words[1].startsWith("ender") ? new ChestBlock()
                            : words[1].equals("ender_chest") ? new EnderChestBlock() : new Block(true)));
            BlockState state = block.defaultBlockState();
            if (words.length > 5 && block instanceof ChestBlock) {
                boolean left = words[5].equals("left");
                state = state.setValue(ChestBlock.TYPE, left ? ChestType.LEFT : ChestType.RIGHT);
                client.level.setBlock(position.relative(ChestBlock.getConnectedDirection(state)),
                        state.setValue(ChestBlock.TYPE, left ? ChestType.RIGHT : ChestType.LEFT));
                menu = (id, inventory) -> new ChestMenu(id, inventory, 6);
            }
            client.level.setBlock(position, state);
            client.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, new BlockHitResult(position));
        }
        // The packet carries the menu factory itself, whereas the game's open-screen packet
        // carries a menu type and a title. Container ids here only count up, whereas the server's
        // counter cycles through 1 to 100.
        client.getConnection().handleOpenScreen(new ClientboundOpenScreenPacket(nextContainerId++, menu));
    }

    private void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            if (client.level != null) {
                client.level.tickTime();
            }
            // END_CLIENT_TICK fires here before the open screen ticks, whereas the game ticks the
            // screen inside its client tick and fires END_CLIENT_TICK only when that tick ends.
            ClientTickEvents.END_CLIENT_TICK.fire(listener -> listener.onEndTick(client));
            if (client.screen != null) {
                client.screen.tick();
            }
        }
    }

    private void key(String letter) {
        if (client.screen != null) {
            throw new IllegalStateException("a screen is open and takes the keyboard");
        }
        KeyMapping.click(Character.toUpperCase(letter.charAt(0)));
    }

    private void printScreen() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen().extractRenderState(graphics, mouseX, mouseY, 0.0F);
        graphics.lines().forEach(output::println);
    }

    private void type(String text) {
        if (!(screen().getFocused() instanceof EditBox box)) {
            throw new IllegalStateException("no text box has the focus");
        }
        box.insertText(text);
    }

    private void press(String label) {
        Button button = screen().children().stream()
                .filter(widget -> widget instanceof Button candidate && candidate.getMessage().getString().equals(label))
                .map(Button.class::cast)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("no button " + label));
        click(button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2);
    }

    private void row(int row) {
        AbstractWidget list = screen().children().stream()
                .filter(widget -> widget instanceof ObjectSelectionList<?>)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("no list on this screen"));
        if (row < 1 || !click(list.getX() + list.getWidth() / 2, ((ObjectSelectionList<?>) list).getRowTop(row - 1) + 2)) {
            throw new IllegalStateException("no row " + row);
        }
    }

    private boolean click(int x, int y) {
        return screen().mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    private Screen screen() {
        if (client.screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return client.screen;
    }

    private LocalPlayer player() {
        if (client.player == null) {
            throw new IllegalStateException("not in a world");
        }
        return client.player;
    }

    private AbstractContainerMenu menu() {
        return player().containerMenu;
    }

    /** "empty", or an item id, a count and an optional custom name, from the given word on. */
    private static ItemStack stack(String[] words, int from) {
        if (words[from].equals("empty")) {
            return ItemStack.EMPTY;
        }
        Identifier id = Identifier.tryParse(words[from]);
        if (id == null) {
            throw new IllegalArgumentException("not an item id: " + words[from]);
        }
        ItemStack stack = new ItemStack(
                BuiltInRegistries.ITEM.getOptional(id).orElseThrow(), Integer.parseInt(words[from + 1]));
        if (words.length > from + 2) {
            stack.set(DataComponents.CUSTOM_NAME,
                    Component.literal(String.join(" ", Arrays.copyOfRange(words, from + 2, words.length))));
        }
        return stack;
    }
}
