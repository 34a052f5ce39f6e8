// Stand-in for Minecraft 1.20.1: ClientLevel, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The client's view of a level. Client and server share one process, so it shows the level it
 * mirrors (the server level of the same dimension): its time, blocks and entities, except that
 * the local player stands in for its own server entity (same entity id).
 */
public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(-3.0E7D, -2048.0D, -3.0E7D, 3.0E7D, 2048.0D, 3.0E7D);
    private final Level source;

    public ClientLevel(Level source) {
        super(source.m_46472_(), true);
        this.source = source;
    }

    /** The server level shown. */
    public Level source() {
        return source;
    }

    @Override
    public long m_46467_() {
        return source.m_46467_();
    }

    @Override
    public long m_46468_() {
        return source.m_46468_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return source.m_8055_(pos);
    }

    @Override
    protected List<Entity> liveEntities() {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        List<Entity> out = new ArrayList<>();
        for (Entity entity : source.m_6443_(Entity.class, EVERYWHERE, e -> true)) {
            out.add(local != null && local.m_9236_() == this && entity.m_19879_() == local.m_19879_() ? local : entity);
        }
        return out;
    }
}
