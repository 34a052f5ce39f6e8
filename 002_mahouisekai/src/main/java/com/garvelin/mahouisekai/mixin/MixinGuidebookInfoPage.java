/*
 * Swaps the guidebook text for the mystic code pages. HEAD injections on getTitle and
 * getDescription compare the page's pageDescLang key. On a match they return a translated string
 * from this mod's keys, and the original method does not run. Pages with any other key are left to
 * the original code.
 */
package com.garvelin.mahouisekai.mixin;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import stepsword.mahoutsukai.item.guide.InfoPage;

@Mixin(value = InfoPage.class, remap = false)
public abstract class MixinGuidebookInfoPage {
    @Shadow
    String pageDescLang;

    @Inject(
        method = "getTitle",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void mahouisekai$replaceMysticCodeTitle(CallbackInfoReturnable<String> cir) {
        // The title is also chosen by the description key, because pageDescLang is the only field
        // shadowed.
        if ("mahoutsukai.book.mystic_code_first_sorcery.desc".equals(this.pageDescLang)) {
            cir.setReturnValue(Component.m_237115_("guide.mahouisekai.mystic_code_first.name").getString());
        }
    }

    @Inject(
        method = "getDescription",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void mahouisekai$replaceMysticCodeDescription(CallbackInfoReturnable<String> cir) {
        String replacement = null;
        if ("mahoutsukai.book.mystic_code.desc".equals(this.pageDescLang)) {
            replacement = "guide.mahouisekai.mystic_code.desc";
        } else if ("mahoutsukai.book.mystic_code_first_sorcery.desc".equals(this.pageDescLang)) {
            replacement = "guide.mahouisekai.mystic_code_first.desc";
        }

        if (replacement != null) {
            // Literal %n sequences in the translated text become line breaks before the value is
            // returned.
            cir.setReturnValue(Component.m_237115_(replacement).getString().replace("%n", "\n"));
        }
    }
}
