// Stand-in for Minecraft's MouseButtonEvent: where the mouse was clicked, with which button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
