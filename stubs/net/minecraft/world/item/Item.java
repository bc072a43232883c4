// Stand-in for Minecraft's Item: known by its id; its name comes from the id.
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Item {
    private final Identifier id;

    public Item(Identifier id) {
        this.id = id;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this, 1);
    }

    /** "minecraft:diamond_sword" is named "Diamond Sword". */
    public Component getName() {
        return Component.literal(Arrays.stream(id.path().split("[_/]"))
                .filter(word -> !word.isEmpty())
                .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1))
                .collect(Collectors.joining(" ")));
    }
}
