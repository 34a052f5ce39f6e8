// Stand-in for Forge 47: FMLCommonSetupEvent, written from the mod's calls.
package net.minecraftforge.fml.event.lifecycle;

/** Posted on the MOD bus after registries are filled. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
