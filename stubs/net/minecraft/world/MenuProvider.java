// Stand-in for Minecraft's MenuProvider: what a block with a menu offers.
package net.minecraft.world;

public interface MenuProvider {
}
