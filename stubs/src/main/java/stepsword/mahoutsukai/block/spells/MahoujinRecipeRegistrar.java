// Stand-in for Mahou Tsukai: MahoujinRecipeRegistrar, written from the mod's calls.
package stepsword.mahoutsukai.block.spells;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import stepsword.mahoutsukai.block.BlockBase;
import stepsword.mahoutsukai.util.UnorderedList;

/** Which block a magic circle turns into for a set of three powdered catalysts. */
public class MahoujinRecipeRegistrar {
    public static final String POWDERED_IRON = "mahoutsukai:powdered_iron";
    public static final String POWDERED_QUARTZ = "mahoutsukai:powdered_quartz";
    public static final String POWDERED_EMERALD = "mahoutsukai:powdered_emerald";
    public static final String POWDERED_DIAMOND = "mahoutsukai:powdered_diamond";
    public static final String POWDERED_GOLD = "mahoutsukai:powdered_gold";
    public static final String POWDERED_ENDER = "mahoutsukai:powdered_ender";
    public static final String POWDERED_EYE = "mahoutsukai:powdered_eye";
    public static final String[] POWDERS = {POWDERED_IRON, POWDERED_QUARTZ, POWDERED_EMERALD, POWDERED_DIAMOND,
            POWDERED_GOLD, POWDERED_ENDER, POWDERED_EYE};

    public static Map<UnorderedList, BlockBase> recipes = new LinkedHashMap<>();
    public static Map<UnorderedList, Boolean> needsCloth = new HashMap<>();
    /** School of each of MT's own recipes, answered by Mahoujin.getClassOfSpell. */
    public static Map<UnorderedList, String> schools = new HashMap<>();

    public static UnorderedList makeRecipe(String first, String second, String third) {
        return new UnorderedList(first, second, third);
    }

    public static void register(UnorderedList recipe, BlockBase block, boolean cloth, String school) {
        recipes.put(recipe, block);
        needsCloth.put(recipe, cloth);
        schools.put(recipe, school);
    }

    public static boolean isPowder(String id) {
        for (String powder : POWDERS) {
            if (powder.equals(id)) return true;
        }
        return false;
    }
}
