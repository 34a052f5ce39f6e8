// Stand-in for Mahou Tsukai: ScrollMahouProvider, written from the mod's calls.
package stepsword.mahoutsukai.capability.scrollmahou;

import net.minecraftforge.common.capabilities.Capability;

public class ScrollMahouProvider {
    public static final Capability<IScrollMahou> MAHOU = new Capability<>("mahoutsukai:scroll_mahou");
}
