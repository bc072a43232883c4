// Stand-in for Fabric API's KeyBindingHelper: adds a key mapping to the game's options.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static KeyMapping registerKeyBinding(KeyMapping keyMapping) {
        // A repeated mapping is added twice here; Fabric API throws instead.
        KeyMapping.ALL.add(keyMapping);
        return keyMapping;
    }
}
