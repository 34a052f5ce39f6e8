/*
 * Lets callers read the spell id a scroll item was constructed with.
 */
package com.garvelin.mahouisekai.item.scroll;

public interface IsekaiScrollSpell {
    int getSpellId();
}
