package org.dalvenor.itemtrail.core;

/** An immutable block coordinate. */
public record BlockPosition(int x, int y, int z) {
}
