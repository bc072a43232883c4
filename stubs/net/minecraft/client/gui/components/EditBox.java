// Stand-in for Minecraft's EditBox: one line of text; shows its hint while empty.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private Component hint = Component.literal("");
    private String value = "";

    public EditBox(Font font, int x, int y, int width, int height, Component narration) {
        super(x, y, width, height);
        this.font = font;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String value) {
        // No length limit or filter applies here; the game cuts the value to its maximum length,
        // 32 by default.
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Typing inserts at the end. */
    public void insertText(String text) {
        value = value + text;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, "<" + (value.isEmpty() ? hint.getString() : value) + ">", getX() + 4,
                getY() + (getHeight() - 8) / 2, -1, true);
    }
}
