package theme;

import vm.b_2;

public enum WindowSizeClass {
    COMPACT(0),
    MEDIUM(1),
    EXPANDED(2);
    
    private static final vm.a_2 entries = b_2.a(values());
    /**
     * Ranks follow declaration order, so each equals the constant's ordinal.
     */
    private final int rank;

    private WindowSizeClass(int rank) {
        this.rank = rank;
    }
}
