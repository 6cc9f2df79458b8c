/*
 * Three window size categories carry ranks 0 to 2 in declaration order, with the entries list
 * built once from values().
 */
package theme;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WindowSizeClass {
    COMPACT(0),
    MEDIUM(1),
    EXPANDED(2);
    
    private static final EnumEntries<WindowSizeClass> entries = EnumEntriesKt.enumEntries(values());
    private final int rank;

    private WindowSizeClass(int rank) {
        this.rank = rank;
    }
}
