/*
 * Comparison step whose compare methods each reduce a pair of operands to a sign and map it
 * through fromSign to LESS, EQUAL or GREATER. result() itself reports 0.
 */
package unnamed;

import java.util.Comparator;

public final class ComparisonFactory extends ComparisonResult {

	@Override
	public final ComparisonResult compareWithComparator(Object currentPosition, Object forceFinished, Comparator comparator) {
		return fromSign(comparator.compare(currentPosition, forceFinished));
	}

	@Override
	public final ComparisonResult compareBooleans(boolean thisBoolean, boolean thatBoolean) {
		// True orders after false, so (true, false) gives 1, which maps to GREATER.
		return fromSign(thisBoolean == thatBoolean ? 0 : thisBoolean ? 1 : -1);
	}

	@Override
	public final ComparisonResult compareBooleansReversed(boolean thisBoolean, boolean thatBoolean) {
		// The operands are swapped, so (true, false) gives -1, which maps to LESS.
		return fromSign(thatBoolean == thisBoolean ? 0 : thatBoolean ? 1 : -1);
	}

	@Override
	public final ComparisonResult compareLongs(long currentPosition, long forceFinished) {
		// Explicit comparisons rather than subtraction keep large values from overflowing; for
		// example, Long.MIN_VALUE against 1 still gives LESS.
		return fromSign(currentPosition < forceFinished ? -1 : currentPosition > forceFinished ? 1 : 0);
	}

	@Override
	public final ComparisonResult compareInts(int a, int onSyncLyricsResult) {
		return fromSign(a < onSyncLyricsResult ? -1 : a > onSyncLyricsResult ? 1 : 0);
	}
	
    public static ComparisonResult fromSign(int i) {
        if (i < 0) {
            return LESS;
        }
        return i > 0 ? GREATER : EQUAL;
    }

	@Override
	public final int result() {
		return 0;
	}
}
