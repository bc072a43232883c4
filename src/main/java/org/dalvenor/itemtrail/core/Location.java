package org.dalvenor.itemtrail.core;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Where an item stack can be, within one world scope. */
public sealed interface Location permits
    Location.PlayerSlotLocation,
    Location.EquipmentLocation,
    Location.BlockContainerLocation,
    Location.EntityContainerLocation,
    Location.EnderStorageLocation,
    Location.DroppedWorldLocation,
    Location.CraftingLocation,
    Location.CursorLocation,
    Location.VirtualContainerLocation,
    Location.UnknownLocation {

    WorldScope scope();

    /** The player's own main inventory and hotbar. */
    record PlayerSlotLocation(WorldScope scope) implements Location {
        public PlayerSlotLocation {
            Objects.requireNonNull(scope, "scope");
        }
    }

    /** An armour or offhand slot of the player. */
    record EquipmentLocation(WorldScope scope, String equipmentSlot) implements Location {
        public EquipmentLocation {
            Objects.requireNonNull(scope, "scope");
            Objects.requireNonNull(equipmentSlot, "equipmentSlot");
        }
    }

    /** A container block such as a chest, with its neighbour for a double chest. */
    record BlockContainerLocation(
        WorldScope scope,
        String dimension,
        BlockPosition primaryPosition,
        Optional<BlockPosition> secondaryPosition,
        String containerKind,
        Optional<String> customName,
        long generation
    ) implements Location {
        public BlockContainerLocation {
            Objects.requireNonNull(scope, "scope");
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(primaryPosition, "primaryPosition");
            secondaryPosition = secondaryPosition == null ? Optional.empty() : secondaryPosition;
            Objects.requireNonNull(containerKind, "containerKind");
            customName = customName == null ? Optional.empty() : customName;
        }
    }

    /** The inventory of an entity, such as a horse or a minecart. */
    record EntityContainerLocation(WorldScope scope, String entityKind) implements Location {
        public EntityContainerLocation {
            Objects.requireNonNull(scope, "scope");
            Objects.requireNonNull(entityKind, "entityKind");
        }
    }

    /** The player's ender storage, shared by every ender chest. */
    record EnderStorageLocation(WorldScope scope, UUID playerProfile) implements Location {
        public EnderStorageLocation {
            Objects.requireNonNull(scope, "scope");
            Objects.requireNonNull(playerProfile, "playerProfile");
        }
    }

    /** An item entity in the world. */
    record DroppedWorldLocation(WorldScope scope, String dimension, double x, double y, double z)
        implements Location {
        public DroppedWorldLocation {
            Objects.requireNonNull(scope, "scope");
            Objects.requireNonNull(dimension, "dimension");
        }
    }

    /** The crafting result of one open menu. */
    record CraftingLocation(WorldScope scope, String menuSessionId) implements Location {
        public CraftingLocation {
            Objects.requireNonNull(scope, "scope");
            Objects.requireNonNull(menuSessionId, "menuSessionId");
        }
    }

    /** The stack carried by the mouse cursor in one open menu. */
    record CursorLocation(WorldScope scope, String menuSessionId) implements Location {
        public CursorLocation {
            Objects.requireNonNull(scope, "scope");
            Objects.requireNonNull(menuSessionId, "menuSessionId");
        }
    }

    /** A menu that no known block or entity backs. */
    record VirtualContainerLocation(WorldScope scope, String menuType, String menuTypeHash, String menuSessionId)
        implements Location {
        public VirtualContainerLocation {
            Objects.requireNonNull(scope, "scope");
            Objects.requireNonNull(menuType, "menuType");
            Objects.requireNonNull(menuTypeHash, "menuTypeHash");
            Objects.requireNonNull(menuSessionId, "menuSessionId");
        }
    }

    /** A place that could not be determined, with the reason. */
    record UnknownLocation(WorldScope scope, String reason) implements Location {
        public UnknownLocation {
            Objects.requireNonNull(scope, "scope");
            Objects.requireNonNull(reason, "reason");
        }
    }
}
