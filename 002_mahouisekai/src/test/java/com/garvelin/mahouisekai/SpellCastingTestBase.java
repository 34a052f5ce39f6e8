package com.garvelin.mahouisekai;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** For tests that cast one spell after another with the cast key in one game. */
abstract class SpellCastingTestBase extends IsekaiTestBase {

    /** Lets corpses of earlier tests vanish and the player's hurt cooldown run out. */
    @BeforeEach
    void settle() {
        run("tick 20");
        game.takeOutput();
    }

    /** A held cast key is let go while the spell is still in the loadout, even after a failure. */
    @AfterEach
    void letGo() {
        run("release cast_magic", "sneak off");
    }
}
