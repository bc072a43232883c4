// Stand-in for Minecraft's ItemStack: an item, a count and an optional custom name.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    /** Writes {"id", "count", "components"}; reads an item that the registry knows. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) {
                return DataResult.error("Empty stacks are not encoded");
            }
            Map<String, T> entries = new LinkedHashMap<>();
            entries.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
            entries.put("count", ops.createInt(stack.count));
            if (stack.customName != null) {
                // Only the custom name is written among components, as plain text; Minecraft's
                // codec writes every component the stack has.
                entries.put("components", ops.createMap(Map.of(
                        DataComponents.CUSTOM_NAME.id(), ops.createString(stack.customName.getString()))));
            }
            return DataResult.success(ops.createMap(entries));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            Optional<Map<String, T>> entries = ops.getMapValues(input).result();
            Optional<Item> item = entries.flatMap(map -> ops.getStringValue(map.get("id")).result())
                    .map(Identifier::tryParse)
                    .flatMap(BuiltInRegistries.ITEM::getOptional);
            if (item.isEmpty()) {
                return DataResult.error("Unknown item in " + input);
            }
            int count = ops.getNumberValue(entries.get().get("count")).result().map(Number::intValue).orElse(1);
            ItemStack stack = new ItemStack(item.get(), count);
            entries.flatMap(map -> ops.getMapValues(map.get("components")).result())
                    .flatMap(components -> ops.getStringValue(components.get(DataComponents.CUSTOM_NAME.id())).result())
                    .ifPresent(name -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(name)));
            return DataResult.success(stack);
        }
    };

    private final Item item;
    private int count;
    private Component customName;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    /**
     * Gives the item even when the stack is empty (null for EMPTY), while Minecraft gives air.
     */
    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Component getHoverName() {
        return customName != null ? customName : item.getName();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        // Other component types give null here and set ignores them, while Minecraft stores any
        // component.
        return type == DataComponents.CUSTOM_NAME ? (T) customName : null;
    }

    public <T> void set(DataComponentType<T> type, T value) {
        if (type == DataComponents.CUSTOM_NAME) {
            customName = (Component) value;
        }
    }
}
