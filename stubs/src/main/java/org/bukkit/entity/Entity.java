/* Stand-in for Paper's Entity: an id and a place in a world. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {

    private final UUID uniqueId = UUID.randomUUID();
    private Location location;

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    public boolean teleport(Location to) {
        location = to;
        return true;
    }

    /** True while the entity is in its world: spawned, and its spawn event not cancelled. */
    public boolean isValid() {
        return getWorld() != null && getWorld().getEntitiesByClass(Entity.class).contains(this);
    }
}
