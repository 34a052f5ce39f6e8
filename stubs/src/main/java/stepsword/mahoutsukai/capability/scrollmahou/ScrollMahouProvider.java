// Stand-in for Mahou Tsukai: ScrollMahouProvider, written from the mod's calls.
package stepsword.mahoutsukai.capability.scrollmahou;

import net.minecraft.core.Direction;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

/** Gives each scroll stack its own IScrollMahou. */
public class ScrollMahouProvider implements ICapabilityProvider {
    public static final Capability<IScrollMahou> MAHOU = new Capability<>("mahoutsukai:scroll_mahou");

    private final IScrollMahou instance = new ScrollMahou();
    private final LazyOptional<IScrollMahou> optional = LazyOptional.of(() -> instance);

    @Override
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return cap == MAHOU ? (LazyOptional<T>) optional : LazyOptional.empty();
    }
}
