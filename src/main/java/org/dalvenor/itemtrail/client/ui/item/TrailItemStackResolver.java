/*
 * Turns a trail entry into an ItemStack for display: first it decodes the stored JSON with
 * ItemStack.CODEC against the loaded level's registries, then it tries the default stack of the
 * item named by registryId, and last it settles on ItemStack.EMPTY.
 */
package org.dalvenor.itemtrail.client.ui.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.dalvenor.itemtrail.client.trail.TrailEntryView;

/**
 * Restores Minecraft's own {@link ItemStack} representation for a trail entry.
 */
public final class TrailItemStackResolver {

    private TrailItemStackResolver() {
    }

    public static ItemStack resolve(Minecraft minecraft, TrailEntryView trail) {
        ItemStack decoded = decode(minecraft, trail.encodedStack()).orElseGet(() -> fallback(trail.registryId()));
        if (!decoded.isEmpty()) {
            // Counts below 1 display as 1; the empty stack is skipped so it stays empty.
            decoded.setCount(Math.max(1, trail.count()));
        }
        return decoded;
    }

    private static Optional<ItemStack> decode(Minecraft minecraft, String encodedStack) {
        // Decoding needs the client level's registry access, so without a loaded level only the
        // fallback is tried.
        if (encodedStack == null || encodedStack.isBlank() || minecraft.level == null) {
            return Optional.empty();
        }
        try {
            JsonElement json = JsonParser.parseString(encodedStack);
            // A decoded empty stack is dropped so the registry-id fallback gets a chance.
            return ItemStack.CODEC
                    .parse(RegistryOps.create(JsonOps.INSTANCE, minecraft.level.registryAccess()), json)
                    .result()
                    .filter(stack -> !stack.isEmpty());
        } catch (RuntimeException ignored) {
            // Malformed JSON or codec errors fall back instead of failing the render.
            return Optional.empty();
        }
    }

    private static ItemStack fallback(String registryId) {
        try {
            Identifier identifier = Identifier.tryParse(registryId);
            // An unparsable id and one absent from the item registry both end in ItemStack.EMPTY.
            Item item = identifier == null ? null : BuiltInRegistries.ITEM.getOptional(identifier).orElse(null);
            return item == null ? ItemStack.EMPTY : item.getDefaultInstance();
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }
}
