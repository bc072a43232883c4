// Stand-in for Minecraft's ObjectSelectionList: rows of equal height from its top, as many as fit.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private final List<E> entries = new ArrayList<>();
    private final int itemHeight;

    protected ObjectSelectionList(Minecraft client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height);
        this.itemHeight = itemHeight;
    }

    protected void replaceEntries(Collection<E> newEntries) {
        entries.clear();
        entries.addAll(newEntries);
    }

    public int getRowWidth() {
        return 220;
    }

    protected boolean entriesCanBeSelected() {
        return true;
    }

    public int getRowTop(int index) {
        // There is no scroll offset or padding here: row 2 of 20-high rows starts 40 below the
        // top.
        return getY() + index * itemHeight;
    }

    protected E getEntryAtPosition(double mouseX, double mouseY) {
        int left = getX() + (getWidth() - getRowWidth()) / 2;
        if (mouseX < left || mouseX >= left + getRowWidth() || mouseY < getY()) {
            return null;
        }
        int index = (int) ((mouseY - getY()) / itemHeight);
        return index < visibleRows() ? entries.get(index) : null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        E entry = getEntryAtPosition(event.x(), event.y());
        // The clicked entry is not selected here, unlike the game's list, which selects it.
        return entry != null && entry.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = getX() + (getWidth() - getRowWidth()) / 2;
        for (int index = 0; index < visibleRows(); index++) {
            E entry = entries.get(index);
            entry.place(left, getRowTop(index), getRowWidth());
            entry.extractContent(graphics, mouseX, mouseY, entry == getEntryAtPosition(mouseX, mouseY), partialTick);
        }
    }

    private int visibleRows() {
        // The list does not scroll, so rows that don't fit are never drawn or clickable: a height
        // of 100 with 30-high rows shows 3.
        return Math.min(entries.size(), getHeight() / itemHeight);
    }

    public abstract static class Entry<E extends Entry<E>> {
        private int x;
        private int y;
        private int width;

        public abstract void extractContent(
                GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public abstract Component getNarration();

        void place(int rowX, int rowY, int rowWidth) {
            x = rowX;
            y = rowY;
            width = rowWidth;
        }

        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return false;
        }

        public int getContentX() {
            return x + 2;
        }

        public int getContentY() {
            return y + 2;
        }

        public int getContentWidth() {
            return width - 4;
        }
    }
}
