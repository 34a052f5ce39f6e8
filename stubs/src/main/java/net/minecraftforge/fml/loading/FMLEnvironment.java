// Stand-in for Forge 47: FMLEnvironment, written from the mod's calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Single player: the client distribution (server and client in one process). */
    public static Dist dist = Dist.CLIENT;
}
