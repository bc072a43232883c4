/*
 * Classifies a slot of an open container menu as ordinary or as an output preview of a crafting,
 * trading or item-changing screen, and names the menu slots that output comes from. classify first
 * checks the slot's own type, then fixed indices for specific menu types, and otherwise falls back
 * to STANDARD with the slot itself as the only source. Result copies the source set it is given,
 * so later changes to the caller's set do not reach it.
 */
package org.dalvenor.itemtrail.client.observation;

import java.util.Set;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;

public final class MenuSlotEvidence {
    private MenuSlotEvidence() {}

    public static Result classify(AbstractContainerMenu menu, int menuIndex) {
        // An index below zero or past the last slot is STANDARD. For a negative index the source
        // set is empty; otherwise it holds just that index.
        if (menuIndex < 0 || menuIndex >= menu.slots.size()) return Result.standard(menuIndex);
        Slot slot = menu.getSlot(menuIndex);
        if (slot instanceof ResultSlot) {
            return new Result(ClickIntentBridge.SlotRole.CRAFT_OUTPUT, Set.of(menuIndex));
        }
        if (slot instanceof MerchantResultSlot) {
            return new Result(ClickIntentBridge.SlotRole.TRADE_OUTPUT, Set.of(menuIndex));
        }
        // Item combiner menus report their own result index. The source is slot 1 for a smithing
        // menu and slot 0 for the other combiners.
        if (menu instanceof ItemCombinerMenu combiner
                && menuIndex == combiner.getResultSlot()) {
            int baseSlot = menu instanceof SmithingMenu ? 1 : 0;
            return new Result(ClickIntentBridge.SlotRole.MUTATION_OUTPUT, Set.of(baseSlot));
        }
        // For a stonecutter, index 1 counts as CRAFT_OUTPUT rather than MUTATION_OUTPUT, with slot
        // 0 as its source.
        if (menu instanceof StonecutterMenu && menuIndex == 1) {
            return new Result(ClickIntentBridge.SlotRole.CRAFT_OUTPUT, Set.of(0));
        }
        // The loom result is matched by slot identity, not by index, and the banner slot's index
        // is found with indexOf. If that slot were not in the list, the source set would be {-1}.
        if (menu instanceof LoomMenu loom && slot == loom.getResultSlot()) {
            return new Result(
                    ClickIntentBridge.SlotRole.MUTATION_OUTPUT,
                    Set.of(menu.slots.indexOf(loom.getBannerSlot())));
        }
        if (menu instanceof CartographyTableMenu && menuIndex == 2) {
            return new Result(ClickIntentBridge.SlotRole.MUTATION_OUTPUT, Set.of(0));
        }
        if (menu instanceof GrindstoneMenu && menuIndex == 2) {
            return new Result(ClickIntentBridge.SlotRole.MUTATION_OUTPUT, Set.of(0));
        }
        return Result.standard(menuIndex);
    }

    public record Result(ClickIntentBridge.SlotRole role, Set<Integer> sourceSlots) {
        public Result {
            sourceSlots = Set.copyOf(sourceSlots);
        }

        /**
         * Any role other than STANDARD counts as a preview. The snapshot adapter relies on this to
         * leave such slots out of its stack map.
         */
        public boolean isOutputPreview() {
            return role != ClickIntentBridge.SlotRole.STANDARD;
        }

        private static Result standard(int menuIndex) {
            return new Result(
                    ClickIntentBridge.SlotRole.STANDARD,
                    menuIndex < 0 ? Set.of() : Set.of(menuIndex));
        }
    }
}
