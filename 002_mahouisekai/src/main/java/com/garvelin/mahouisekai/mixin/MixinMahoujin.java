/*
 * Lets the mod's recipe registry decide the school of a catalyst list. At the HEAD of
 * Mahoujin.getClassOfSpell, the registry is asked for a school id. A non-null answer becomes the
 * return value, and the original lookup does not run. A null answer falls through to the original
 * method unchanged.
 */
package com.garvelin.mahouisekai.mixin;

import com.garvelin.mahouisekai.recipe.IsekaiMahoujinRecipeRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import stepsword.mahoutsukai.block.spells.Mahoujin;
import stepsword.mahoutsukai.util.UnorderedList;

@Mixin(value = Mahoujin.class, remap = false)
public abstract class MixinMahoujin {
    @Inject(
        method = "getClassOfSpell",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private static void mahouisekai$useConfiguredSchool(UnorderedList catalysts, CallbackInfoReturnable<String> cir) {
        String school = IsekaiMahoujinRecipeRegistry.getSchoolId(catalysts);
        if (school != null) {
            cir.setReturnValue(school);
        }
    }
}
