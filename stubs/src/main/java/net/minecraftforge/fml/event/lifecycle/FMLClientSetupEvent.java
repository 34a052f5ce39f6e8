// Stand-in for Forge 47: FMLClientSetupEvent, written from the mod's calls.
package net.minecraftforge.fml.event.lifecycle;

/** Posted on the MOD bus after common setup, client side only. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
