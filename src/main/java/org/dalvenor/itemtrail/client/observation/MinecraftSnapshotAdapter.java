/*
 * Builds an InventorySnapshot from the client's open menu. Each slot gets a SlotRef keyed by a
 * Location, each real non-empty stack becomes a StackState, and the cursor stack is added under a
 * cursor location. The menu session id and the container location are recomputed only when the
 * open menu object changes, so repeated snapshots of the same screen share them. resetSession
 * starts a new overall session and forces that recomputation on the next call. A container's
 * location comes from a block interaction that ClickIntentBridge holds for the menu's container
 * id, falling back to a virtual location. A stack's identity is its registry id plus a canonical
 * JSON encoding of the stack without its count.
 */
package org.dalvenor.itemtrail.client.observation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.dalvenor.itemtrail.core.BlockPosition;
import org.dalvenor.itemtrail.core.InventorySnapshot;
import org.dalvenor.itemtrail.core.ItemSignature;
import org.dalvenor.itemtrail.core.Location;
import org.dalvenor.itemtrail.core.SlotRef;
import org.dalvenor.itemtrail.core.StackState;
import org.dalvenor.itemtrail.core.WorldScope;

public final class MinecraftSnapshotAdapter {
    private final WorldScopeResolver scopeResolver;

    /**
     * Shared by every snapshot until resetSession replaces it.
     */
    private UUID sessionId = UUID.randomUUID();
    /**
     * Compared by reference, so a new menu object of the same type still starts a new menu
     * session.
     */
    private AbstractContainerMenu previousMenu;
    private String menuSessionId = UUID.randomUUID().toString();
    /**
     * Cached per menu session. locationFor returns it for every slot that is neither in the player
     * inventory nor a ResultSlot.
     */
    private Location menuContainerLocation;

    public MinecraftSnapshotAdapter(WorldScopeResolver scopeResolver) {
        this.scopeResolver = scopeResolver;
    }

    /**
     * client.player and client.level are dereferenced without checks, so both must be present.
     */
    InventorySnapshot snapshot(Minecraft client) {
        final AbstractContainerMenu menu = client.player.containerMenu;
        final WorldScope scope = scopeResolver.resolve(client);
        // The new menuSessionId is assigned before containerLocationForSession runs, because
        // virtualLocation embeds the current menuSessionId in the location it builds.
        if (menu != previousMenu) {
            previousMenu = menu;
            menuSessionId = UUID.randomUUID().toString();
            menuContainerLocation = containerLocationForSession(client, menu, scope);
        }
        final Map<SlotRef, StackState> stacks = new LinkedHashMap<>();
        final Map<Integer, SlotRef> menuSlots = new LinkedHashMap<>();
        for (int menuIndex = 0; menuIndex < menu.slots.size(); menuIndex++) {
            final Slot slot = menu.slots.get(menuIndex);
            final Location location = locationFor(client, menu, slot, scope);
            // A player inventory slot keeps its inventory index, so it maps to the same SlotRef in
            // every menu that shows it. Any other slot uses its position in this menu.
            final int locationIndex = slot.container == client.player.getInventory()
                    ? slot.getContainerSlot() : menuIndex;
            final SlotRef slotRef = new SlotRef(location, locationIndex);
            // Every slot is recorded here, including slots skipped below, so callers can map any
            // menu index to its ref.
            menuSlots.put(menuIndex, slotRef);
            if (isCreativeCatalogSlot(client, menu, slot)) continue;
            final ItemStack itemStack = slot.getItem();
            // Empty slots and output-preview slots are left out of stacks, so stacks holds only
            // items that sit in real input or storage slots.
            if (itemStack.isEmpty()
                    || MenuSlotEvidence.classify(menu, menuIndex).isOutputPreview()) continue;
            stacks.put(slotRef, stackState(client, itemStack));
        }
        // The carried stack appears twice: in the carried field and in stacks as index 0 of a
        // cursor location tied to this menu session.
        final Optional<StackState> carried = menu.getCarried().isEmpty()
                ? Optional.empty() : Optional.of(stackState(client, menu.getCarried()));
        carried.ifPresent(stack -> stacks.put(
                new SlotRef(new Location.CursorLocation(scope, menuSessionId), 0), stack));
        return new InventorySnapshot(
                Instant.now(),
                client.level.getGameTime(),
                sessionId,
                menuSessionId,
                stacks,
                carried,
                menu.containerId,
                menuSlots);
    }

    private static boolean isCreativeCatalogSlot(
            Minecraft client, AbstractContainerMenu menu, Slot slot) {
        // In the creative item picker, every slot not backed by the player inventory is treated as
        // a catalog slot and never contributes a stack.
        return menu instanceof CreativeModeInventoryScreen.ItemPickerMenu
                && slot.container != client.player.getInventory();
    }

    void resetSession() {
        sessionId = UUID.randomUUID();
        // Clearing previousMenu makes the next snapshot create a fresh menu session id and
        // container location, even if the same menu is still open.
        previousMenu = null;
        menuSessionId = UUID.randomUUID().toString();
    }

    private Location locationFor(Minecraft client, AbstractContainerMenu menu, Slot slot, WorldScope scope) {
        if (slot.container == client.player.getInventory()) {
            final int index = slot.getContainerSlot();
            // Inventory indices 36 to 40 map to equipment names following the switch, for example
            // 39 to "head". Because of the range check, the default branch cannot be reached.
            // Every other index shares one PlayerSlotLocation and is told apart only by the
            // SlotRef index.
            if (index >= 36 && index <= 40) {
                final String equipmentSlot = switch (index) {
                    case 36 -> "feet";
                    case 37 -> "legs";
                    case 38 -> "chest";
                    case 39 -> "head";
                    case 40 -> "offhand";
                    default -> "unknown";
                };
                return new Location.EquipmentLocation(scope, equipmentSlot);
            }
            return new Location.PlayerSlotLocation(scope);
        }
        if (slot instanceof ResultSlot) {
            // Result slots get a crafting location tied to the menu session instead of the
            // container location.
            return new Location.CraftingLocation(scope, menuSessionId);
        }
        return menuContainerLocation;
    }

    private Location containerLocationForSession(
            Minecraft client, AbstractContainerMenu menu, WorldScope scope) {
        final ClickIntentBridge.ObservedBlockInteraction interaction
                = ClickIntentBridge.takeBlockInteractionForMenu(menu.containerId);
        // With no interaction recorded for this container id, or no level, the menu gets a virtual
        // location.
        if (interaction == null || client.level == null) {
            return virtualLocation(menu, scope);
        }

        final BlockPos position = interaction.position();
        // A position in an unloaded chunk cannot be inspected, so it also falls back to a virtual
        // location.
        if (!client.level.hasChunkAt(position)) {
            return virtualLocation(menu, scope);
        }

        final BlockState state = client.level.getBlockState(position);
        // An ender chest is keyed by the player's profile id, not by its position, so every ender
        // chest block maps to one location per scope and player.
        if (state.getBlock() instanceof EnderChestBlock) {
            return new Location.EnderStorageLocation(scope, client.getUser().getProfileId());
        }

        BlockPos primary = position;
        Optional<BlockPosition> secondary = Optional.empty();
        // Double chests are normalised so either half yields the same pair. Opening the RIGHT half
        // at P with neighbour N gives primary N and secondary P. Opening the LEFT half at N, whose
        // neighbour is P, also gives primary N and secondary P.
        if (state.getBlock() instanceof ChestBlock
                && state.hasProperty(ChestBlock.TYPE)
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            final BlockPos neighbor = position.relative(ChestBlock.getConnectedDirection(state));
            final boolean right = state.getValue(ChestBlock.TYPE) == ChestType.RIGHT;
            primary = right ? neighbor : position;
            secondary = Optional.of(blockPosition(right ? position : neighbor));
        }

        // kind is the block's registry id as a string.
        final String kind = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        return new Location.BlockContainerLocation(
                scope,
                client.level.dimension().toString(),
                blockPosition(primary),
                secondary,
                kind,
                Optional.empty(),
                0L);
    }

    private Location virtualLocation(AbstractContainerMenu menu, WorldScope scope) {
        // The location is built from the menu's class name, the hex of that name's hashCode and
        // the menu session id, so each opening of a block-less menu gets a distinct location.
        final String menuType = menu.getClass().getName();
        return new Location.VirtualContainerLocation(
                scope,
                menuType,
                Integer.toHexString(menuType.hashCode()),
                menuSessionId);
    }

    private static BlockPosition blockPosition(BlockPos position) {
        return new BlockPosition(position.getX(), position.getY(), position.getZ());
    }

    private StackState stackState(Minecraft client, ItemStack stack) {
        final String registryId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // Encoding uses registry-aware ops. If encoding fails, the result is JsonNull, which
        // canonicalJson renders as "null".
        final JsonElement encoded = ItemStack.CODEC
                .encodeStart(RegistryOps.create(JsonOps.INSTANCE, client.level.registryAccess()), stack)
                .result()
                .orElse(JsonNull.INSTANCE);
        if (encoded.isJsonObject()) {
            // The count is removed so stacks that differ only in size share a signature; the size
            // is kept separately in StackState.
            encoded.getAsJsonObject().remove("count");
        }

        final Map<String, String> components = new LinkedHashMap<>();
        // The signature carries a single component, "stack", which holds the whole canonical
        // encoding.
        components.put("stack", canonicalJson(encoded));

        final String displayName = stack.getHoverName().getString();
        final Optional<String> customName = Optional
                .ofNullable(stack.get(DataComponents.CUSTOM_NAME))
                .map(Component::getString);
        // Search terms are the registry id, the display name and, when present, the custom name.
        final List<String> searchable = new ArrayList<>();
        searchable.add(registryId);
        searchable.add(displayName);
        customName.ifPresent(searchable::add);
        return new StackState(
                ItemSignature.of(registryId, components),
                stack.getCount(),
                new StackState.DisplayData(displayName, customName, searchable));
    }

    /**
     * Produces a canonical JSON form independent of Mojang/Gson object insertion order.
     */
    private static String canonicalJson(JsonElement element) {
        // A Java null and a JSON null both become "null". A primitive becomes its JSON text
        // through toString.
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return String.valueOf(element);
        }
        // Array elements keep their order; only object keys are reordered.
        if (element.isJsonArray()) {
            final JsonArray array = element.getAsJsonArray();
            final StringBuilder result = new StringBuilder("[");
            for (final JsonElement child : array) {
                // A length above 1 means something has already been appended after the opening
                // bracket, so a comma is needed.
                if (result.length() > 1) result.append(',');
                result.append(canonicalJson(child));
            }
            return result.append(']').toString();
        }

        final JsonObject object = element.getAsJsonObject();
        final StringBuilder result = new StringBuilder("{");
        // Keys are visited in natural String order, so {"b":1,"a":2} becomes {"a":2,"b":1}.
        // createString yields a JSON string primitive, which is written quoted.
        for (final String key : new TreeSet<>(object.keySet())) {
            if (result.length() > 1) result.append(',');
            result.append(JsonOps.INSTANCE.createString(key))
                    .append(':')
                    .append(canonicalJson(object.get(key)));
        }
        return result.append('}').toString();
    }
}
