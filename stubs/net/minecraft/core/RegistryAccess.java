// Stand-in for Minecraft's RegistryAccess: the game's registries are the static BuiltInRegistries here.
package net.minecraft.core;

public final class RegistryAccess {
}
