// Stand-in for Mahou Tsukai: UnorderedList, written from the mod's calls.
package stepsword.mahoutsukai.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list of catalyst names compared without regard to order (a multiset). */
public class UnorderedList {
    private final List<String> items = new ArrayList<>();

    public UnorderedList(String... items) {
        Collections.addAll(this.items, items);
    }

    public UnorderedList(List<String> items) {
        this.items.addAll(items);
    }

    public void add(String item) {
        items.add(item);
    }

    public List<String> getItems() {
        return Collections.unmodifiableList(items);
    }

    public int size() {
        return items.size();
    }

    private List<String> sorted() {
        List<String> copy = new ArrayList<>(items);
        Collections.sort(copy);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnorderedList other && sorted().equals(other.sorted());
    }

    @Override
    public int hashCode() {
        return sorted().hashCode();
    }

    @Override
    public String toString() {
        return sorted().toString();
    }
}
